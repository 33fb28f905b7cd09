/*
 * Robolectric tests of PlayFragment's two tabs, the chosen list and the all-plays list, and of
 * their two list fragments. They check loading from the test server and tab switching by click and
 * by pager. They also check opening a play, showing each list's cached first page offline, paging
 * on scroll with a "no more" footer, pull-to-refresh, and leaving a list during a load. Fragments
 * are hosted through TestSupport.host and rows are read with Plays.titles. Offline is simulated by
 * clearing the shadow ConnectivityManager's active network and restoring the saved one afterwards.
 */
package com.talrivio.talrivio.play;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
    }

    /**
     * Resolves a colour resource to the packed ARGB int, the same form getCurrentTextColor
     * returns.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /**
     * Checks the whole tab state for page 0 or 1. The pager shows that item, the selected tab's
     * text is orange and the other deepgrey, and only the selected tab's view is VISIBLE while the
     * other is GONE.
     */
    private static void assertTab(FragmentActivity activity, int page) {
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(color(page == 0 ? R.color.orange : R.color.deepgrey),
                ((TextView) activity.findViewById(R.id.choiceText)).getCurrentTextColor());
        assertEquals(color(page == 1 ? R.color.orange : R.color.deepgrey),
                ((TextView) activity.findViewById(R.id.discoveryText)).getCurrentTextColor());
        assertEquals(page == 0 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.choiceView).getVisibility());
        assertEquals(page == 1 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.discoveryView).getVisibility());
    }

    @Test
    public void tabsSwitchBetweenChosenAndAllPlaysAndAPlayOpensItsDetail() {
        FragmentActivity activity = TestSupport.host(new PlayFragment());
        ListView chosen = (ListView) activity.findViewById(R.id.choice_listview);
        ListView all = (ListView) activity.findViewById(R.id.discovery_listview);
        // Both lists must be filled before the checks: 3 chosen plays and all 5 plays of the
        // starting data.
        waitFor(() -> Plays.titles(chosen).size() == 3 && Plays.titles(all).size() == 5);
        assertEquals(Arrays.asList("摄影入门课", "读书会：春天的诗", "周末香山徒步"), Plays.titles(chosen));
        assertEquals(Arrays.asList("夜跑团", "摄影入门课", "羽毛球友谊赛", "读书会：春天的诗", "周末香山徒步"),
                Plays.titles(all));
        assertTab(activity, 0);

        // Clicking the all-plays header moves the pager; the 500 ms idle lets the page change
        // finish before the state is read.
        activity.findViewById(R.id.ll_discovery).performClick();
        TestSupport.idle(500);
        assertTab(activity, 1);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, true); // a swipe back
        TestSupport.idle(500);
        assertTab(activity, 0);

        // Position 1 of the chosen list is the play with aid 2, and its typeCode "party" is passed
        // along with the aid.
        chosen.performItemClick(null, 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_PlayDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("aid"));
        assertEquals("party", started.getStringExtra("typeCode"));
    }

    @Test
    public void eachListShowsItsCachedFirstPageAtOnceAndOfflineAPlayDoesNotOpen() {
        // This first online hosting fills both caches that the offline hosting reads. addPlays(1)
        // then adds a newer play, so the later online hosting can be told apart from the cache by
        // its first title.
        FragmentActivity first = TestSupport.host(new PlayFragment());
        waitFor(() -> Plays.titles((ListView) first.findViewById(R.id.discovery_listview)).size() == 5
                && Plays.titles((ListView) first.findViewById(R.id.choice_listview)).size() == 3);
        Plays.addPlays(1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back; null leaves no active network.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        FragmentActivity offline = TestSupport.host(new PlayFragment());
        ListView chosen = (ListView) offline.findViewById(R.id.choice_listview);
        // There is no waitFor here: the cached rows must already be in the lists when host
        // returns, and the all list still starts with the old top play.
        assertEquals(Arrays.asList("摄影入门课", "读书会：春天的诗", "周末香山徒步"), Plays.titles(chosen));
        assertEquals("夜跑团", Plays.titles((ListView) offline.findViewById(R.id.discovery_listview)).get(0));
        // Offline, tapping a play shows the network toast and starts no activity.
        chosen.performItemClick(null, 0, 0);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, a new hosting fetches again: the added play "加开活动 1" is newest, giving 6
        // rows.
        FragmentActivity online = TestSupport.host(new PlayFragment());
        ListView all = (ListView) online.findViewById(R.id.discovery_listview);
        waitFor(() -> Plays.titles(all).get(0).equals("加开活动 1"));
        assertEquals(6, Plays.titles(all).size());
    }

    @Test
    public void allPlaysPageOnScrollingAndAPullReloadsTheFirstPage() {
        // Worked numbers: with 26 plays and 20 per page, the first page holds aids 28 down to 9,
        // so position 19 is aid 9.
        Plays.addPlays(21); // 26 open plays: aids 28..8 then 5..1
        Play_DiscoveryFragment fragment = new Play_DiscoveryFragment();
        FragmentActivity activity = TestSupport.host(fragment);
        ListView all = (ListView) activity.findViewById(R.id.discovery_listview);
        waitFor(() -> Plays.titles(all).size() == 20);
        // A full first page has no footer yet.
        assertEquals(0, all.getFooterViewsCount());

        // The last row of a full page is a play (no "no more" footer yet) and opens like the others.
        all.performItemClick(null, 19, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("9", started == null ? null : started.getStringExtra("aid"));

        // Scrolling to the last row loads the next page: aids 8, 5, 4, 3, 2, 1, making 26 rows.
        // Fewer than 20 came back, so the footer is added, and the last row is aid 1.
        all.setSelection(19);
        waitFor(() -> Plays.titles(all).size() == 26);
        assertEquals("周末香山徒步", Plays.titles(all).get(25));
        assertEquals(1, all.getFooterViewsCount());

        // The play is added straight through the server API as uid 3; the refresh must then return
        // to a single first page of 20 headed by it, with the footer gone.
        Plays.api("saveOrUpdateAction.do", "uid", "3", "typeCode", "party", "title", "新来的活动",
                "startTime", "2016-06-02 09:00", "place", "公园", "description", "");
        fragment.onRefresh(); // what the list's pull-to-refresh calls
        TestSupport.idle(2000);
        waitFor(() -> Plays.titles(all).size() == 20 && Plays.titles(all).get(0).equals("新来的活动"));
        assertEquals(0, all.getFooterViewsCount());
    }

    @Test
    public void cachedRowsLackingFieldsShowOfflineAndScrollingThemLoadsTheNextPage() throws Exception {
        // A full cached page for each list: the first row whole, the others without picture, type,
        // start or create time.
        JSONArray rows = new JSONArray();
        // Twenty cached rows, aids 120 down to 101, titled "旧活动 " plus the aid; only row 0 gets
        // type, picList, startTime and createTime.
        for (int aid = 120; aid > 100; aid--) {
            rows.put(new JSONObject().put("aid", aid).put("typeCode", "sport").put("title", "旧活动 " + aid)
                    .put("avatar", TestSupport.server().baseUrl() + "/img/avatar-1.png"));
        }
        rows.getJSONObject(0).put("type", "运动").put("picList", new JSONArray()).put("startTime", "2016-05-01 10:00")
                .put("createTime", "2016-04-01 10:00:00");
        // The same JSON goes under both lists' cache keys; commit() writes synchronously, so the
        // rows are stored before the fragment is hosted.
        RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("choice_data", rows.toString()).putString("play_discovery_data", rows.toString()).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Hosting with no network makes both lists show only the cache. The network is put back
        // right after, so the later scroll can fetch.
        shadowOf(cm).setActiveNetworkInfo(null);
        FragmentActivity activity = TestSupport.host(new PlayFragment());
        shadowOf(cm).setActiveNetworkInfo(network);

        ListView chosen = (ListView) activity.findViewById(R.id.choice_listview);
        ListView all = (ListView) activity.findViewById(R.id.discovery_listview);
        assertEquals(20, Plays.titles(chosen).size());
        assertEquals(20, Plays.titles(all).size());
        // The typed row drawn into the recycled view of an untyped one shows its type.
        View row = chosen.getAdapter().getView(0, chosen.getAdapter().getView(1, null, chosen), chosen);
        assertEquals(View.VISIBLE, row.findViewById(R.id.free_icon).getVisibility());
        row = all.getAdapter().getView(0, all.getAdapter().getView(1, null, all), all);
        assertEquals(View.VISIBLE, row.findViewById(R.id.type).getVisibility());

        // Back online, scrolling to the end of the cached page loads the page after it.
        chosen.setSelection(19);
        all.setSelection(19);
        waitFor(() -> Plays.titles(chosen).size() == 23 && Plays.titles(all).size() == 25);
        assertEquals("摄影入门课", Plays.titles(chosen).get(20));
        assertEquals("夜跑团", Plays.titles(all).get(20));
    }

    @Test
    public void leavingAListWhileItLoadsOrWhileAPullWaitsCrashesNothing() {
        // Each list fragment is added to a bare activity, told to refresh, and removed at once;
        // pending work is then run, and the test only needs nothing to throw.
        for (Fragment list : new Fragment[] {new ChoiceFragment(), new Play_DiscoveryFragment()}) {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
            ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
            activity.getSupportFragmentManager().beginTransaction().remove(list).commitNow();
            TestSupport.idle(2000);
            TestSupport.settle();
        }
    }
}
