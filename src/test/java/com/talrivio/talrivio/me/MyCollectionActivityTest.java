/*
 * Checks the favourites screen, whose two tabs list favourite posts and favourite plays, against
 * the test server. Each test adds rows to the server's "favorites" table and then reads the lists
 * through the `Me` helpers. It covers paging in pages of 20 and how the tabs switch and are
 * colored. It also opens detail screens, reloads after a play is unfavourited from its detail, and
 * keeps one end footer on refresh. Other tests retry after a failed page, leave the screen while
 * requests are still pending, and show rows cached in the "configuration" preferences when
 * offline.
 */
package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.circle.PostDetailWebActivity;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyCollectionActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    /**
     * Type 2 rows appear in the post list and type 3 rows in the play list; every favourite
     * belongs to user 1, the signed-in tester.
     */
    private static void favourite(int type, int infoId) {
        TestSupport.server().insert("favorites", "uid", 1, "type", type, "infoId", infoId,
                "createTime", "2016-06-01 09:00:00");
    }

    private static boolean favourited(int type, int infoId) {
        // The int arguments are boxed, so `equals` matches only fields that the server stores as
        // Integers.
        return TestSupport.server().rows("favorites").stream().anyMatch(f -> f.get("uid").equals(1)
                && f.get("type").equals(type) && f.get("infoId").equals(infoId));
    }

    private static int color(Activity a, int id) {
        return a.getResources().getColor(id);
    }

    @Test
    public void twoTabsListFavouritePostsAndPlaysPagedAndUnfavouritingReloads() {
        for (int pid = 1; pid <= 20; pid++) {
            // Post 10 is replaced by 21 so that no favourite is duplicated.
            favourite(2, pid == 10 ? 21 : pid); // with the seed's posts 10 and 25: 22 posts
        }
        favourite(3, 2);
        MyCollectionActivity activity = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        ListView posts = (ListView) activity.findViewById(R.id.collection_circle_listview);
        ListView plays = (ListView) activity.findViewById(R.id.collection_play_listview);
        // The post list fills one page of 20 out of 22. The play list shows 2 plays: the play just
        // favourited and the seed's favourite play 1.
        waitFor(() -> Me.texts(posts, R.id.cricleTitle).size() == 20 && Me.texts(plays, R.id.title).size() == 2);
        assertEquals("摄影日记第20篇", Me.texts(posts, R.id.cricleTitle).get(0));
        assertEquals(Arrays.asList("读书会：春天的诗", "周末香山徒步"), Me.texts(plays, R.id.title));
        Me.scrollToEnd(posts);
        // Scrolling to the last row asks for the second page, which holds the remaining 2 posts:
        // 20 + 2 = 22.
        waitFor(() -> Me.texts(posts, R.id.cricleTitle).size() == 22);
        assertEquals(Arrays.asList("摄影日记第25篇", "摄影日记第10篇"), Me.texts(posts, R.id.cricleTitle).subList(20, 22));

        // Position 20 is the first row of the second page, which is post 25.
        posts.performItemClick(null, 20, 0);
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostDetailWebActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("25", post.getStringExtra("pid"));

        // The posts tab starts out selected in orange; tapping the plays tab swaps the two colors
        // and the indicator views.
        assertEquals(color(activity, R.color.orange), ((TextView) activity.findViewById(R.id.circleText)).getCurrentTextColor());
        activity.findViewById(R.id.ll_play).performClick();
        // The idle time lets the pager finish moving to page 1.
        TestSupport.idle(500);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(color(activity, R.color.orange), ((TextView) activity.findViewById(R.id.playText)).getCurrentTextColor());
        assertEquals(color(activity, R.color.deepgrey), ((TextView) activity.findViewById(R.id.circleText)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.circleView).getVisibility());

        // Position 1 is the older play favourite, aid 1, an outdoor play.
        plays.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult toDetail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity_PlayDetailActivity.class.getName(), toDetail.intent.getComponent().getClassName());
        assertEquals("1", toDetail.intent.getStringExtra("aid"));
        assertEquals("outdoor", toDetail.intent.getStringExtra("typeCode"));
        // The detail is built from the same intent, so it receives the exact extras the list sent.
        Activity_PlayDetailActivity detail =
                Robolectric.buildActivity(Activity_PlayDetailActivity.class, toDetail.intent).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.playTitle)).getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.collection);
        // The collection menu item removes the favourite, and the detail then reports RESULT_OK,
        // which is what makes the list reload.
        waitFor(() -> !favourited(3, 1) && shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        detail.finish();
        // Robolectric does not pass a result between activities built separately, so the detail's
        // result is delivered to the list by hand.
        shadowOf(activity).receiveResult(toDetail.intent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        // After the reload only play 2 is left.
        waitFor(() -> Me.texts(plays, R.id.title).equals(Collections.singletonList("读书会：春天的诗")));
        // Exactly one footer shows that the reload replaced the end footer instead of adding a
        // second one.
        assertEquals(1, plays.getFooterViewsCount());
    }

    @Test
    public void aRefreshedPlayListHasOneEndFooter() {
        // The fragment is hosted on its own; by the test below it lists one play, the seed's play
        // 1.
        Play_CollectionFragment fragment = new Play_CollectionFragment();
        TestSupport.host(fragment);
        ListView plays = (ListView) fragment.getView().findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1);
        fragment.onRefresh(); // what pulling the list down runs
        // The idle time lets any delayed work from the refresh run before the footer is counted.
        TestSupport.idle(2000);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1 && plays.getFooterViewsCount() > 0);
        // A further short idle means a footer added late would still be caught by the count of 1.
        TestSupport.idle(200);
        assertEquals(1, plays.getFooterViewsCount());
    }

    @Test
    public void theLastFavouritePlayStillOpensAfterReturningFromItsDetail() {
        Play_CollectionFragment fragment = new Play_CollectionFragment();
        // The host is built by hand so that its controller can drive the lifecycle below.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView plays = (ListView) fragment.getView().findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1);

        plays.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(host.get()).getNextStartedActivity());
        // After a full restart cycle, a second tap must still open play 1.
        host.pause().stop().restart().start().resume(); // back from the detail, nothing changed
        plays.performItemClick(null, 0, 0);
        Intent again = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull(again);
        assertEquals("1", again.getStringExtra("aid"));
    }

    /** 20 more favourite posts and 20 new favourite plays: 22 posts and 21 plays in all. */
    private static void favouriteMany() {
        for (int k = 1; k <= 20; k++) {
            // As in the first test, 21 stands in for post 10 so that no favourite is duplicated.
            favourite(2, k == 10 ? 21 : k);
            // Each new play is inserted first, so its generated aid can be favourited.
            Map<String, Object> play = TestSupport.server().insert("plays", "uid", 2, "typeCode", "sport",
                    "title", "加开活动 " + k, "description", "一起来", "place", "操场", "startTime", "2016-06-01 09:00",
                    "picList", new ArrayList<String>(), "chosen", 0, "stat", 1, "visitNum", 0,
                    "createTime", "2016-05-01 09:00:00");
            favourite(3, (Integer) play.get("aid"));
        }
    }

    @Test
    public void bothTabsPageOnAfterAFailedPage() {
        favouriteMany();
        MyCollectionActivity activity = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        ListView posts = (ListView) activity.findViewById(R.id.collection_circle_listview);
        ListView plays = (ListView) activity.findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(posts, R.id.cricleTitle).size() == 20 && Me.texts(plays, R.id.title).size() == 20);
        // Both tabs load from this one endpoint, so taking it down makes the next page of each tab
        // fail.
        TestSupport.server().down("getFavoriteList.do");
        Me.scrollToEnd(posts);
        Me.scrollToEnd(plays);
        // Settling lets the failed requests finish before the endpoint comes back.
        TestSupport.settle();
        TestSupport.server().up("getFavoriteList.do");
        // The same pages must be requested again after the failure: 22 posts and 21 plays.
        Me.scrollToEnd(posts);
        Me.scrollToEnd(plays);
        waitFor(() -> Me.texts(posts, R.id.cricleTitle).size() == 22 && Me.texts(plays, R.id.title).size() == 21);
    }

    @Test
    public void leavingWhileAPageLoadsOrARefreshWaitsBreaksNothing() {
        // This is the shared queue the screen sends its requests through, so stopping it holds
        // those requests back.
        RequestQueue queue = SingleRequestQueue.getRequestQueue(RuntimeEnvironment.getApplication());
        queue.stop(); // the first pages are asked for but answered only once the screen is gone
        Robolectric.buildActivity(MyCollectionActivity.class).setup().pause().stop().destroy();
        queue.start();
        // The held responses arrive after the screen is destroyed; the test passes as long as
        // nothing throws.
        TestSupport.settle();

        ActivityController<MyCollectionActivity> screen = Robolectric.buildActivity(MyCollectionActivity.class).setup();
        ListView plays = (ListView) screen.get().findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1);
        // Every page of the pager is refreshed and the screen is then destroyed straight away; the
        // 2-second idle runs whatever the refreshes left pending.
        for (Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh(); // what pulling a list down runs
        }
        screen.pause().stop().destroy();
        TestSupport.idle(2000);
    }

    @Test
    public void cachedRowsWithoutSomeFieldsOrPicturesStillShow() {
        // The cached posts are one row with only pid and title and one row with no info. The
        // cached plays have a picture, an empty picList, no picList, and no info.
        RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("circle_collection_data", "[{\"id\":1,\"info\":{\"pid\":3,\"title\":\"只有标题\"}},{\"id\":2}]")
                .putString("play_collection_data", "[{\"id\":1,\"info\":{\"aid\":1,\"title\":\"有图\","
                        + "\"picList\":[\"" + TestSupport.server().baseUrl() + "/img/play-1.png\"]}},"
                        + "{\"id\":2,\"info\":{\"aid\":2,\"title\":\"无图\",\"picList\":[]}},"
                        + "{\"id\":3,\"info\":{\"aid\":3,\"title\":\"无图表\"}},{\"id\":4}]").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network and the endpoint down, only the cached first pages can fill the lists.
        shadowOf(cm).setActiveNetworkInfo(null); // offline: the cached first pages stay
        TestSupport.server().down("getFavoriteList.do");
        MyCollectionActivity activity = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        ListView posts = (ListView) activity.findViewById(R.id.collection_circle_listview);
        ListView plays = (ListView) activity.findViewById(R.id.collection_play_listview);
        // A row with no info shows an empty title instead of being dropped.
        assertEquals(Arrays.asList("只有标题", ""), Me.texts(posts, R.id.cricleTitle));
        assertEquals(Arrays.asList("有图", "无图", "无图表", ""), Me.texts(plays, R.id.title));

        View row = plays.getAdapter().getView(0, null, plays);
        assertNotNull(((NetworkImageView) row.findViewById(R.id.img)).getImageURL());
        // The view used for a picture row is reused for a row without pictures; its image URL must
        // be cleared to null rather than keep the old picture.
        row = plays.getAdapter().getView(1, row, plays); // the row recycled for a play without pictures
        assertNull(((NetworkImageView) row.findViewById(R.id.img)).getImageURL());
    }
}
