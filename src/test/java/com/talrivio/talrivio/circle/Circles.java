package com.talrivio.talrivio.circle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the circle, post and news tests share: pulling a list to refresh, answering dialogs and
 * counting a list's data rows.
 */
public final class Circles {

    private Circles() {
    }

    /** Pulls the layout down as a user would: its refresh listener runs and the spinner shows. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens a post screen (PostDetailWebActivity or PostDetailActivity) for the post. Its menu is
     * built at the first frame and the server's answers fill it in, so the screen is built while
     * the replacement server waits (it serves requests under its lock), as a real network would
     * answer after the first frame. The same screen is first built once for a post that does not
     * exist, its requests dropped, so that building the one under test is quick and its requests
     * don't time out while waiting.
     */
    public static <T extends Activity> T startPost(Class<T> type, String pid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> warmUp = Robolectric.buildActivity(type, new Intent(intent).putExtra("pid", "0")).create();
        SingleRequestQueue.getRequestQueue(RuntimeEnvironment.getApplication()).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        warmUp.start().resume().visible();
        synchronized (TestSupport.server()) {
            T activity = Robolectric.buildActivity(type, intent.putExtra("pid", pid)).setup().get();
            TestSupport.idle(50);
            return activity;
        }
    }

    /** Presses OK in the latest dialog (the app's support AlertDialogs). */
    public static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** True when the latest dialog is the sign-in dialog, showing. */
    public static boolean signInAsked() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog && d.isShowing() && d.findViewById(android.R.id.edit) != null;
    }


    /** The list's data rows: headers and footers left out. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
