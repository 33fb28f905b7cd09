/*
 * Checks the my-plays screen, whose two tabs list the plays user 1 released and the plays user 1
 * enrolled in. It covers paging, opening details, the toasts shown for plays that were refused or
 * are in review, retrying a failed page, leaving the screen while requests are pending, and
 * showing the cached first pages offline. Released plays come from "allActions.do" and enrolled
 * plays from "joinActionList.do"; tests take these endpoints down and bring them back to simulate
 * failures. Rows are added through `enrolInNewPlays`, which links each new play to user 1 in the
 * "members" table.
 */
package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.me.adapter.MyPlayActivity;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;
import com.talrivio.talrivio.server.AppServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPlayActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    /** Adds open plays "加开活动 1".."加开活动 n" of the owner, each with user 1 enrolled. */
    private static void enrolInNewPlays(int n, int owner) {
        // Each play row is inserted first, so its generated aid can be used in the member row that
        // enrols user 1.
        AppServer server = TestSupport.server();
        for (int k = 1; k <= n; k++) {
            Map<String, Object> play = server.insert("plays", "uid", owner, "typeCode", "sport", "title", "加开活动 " + k,
                    "description", "一起来", "place", "操场", "startTime", "2016-06-01 09:00",
                    "picList", new ArrayList<String>(), "chosen", 0, "stat", 1, "visitNum", 0,
                    "createTime", "2016-05-01 09:00:00");
            server.insert("members", "aid", play.get("aid"), "uid", 1, "createTime", "2016-05-02 09:00:00");
        }
    }

    @Test
    public void listsReleasedAndEnrolledPlaysPagedAndOpensTheirDetail() {
        // The plays are owned by user 2, so the released list stays at the seed's 3 while the
        // enrolled list grows.
        enrolInNewPlays(20, 2); // with the seed's plays 1 and 2: 22 enrolments
        MyPlayActivity activity = Robolectric.buildActivity(MyPlayActivity.class).setup().get();
        ListView released = (ListView) activity.findViewById(R.id.myplay_release_listview);
        ListView enrolled = (ListView) activity.findViewById(R.id.myplay_register_listview);
        // The released list fits on one page of 3; the enrolled list shows the first 20 of its 22
        // rows.
        waitFor(() -> Me.texts(released, R.id.title).size() == 3 && Me.texts(enrolled, R.id.title).size() == 20);
        assertEquals(Arrays.asList("未通过的活动", "生日派对", "羽毛球友谊赛"), Me.texts(released, R.id.title));
        // The third released play shows its count of 2 enrolments.
        assertEquals("报名:2", Me.texts(released, R.id.signinNum).get(2));
        assertEquals("加开活动 20", Me.texts(enrolled, R.id.title).get(0));

        // Position 2 is play 3, a sport play. This detail is read from the plain started list,
        // while the enrolled detail below is read from the for-result list.
        released.performItemClick(null, 2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_PlayDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("aid"));
        assertEquals("sport", started.getStringExtra("typeCode"));

        // Tapping the enrolled tab moves the pager; the idle time lets it reach page 1.
        activity.findViewById(R.id.ll_register).performClick();
        TestSupport.idle(500);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        Me.scrollToEnd(enrolled);
        // Scrolling to the end loads the second page: 20 + 2 = 22.
        waitFor(() -> Me.texts(enrolled, R.id.title).size() == 22);
        assertEquals(Arrays.asList("读书会：春天的诗", "周末香山徒步"), Me.texts(enrolled, R.id.title).subList(20, 22));
        // Position 20 is the seed's play 2, a party.
        enrolled.performItemClick(null, 20, 0);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Activity_PlayDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("aid"));
        assertEquals("party", detail.getStringExtra("typeCode"));
    }

    @Test
    public void releasedPlaysInReviewOrRefusedOnlySayTheirState() {
        // By the toasts checked below, released row 0 was refused and row 1 is in review; tapping
        // either only shows its state.
        ReleasePlayFragment fragment = new ReleasePlayFragment();
        android.support.v4.app.FragmentActivity host = TestSupport.host(fragment);
        ListView released = (ListView) fragment.getView().findViewById(R.id.myplay_release_listview);
        waitFor(() -> Me.texts(released, R.id.title).size() == 3);
        released.performItemClick(null, 0, 0);
        assertEquals("未通过审核", ShadowToast.getTextOfLatestToast());
        released.performItemClick(null, 1, 0);
        assertEquals("审核中", ShadowToast.getTextOfLatestToast());
        // Neither tap opens a detail screen.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void bothTabsPageOnAfterAFailedPage() {
        // User 1 owns the new plays, so they count in both lists: 3 + 20 released and 2 + 20
        // enrolled.
        enrolInNewPlays(20, 1); // 23 released and 22 enrolled plays of user 1
        MyPlayActivity activity = Robolectric.buildActivity(MyPlayActivity.class).setup().get();
        ListView released = (ListView) activity.findViewById(R.id.myplay_release_listview);
        ListView enrolled = (ListView) activity.findViewById(R.id.myplay_register_listview);
        waitFor(() -> Me.texts(released, R.id.title).size() == 20 && Me.texts(enrolled, R.id.title).size() == 20);
        // Each tab has its own endpoint, so both are taken down to make both next pages fail.
        TestSupport.server().down("allActions.do");
        TestSupport.server().down("joinActionList.do");
        Me.scrollToEnd(released);
        Me.scrollToEnd(enrolled);
        TestSupport.settle();
        TestSupport.server().up("allActions.do");
        TestSupport.server().up("joinActionList.do");
        Me.scrollToEnd(released);
        Me.scrollToEnd(enrolled);
        // After the endpoints return, both tabs must fetch the pages that failed.
        waitFor(() -> Me.texts(released, R.id.title).size() == 23 && Me.texts(enrolled, R.id.title).size() == 22);
    }

    @Test
    public void leavingWhileAPageLoadsOrARefreshWaitsBreaksNothing() {
        RequestQueue queue = SingleRequestQueue.getRequestQueue(RuntimeEnvironment.getApplication());
        // Holding requests back means the first pages are answered only after the screen is
        // destroyed.
        queue.stop(); // the first pages are asked for but answered only once the screen is gone
        Robolectric.buildActivity(MyPlayActivity.class).setup().pause().stop().destroy();
        queue.start();
        // The test passes as long as delivering those responses to the dead screen throws nothing.
        TestSupport.settle();

        ActivityController<MyPlayActivity> screen = Robolectric.buildActivity(MyPlayActivity.class).setup();
        ListView released = (ListView) screen.get().findViewById(R.id.myplay_release_listview);
        waitFor(() -> Me.texts(released, R.id.title).size() == 3);
        // Every page is refreshed and the screen is then destroyed at once; the 2-second idle runs
        // whatever the refreshes left pending.
        for (Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh(); // what pulling a list down runs
        }
        screen.pause().stop().destroy();
        TestSupport.idle(2000);
    }

    @Test
    public void cachedPlaysWithoutAPictureListStillShow() {
        // The cached rows carry only aid and title, with no picList.
        RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("releaseplay_data", "[{\"aid\":3,\"title\":\"发布的\"}]")
                .putString("registerplay_data", "[{\"aid\":1,\"title\":\"报名的\"}]").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network and both endpoints down, only the cache can fill the lists.
        shadowOf(cm).setActiveNetworkInfo(null); // offline: the cached first pages stay
        TestSupport.server().down("allActions.do");
        TestSupport.server().down("joinActionList.do");
        MyPlayActivity activity = Robolectric.buildActivity(MyPlayActivity.class).setup().get();
        assertEquals(Arrays.asList("发布的"), Me.texts((ListView) activity.findViewById(R.id.myplay_release_listview), R.id.title));
        assertEquals(Arrays.asList("报名的"), Me.texts((ListView) activity.findViewById(R.id.myplay_register_listview), R.id.title));
    }
}
