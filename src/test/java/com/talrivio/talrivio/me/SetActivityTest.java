/*
 * Exercises the settings screen: editing nickname and signature, replacing the avatar through the
 * camera or the gallery followed by a crop step, signing out, and refusing blank or failing saves.
 * The helpers answer in place of the other apps. chooseAvatarFrom taps the avatar, picks a dialog
 * item and returns the intent started for a result. crop answers the next queued crop intent by
 * writing PICTURE to its output Uri and returning RESULT_OK. Order matters, because a crop intent
 * is only queued after the picker or camera result has been delivered. Results are checked in the
 * server's user row, in App's stored values and in the intent SetActivity returns.
 */
package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    /**
     * These fixed bytes are written wherever an image file is expected, and the gallery test reads
     * the uploaded file back and compares it with them.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    /**
     * Builds SetActivity with no extras; tests that need the user page's intent build the activity
     * from that intent themselves.
     */
    private static SetActivity open() {
        return Robolectric.buildActivity(SetActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void save(SetActivity set) {
        set.findViewById(R.id.save).performClick();
    }

    /** Chooses camera (0) or gallery (1) in the avatar dialog; returns the started request. */
    private static Intent chooseAvatarFrom(SetActivity set, int item) {
        set.findViewById(R.id.avatar).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // Takes the next queued start-for-result, which is the picker or camera that the chosen
        // item launched.
        return shadowOf(set).getNextStartedActivityForResult().intent;
    }

    /** Lets the crop screen write its picture and return; gives the cropped picture's Uri. */
    private static Uri crop(SetActivity set, Uri expectedSource) throws Exception {
        // This must run after the source result was received, because only then is the crop intent
        // queued.
        Intent crop = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(expectedSource, crop.getData());
        // The screen chooses where the crop goes, and writing the file there is what a crop app
        // would do before returning.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(out.getPath()).toPath(), PICTURE);
        // The result data is null, so the screen must read the cropped picture from its own output
        // Uri.
        shadowOf(set).receiveResult(crop, Activity.RESULT_OK, null);
        return out;
    }

    @Test
    public void newNickAndSignatureAreSavedAndShownOnTheUserPage() {
        UserMainPagerActivity page = Robolectric.buildActivity(UserMainPagerActivity.class).setup().get();
        page.findViewById(R.id.setting).performClick();
        // Reaching settings through the user page's button yields the intent the page awaits a
        // result for, so that result can be fed back to the page later.
        Intent toSet = shadowOf(page).getNextStartedActivityForResult().intent;
        SetActivity set = Robolectric.buildActivity(SetActivity.class, toSet).setup().get();
        // The fields open filled with the tester's current nick and motto.
        assertEquals("小测", ((EditText) set.findViewById(R.id.nickname)).getText().toString());
        assertEquals("每天进步一点点", ((EditText) set.findViewById(R.id.signature)).getText().toString());

        type(set, R.id.nickname, "小测二号");
        type(set, R.id.signature, "换个签名");
        save(set);
        waitFor(set::isFinishing);
        // The server row stores nickname and signature in the nick and motto columns.
        Map<String, Object> user = Me.user(1);
        assertEquals("小测二号", user.get("nick"));
        assertEquals("换个签名", user.get("motto"));
        assertEquals("小测二号", App.getNick());
        assertEquals("换个签名", App.getMotto());

        Intent result = shadowOf(set).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // No avatar was chosen, so the result carries none.
        assertNull(result.getParcelableExtra("avatar"));
        // Feeding the result to the page must update its title and description without reopening
        // the page.
        shadowOf(page).receiveResult(toSet, Activity.RESULT_OK, result);
        assertEquals("小测二号", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("换个签名", ((TextView) page.findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void aNewAvatarFromTheGalleryIsUploadedAndItsUriReturned() throws Exception {
        SetActivity set = open();
        Intent pick = chooseAvatarFrom(set, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), PICTURE);
        // The picked file's Uri comes back as the result data, and the screen then asks for a crop
        // of exactly that Uri.
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Uri cropped = crop(set, Uri.fromFile(picked));

        save(set);
        waitFor(set::isFinishing);
        // The result intent returns the cropped Uri, while the server stores its own file Uri
        // under the namespace's media folder, whose bytes must equal PICTURE.
        assertEquals(cropped, shadowOf(set).getResultIntent().getParcelableExtra("avatar"));
        String avatar = (String) Me.user(1).get("avatar");
        assertTrue(avatar, avatar.startsWith("file:") && avatar.contains("/media/" + App.NAMESPACE + "/image_"));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(Uri.parse(avatar).getPath()).toPath()));
        assertEquals(avatar, App.getAvatar());
        // Text fields left untouched come back as empty strings, not null.
        assertEquals("", shadowOf(set).getResultIntent().getStringExtra("nickName"));
        assertEquals("", shadowOf(set).getResultIntent().getStringExtra("signature"));
    }

    @Test
    public void aCameraPictureIsCroppedFromTheCameraFile() throws Exception {
        SetActivity set = open();
        Intent camera = chooseAvatarFrom(set, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera request carries the Uri where the photo must go, and the test writes the
        // picture there.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(shot.getPath()).toPath(), PICTURE);
        // The camera writes to the Uri it was given and returns no data.
        shadowOf(set).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop request must name the shot's own Uri as its source.
        crop(set, shot);
    }

    @Test
    public void signingOutLeavesTheUserSignedOutAndClosesTheUserPage() {
        ActivityController<UserMainPagerActivity> page =
                Robolectric.buildActivity(UserMainPagerActivity.class).setup();
        page.get().findViewById(R.id.setting).performClick();
        Intent toSet = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        // Pausing the page first lets the later resume run the page's resume path after sign-out.
        page.pause();
        SetActivity set = Robolectric.buildActivity(SetActivity.class, toSet).setup().get();
        set.findViewById(R.id.logout).performClick();
        // The screen finishes on the click itself, with nothing to wait for.
        assertTrue(set.isFinishing());
        // The uid becomes the string 0 in the configuration preferences, and App's nick, avatar
        // and motto become empty.
        assertEquals("0", RuntimeEnvironment.getApplication()
                .getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("uid", null));
        assertEquals("0", App.getUid());
        assertEquals("", App.getNick());
        assertEquals("", App.getAvatar());
        assertEquals("", App.getMotto());

        page.resume();
        // On resume the page finds no signed-in user and finishes itself.
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void aBlankNickIsRefusedAndAFailedSaveStays() {
        SetActivity set = open();
        type(set, R.id.nickname, "   ");
        save(set);
        // A nickname of only spaces counts as blank and is refused with a toast.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        TestSupport.idle(500);
        // After idling, the screen is still open and the server nick is unchanged, so nothing was
        // saved.
        assertFalse(set.isFinishing());
        assertEquals("小测", Me.user(1).get("nick"));

        // A user the server doesn't know: the update fails and nothing is kept.
        TestSupport.signIn("99", "小测");
        // The same open screen is reused; only the signed-in uid has changed under it.
        type(set, R.id.nickname, "别人");
        save(set);
        // The failure toast is awaited because the save is asynchronous, and afterwards App's nick
        // must still be the old one.
        waitFor(() -> "保存失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(set.isFinishing());
        assertEquals("小测", App.getNick());
    }
}
