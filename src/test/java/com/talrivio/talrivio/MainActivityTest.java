/*
 * Starts MainActivity under Robolectric and checks its five-tab ViewPager, the top bar's icons,
 * the sign-in dialog and the results the activity receives. The user is the signed-in seed user
 * with uid "1" unless a test signs out first. Helpers read the current title and page index, click
 * views by id, find the CircleFragment among the support fragments and report which activity was
 * started next. start() must run before any helper, because they all read the main field it sets.
 */
package com.talrivio.talrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivio.talrivio.circle.CircleFragment;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.me.CompleteInfoActivity;
import com.talrivio.talrivio.me.UserMainPagerActivity;
import com.talrivio.talrivio.play.NewPlayActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
    }

    private MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    private int page() {
        return ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /**
     * Searches the fragments held by the support manager; throwing an AssertionError instead of
     * returning null makes a missing circle page fail the test at the point where it is looked up.
     */
    private CircleFragment circles() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CircleFragment) {
                return (CircleFragment) f;
            }
        }
        throw new AssertionError("no circles page");
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call reports one
     * start; null means nothing has been started since the last call.
     */
    private String started() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void fiveTabsByTapAndBySwipeSetTheTitleAndTheTopBar() {
        start();
        assertEquals("头条", title());

        tap(R.id.tab_ll_circle);
        assertEquals("圈子", title());
        assertEquals(1, page());
        assertEquals(main.getString(R.string.icon_newpost), ((TextView) view(R.id.icon_right)).getText().toString());
        assertEquals(View.GONE, view(R.id.icon_left).getVisibility());

        tap(R.id.tab_ll_play);
        assertEquals("玩乐", title());
        assertEquals(2, page());

        tap(R.id.tab_ll_message);
        assertEquals("消息", title());
        assertEquals(3, page());
        // The messages tab hides the right icon, which the circle and play tabs show.
        assertEquals(View.GONE, view(R.id.icon_right).getVisibility());

        tap(R.id.tab_ll_discovery);
        assertEquals("发现", title());
        assertEquals(4, page());

        ((ViewPager) view(R.id.main_viewpager)).setCurrentItem(0);
        // Swiping, done here by setting the pager's item, has to restore the headline title, the
        // right icon's text and the pressed headline icon, just as a tap would.
        assertEquals("头条", title());
        assertEquals("余杭", ((TextView) view(R.id.icon_right)).getText().toString());
        assertEquals(main.getString(R.string.icon_headline_pressed),
                ((TextView) view(R.id.icon_headline)).getText().toString());
    }

    @Test
    public void theNewPostIconTogglesTheCircleGridAndOpensANewPlay() {
        start();
        tap(R.id.tab_ll_circle);
        // On the circle tab the right icon toggles the CircleFragment's grid: one tap shows it and
        // the next hides it.
        tap(R.id.icon_right);
        assertTrue(circles().isGridShow);
        tap(R.id.icon_right);
        assertFalse(circles().isGridShow);

        tap(R.id.icon_right);
        // A grid left open is closed when another tab is chosen; on the play tab the same right
        // icon starts NewPlayActivity instead.
        tap(R.id.tab_ll_play);
        assertFalse(circles().isGridShow);
        tap(R.id.icon_right);
        assertEquals(NewPlayActivity.class.getName(), started());
    }

    @Test
    public void signedOutTheMessagesTabAndTheNewPlayIconAskToSignIn() {
        TestSupport.signOut();
        start();

        tap(R.id.tab_ll_message);
        // Without sign-in, the messages tab shows the login tip and the sign-in dialog, and the
        // pager stays on page 0, while the discovery tab opens freely.
        assertEquals(main.getString(R.string.loginTip), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, page());
        ShadowDialog.getLatestDialog().dismiss();

        tap(R.id.tab_ll_discovery);
        assertEquals(4, page());

        tap(R.id.tab_ll_play);
        tap(R.id.icon_right);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, started());
    }

    @Test
    public void theAvatarOpensTheUserPageWhoseReturnedAvatarIsShown() throws Exception {
        // A non-empty avatar URL makes the top bar show the image view instead of the sign-in
        // text.
        App.setAvatar(TestSupport.server().baseUrl() + "/img/avatar-1.png");
        start();
        assertEquals(View.VISIBLE, view(R.id.actionbar_img).getVisibility());
        assertEquals(View.GONE, view(R.id.actionbar_tv1).getVisibility());

        tap(R.id.actionbar_img);
        // The started intent is taken from the for-result queue, and receiveResult needs that same
        // intent to route the answer back to this activity.
        Intent userPage = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(UserMainPagerActivity.class.getName(), userPage.getComponent().getClassName());

        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "new-avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 7 by 5 PNG is written to the app's files directory, so the returned Uri points at
            // a picture whose width can be recognized.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(userPage, Activity.RESULT_OK, new Intent().putExtra("avatar", Uri.fromFile(picture)));
        final ImageView avatar = (ImageView) view(R.id.actionbar_img);
        // The wait ends only when the image view holds a bitmap 7 pixels wide, which is the
        // picture from the result; the load is asynchronous, so the looper is polled.
        TestSupport.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);
    }

    @Test
    public void backTwiceClosesTheAppAndOnceOnlyWarns() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press only warns with a toast and leaves the activity running; the
        // second, sent right after it in fake time, finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("双击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void signingInFromTheTopBarShowsTheAvatarAndReloadsTheCircles() {
        TestSupport.signOut();
        start();
        // Tapping the sign-in text while signed out opens the sign-in dialog, which answerSignIn
        // fills with the account name and confirms.
        tap(R.id.actionbar_tv1);
        TestSupport.answerSignIn("tester");
        TestSupport.waitFor(() -> view(R.id.actionbar_tv1).getVisibility() == View.GONE);

        assertEquals("1", App.getUid());
        assertEquals("1", main.getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("uid", ""));
        assertEquals(View.VISIBLE, view(R.id.actionbar_img).getVisibility());
        tap(R.id.tab_ll_circle);
        // showGrid runs on every poll, so the check reads a grid built from whatever circle data
        // the reload after sign-in has brought; the test expects two circles for this account.
        TestSupport.waitFor(() -> {
            circles().showGrid();
            return ((GridView) circles().getView().findViewById(R.id.circleGrid)).getAdapter().getCount() == 2;
        });
        // After sign-in as this account, no activity was started.
        assertEquals(null, started());
    }

    @Test
    public void aNewAccountIsSentToCompleteItsProfile() {
        TestSupport.signOut();
        start();
        tap(R.id.actionbar_tv1);
        TestSupport.answerSignIn("newcomer");
        // Waits until the uid is no longer "0", which is the signed-out value these tests see.
        TestSupport.waitFor(() -> !App.getUid().equals("0"));

        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CompleteInfoActivity.class.getName(), next.getComponent().getClassName());
        // The register answer carries an empty nick for a new account, so the app sends it to
        // CompleteInfoActivity with type "2". The preferences also store the nick flag "0", the
        // same value TestSupport.signIn writes for an empty nick.
        assertEquals("2", next.getStringExtra("type"));
        assertEquals("0", main.getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("nick", ""));
    }

    @Test
    public void aRefusedSignInShowsTheServersMessageAndTheLoginTextAgain() {
        TestSupport.signOut();
        start();
        tap(R.id.actionbar_tv1);
        TestSupport.answerSignIn("blocked");
        TestSupport.waitFor(() -> "该账号已被禁用".equals(ShadowToast.getTextOfLatestToast()));

        // A refused sign-in shows the server's message, puts the sign-in text back in view and
        // keeps the user signed out.
        assertEquals("登录", ((TextView) view(R.id.actionbar_tv1)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.actionbar_tv1).getVisibility());
        assertEquals("0", App.getUid());
    }
}
