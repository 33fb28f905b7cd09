/*
 * Checks the profile-completion screen that a newly signed-in user 2 sees: the Next button's
 * enabling, picking an avatar from the gallery or camera, cropping and uploading it, and where the
 * screen goes once the nickname is saved. Each test launches the screen with a "type" extra and
 * drives it through Robolectric shadows: it clicks items of the chooser dialog and answers the
 * started pick, camera and crop intents with `receiveResult`. Results are checked against the rows
 * of the in-process test server, which `setUp` resets before every test.
 */
package com.talrivio.talrivio.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import com.talrivio.talrivio.LaunchTest;
import com.talrivio.talrivio.MainActivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CompleteInfoActivityTest {

    private AppServer server;

    @Before
    public void setUp() {
        // A fresh request queue and a reset server keep rows and pending requests of one test from
        // reaching the next; user 2 signs in with an empty nick, the state this screen starts
        // from.
        TestSupport.newRequestQueue();
        server = TestSupport.server();
        server.reset();
        TestSupport.signIn("2", "");
    }

    /**
     * Passes the "type" extra the screen branches on: with "1" it opens the main screen after
     * saving, and with "2" it only closes, as the tests below check.
     */
    private CompleteInfoActivity start(String type) {
        return Robolectric.buildActivity(CompleteInfoActivity.class,
                new Intent().putExtra("type", type)).setup().get();
    }

    private Map<String, Object> user2() {
        for (Map<String, Object> user : server.rows("users")) {
            // `equals(2)` compares against a boxed Integer, so the row matches only when the
            // server stores uid as an Integer.
            if (user.get("uid").equals(2)) {
                return user;
            }
        }
        // Throwing makes a missing user fail the test at once instead of causing a null pointer
        // later.
        throw new AssertionError("no user 2");
    }

    private static void writePicture(File file) throws Exception {
        // The cropped output path is one the screen chose, so its folder is created before
        // writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 9×9 PNG is written so that whatever the screen decodes or uploads is a valid
            // image.
            Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theNextButtonWorksOnlyWithANickname() {
        CompleteInfoActivity activity = start("1");
        Button next = (Button) activity.findViewById(R.id.nextStep);
        EditText nick = (EditText) activity.findViewById(R.id.nickname);
        assertFalse(next.isEnabled());

        // A nickname of only spaces still counts as empty, so Next stays disabled.
        nick.setText("   ");
        assertFalse(next.isEnabled());
        nick.setText("新名字");
        assertTrue(next.isEnabled());
    }

    @Test
    public void aGalleryAvatarIsCroppedUploadedAndSentWithTheNickThenTheMainScreenOpens() throws Exception {
        CompleteInfoActivity activity = start("1");
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.choseAvatar).performClick();
        // Item 1 of the chooser dialog is the gallery; item 0 is the camera, used in the last
        // test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(activity.getFilesDir(), "picked.png");
        writePicture(picked);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request must point at the file the gallery returned.
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(cropped.getPath()));
        // The crop result carries no data, so the screen has to read the picture from the
        // EXTRA_OUTPUT file it named itself.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);

        ((EditText) activity.findViewById(R.id.nickname)).setText("新名字");
        activity.findViewById(R.id.nextStep).performClick();
        // Saving runs asynchronously, so the test waits until the server row shows the new nick.
        TestSupport.waitFor(() -> "新名字".equals(user2().get("nick")));

        String avatar = (String) user2().get("avatar");
        // The avatar value is the assertion message, so a failure prints what was actually stored.
        assertTrue(avatar, avatar.startsWith("file:") && new File(Uri.parse(avatar).getPath()).exists());
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", activity.getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("nick", ""));
    }

    @Test
    public void typeTwoClosesAndTheNextLaunchGoesToTheMainScreen() {
        CompleteInfoActivity activity = start("2");
        ((EditText) activity.findViewById(R.id.nickname)).setText("阿丽丽");
        activity.findViewById(R.id.nextStep).performClick();
        TestSupport.waitFor(activity::isFinishing);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("阿丽丽", user2().get("nick"));
        // The test marks the first login as done itself, so that only the launch routing to the
        // main screen is being checked.
        activity.getSharedPreferences("FirstLogin", Context.MODE_PRIVATE).edit().putString("firstTime", "1").commit();
        assertEquals(MainActivity.class.getName(), LaunchTest.launch().getComponent().getClassName());
    }

    @Test
    public void aCameraPhotoIsCroppedFromTheFileTheCameraWrote() {
        CompleteInfoActivity activity = start("1");
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.choseAvatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera returns no Uri, so the crop must fall back to the EXTRA_OUTPUT Uri that was
        // placed in the camera intent.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent()); // a result without data
        assertEquals(photo, shadow.getNextStartedActivityForResult().intent.getData());
    }
}
