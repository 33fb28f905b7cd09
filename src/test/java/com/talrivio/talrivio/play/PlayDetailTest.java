/*
 * Robolectric tests of the play detail screen, run against the test server's starting data with
 * user uid 1 signed in. Each test opens Activity_PlayDetailActivity through open() with "aid" and
 * "typeCode" extras. It then clicks views and toolbar menu items and checks shown texts, toasts,
 * started intents and the server's favorites rows. The helpers read a TextView's text, look up a
 * toolbar menu item and find which drawable resource the favourite icon was built from.
 */
package com.talrivio.talrivio.play;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.me.ReporterAvtivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayDetailTest {

    /**
     * Runs before each test, so the enrol counts and favourite rows below always start from the
     * reset server and the uid 1 sign-in.
     */
    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
    }

    /**
     * Builds the activity through setup(), then waits until loading ends one of two ways: a
     * non-empty title for a found play, or a visible nocontent view for a missing one such as aid
     * 99.
     */
    private static Activity_PlayDetailActivity open(String aid, String typeCode) {
        Intent intent = new Intent().putExtra("aid", aid).putExtra("typeCode", typeCode);
        Activity_PlayDetailActivity activity = Robolectric.buildActivity(Activity_PlayDetailActivity.class, intent)
                .setup().get();
        waitFor(() -> text(activity, R.id.playTitle).length() > 0
                || activity.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static android.view.MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Gives the resource id the collection icon was created from, which tells iconfont_collected
     * from iconfont_collection.
     */
    private static int favouriteIcon(Activity activity) {
        return shadowOf(menuItem(activity, R.id.collection).getIcon()).getCreatedFromResId();
    }

    /**
     * Matches with equals on boxed Integers, so a row only counts if its uid, type and infoId are
     * stored as Integer values 1/3/aid; a Long or String value would not match.
     */
    private static boolean favourited(int uid, int aid) {
        for (Map<String, Object> f : TestSupport.server().rows("favorites")) {
            if (f.get("uid").equals(uid) && f.get("type").equals(3) && f.get("infoId").equals(aid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsThePlayEnrolsOnceFavouritesSharesAndReports() {
        Activity_PlayDetailActivity activity = open("5", "outdoor");
        assertEquals("夜跑团", text(activity, R.id.playTitle));
        assertEquals("户外", text(activity, R.id.playType));
        assertEquals("时间：2016-05-12 20:00", text(activity, R.id.startTime));
        assertEquals("地点：滨江步道", text(activity, R.id.address));
        assertEquals("老鲍", text(activity, R.id.author));
        assertEquals("五公里轻松跑。", text(activity, R.id.content));
        assertEquals("0人已报名", text(activity, R.id.enrollNum));
        assertFalse(menuItem(activity, R.id.delete).isVisible());

        // The second click must give the already-enrolled toast and keep the count at 1, so a user
        // enrols only once.
        activity.findViewById(R.id.enroll).performClick();
        waitForToast("报名成功");
        assertEquals("1人已报名", text(activity, R.id.enrollNum));
        activity.findViewById(R.id.enroll).performClick();
        waitForToast("您已经报名了");
        assertEquals("1人已报名", text(activity, R.id.enrollNum));
        // Tapping the count opens the member list for the same aid.
        activity.findViewById(R.id.enrollNum).performClick();
        Intent members = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterMemberDetailActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("5", members.getStringExtra("aid"));

        // Favouriting swaps the icon, adds a favorites row and sets RESULT_OK on the activity; the
        // second click removes the row and restores the icon.
        shadowOf(activity).clickMenuItem(R.id.collection);
        waitForToast("收藏成功");
        assertEquals(R.drawable.iconfont_collected, favouriteIcon(activity));
        assertTrue(favourited(1, 5));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(activity).clickMenuItem(R.id.collection);
        waitForToast("取消收藏成功");
        assertEquals(R.drawable.iconfont_collection, favouriteIcon(activity));
        assertFalse(favourited(1, 5));

        shadowOf(activity).clickMenuItem(R.id.share);
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("Share", shadowOf((AlertDialog) share).getTitle().toString());
        // The WeChat handler's target URL is expected to point at the web detail page for aid 5.
        assertTrue(SocializeConfig.getSocializeConfig().getSsoHandler(SHARE_MEDIA.WEIXIN).getTargetUrl()
                .endsWith("/weixin/activity-detail.html?aid=5"));
        share.dismiss();

        // The report screen receives type "3", the aid as infoId, the title, the author and, as
        // absContent, the content followed by "...".
        shadowOf(activity).clickMenuItem(R.id.report);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReporterAvtivity.class.getName(), report.getComponent().getClassName());
        assertEquals("3", report.getStringExtra("type"));
        assertEquals("5", report.getStringExtra("infoId"));
        assertEquals("夜跑团", report.getStringExtra("title"));
        assertEquals("老鲍", report.getStringExtra("username"));
        assertEquals("五公里轻松跑。...", report.getStringExtra("absContent"));
    }

    @Test
    public void signedOutEnrollingAsksToSignInAndThenEnrols() {
        // Signed out, the first click only toasts; once the sign-in answer makes App.getUid() "1",
        // the second click enrols. Aid 4 shows 2 afterwards, so it starts with one enrolment.
        TestSupport.signOut();
        Activity_PlayDetailActivity activity = open("4", "study");
        activity.findViewById(R.id.enroll).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        TestSupport.answerSignIn("tester");
        waitFor(() -> "1".equals(App.getUid()));

        activity.findViewById(R.id.enroll).performClick();
        waitForToast("报名成功");
        assertEquals("2人已报名", text(activity, R.id.enrollNum));
    }

    @Test
    public void aFavouritedPlayShowsSoAndAMissingPlayHidesTheMenu() {
        // Aid 1 is already a favourite of uid 1 in the starting data, so the icon is filled on
        // opening and a click removes it.
        Activity_PlayDetailActivity favourite = open("1", "outdoor");
        assertEquals(R.drawable.iconfont_collected, favouriteIcon(favourite));
        shadowOf(favourite).clickMenuItem(R.id.collection);
        waitForToast("取消收藏成功");
        assertFalse(favourited(1, 1));

        // An unknown aid with an empty typeCode shows nocontent and hides both the collection and
        // the overflow menu items.
        Activity_PlayDetailActivity missing = open("99", "");
        assertEquals(View.VISIBLE, missing.findViewById(R.id.nocontent).getVisibility());
        assertFalse(menuItem(missing, R.id.collection).isVisible());
        assertFalse(menuItem(missing, R.id.action_more).isVisible());
    }
}
