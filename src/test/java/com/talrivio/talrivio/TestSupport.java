package com.talrivio.talrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.server.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the job tests share: the replacement server (started once per JVM, before the first screen
 * reads Urls), waiting for Volley and Picasso, and signing a seed user in or out.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static AppServer server() {
        return AppServer.start();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    Assert.fail("condition not met within 10 s");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the main looper run for the given time of the fake clock, plus what is due now.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void signIn(String uid, String nick) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("nick", nick.equals("") ? "0" : "1").commit();
        App.setUid(uid);
        App.setNick(nick);
    }

    /**
     * Answers the sign-in dialog that is showing with the given account name.
     */
    public static void answerSignIn(String account) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(account);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Hosts a page of the main screen in a plain activity.
     */
    public static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle(0);
        return activity;
    }

    public static void signOut() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("uid", App.NOT_LOGIN).remove("nick").commit();
        App.setUid(App.NOT_LOGIN);
        App.setNick("");
        App.setAvatar("");
    }

    /**
     * The body of a page (GET), e.g. to read the links of a page that a WebView under Robolectric
     * does not load.
     */
    public static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the app a new Volley queue (the old one stopped). Call it before a test (@Before): the
     * queue is static and outlives tests, and Volley holds back a request to an address until an
     * earlier one to it has finished, which a request whose answer a finished test dropped never
     * does.
     */
    public static void newRequestQueue() {
        try {
            Field field = SingleRequestQueue.class.getDeclaredField("mQueue");
            field.setAccessible(true);
            RequestQueue old = (RequestQueue) field.get(null);
            if (old != null) {
                old.stop();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the app's Volley queue has finished every request. Call it after a
     * test (@After), so that the next test's requests are not held back (see newRequestQueue).
     */
    public static void settle() {
        try {
            Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
            field.setAccessible(true);
            final Set<?> current = (Set<?>) field.get(SingleRequestQueue.getRequestQueue(RuntimeEnvironment.getApplication()));
            waitFor(() -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
