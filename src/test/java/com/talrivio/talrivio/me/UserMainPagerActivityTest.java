/*
 * Covers the user page. It shows the signed-in nick and motto, each row starts its own screen, the
 * settings result is handed on to the page's caller, and the page finishes itself when resumed
 * after sign-out. The helpers text, opened and classOf read a TextView, click a row, and resolve
 * the class of the next started intent. The second test checks the empty-profile display: a nick
 * of the text "null" shows as a blank title and an empty motto shows the prompt.
 */
package com.talrivio.talrivio.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.me.adapter.MyPlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserMainPagerActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Class<?> opened(Activity page, int row) {
        page.findViewById(row).performClick();
        // Takes the next queued started intent, so calling this once after each click keeps the
        // rows lined up with their screens.
        return classOf(shadowOf(page).getNextStartedActivity());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Turns the component's class name back into a Class so tests can compare with class
            // literals, and a missing class fails the test as an assertion.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsTheUserOpensEachRowReturnsTheNewAvatarAndClosesWhenSignedOut() {
        ActivityController<UserMainPagerActivity> controller =
                Robolectric.buildActivity(UserMainPagerActivity.class).setup();
        UserMainPagerActivity page = controller.get();
        assertEquals("小测", text(page, R.id.title));
        assertEquals("每天进步一点点", text(page, R.id.desc));

        assertEquals(MyPostsActivity.class, opened(page, R.id.myPosts));
        assertEquals(MyCollectionActivity.class, opened(page, R.id.myCollection));
        assertEquals(MyPlayActivity.class, opened(page, R.id.myPlay));
        assertEquals(MyPointsActivity.class, opened(page, R.id.myBonus));
        page.findViewById(R.id.setting).performClick();
        // Settings is started for a result rather than plainly, so its intent is read from the
        // for-result queue.
        ShadowActivity.IntentForResult toSet = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SetActivity.class, classOf(toSet.intent));

        Uri newAvatar = Uri.parse("file:///sdcard/Pictures/IMG_1.jpg");
        // The page keeps the avatar Uri from this result and hands it on when it closes.
        shadowOf(page).receiveResult(toSet.intent, Activity.RESULT_OK, new Intent()
                .putExtra("avatar", newAvatar).putExtra("nickName", "").putExtra("signature", ""));
        // Back finishes the page with RESULT_OK and that same avatar in its result intent.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(newAvatar, shadowOf(page).getResultIntent().getParcelableExtra("avatar"));

        ActivityController<UserMainPagerActivity> again =
                Robolectric.buildActivity(UserMainPagerActivity.class).setup();
        // A page opened while signed in stays open; it finishes only after sign-out and a
        // pause-resume cycle.
        assertFalse(again.get().isFinishing());
        TestSupport.signOut();
        again.pause().resume();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void withoutNickOrMottoShowsThePromptAndUnchangedSettingsKeepTheText() {
        // A nick holding the literal text "null" is shown as an empty title.
        App.setNick("null");
        App.setMotto("");
        UserMainPagerActivity page = Robolectric.buildActivity(UserMainPagerActivity.class).setup().get();
        assertEquals("", text(page, R.id.title));
        assertEquals("写一句话来介绍自己", text(page, R.id.desc));

        page.findViewById(R.id.setting).performClick();
        Intent toSet = shadowOf(page).getNextStartedActivityForResult().intent;
        // A result with a null avatar and empty texts leaves the shown title and description as
        // they were.
        shadowOf(page).receiveResult(toSet, Activity.RESULT_OK, new Intent()
                .putExtra("avatar", (Uri) null).putExtra("nickName", "").putExtra("signature", ""));
        assertEquals("", text(page, R.id.title));
        assertEquals("写一句话来介绍自己", text(page, R.id.desc));

        page.onBackPressed();
        // With no avatar chosen, the page's result carries none.
        assertNull(shadowOf(page).getResultIntent().getParcelableExtra("avatar"));
    }
}
