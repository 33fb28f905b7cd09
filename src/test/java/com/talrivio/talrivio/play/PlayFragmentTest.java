package com.talrivio.talrivio.play;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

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
        waitFor(() -> Plays.titles(chosen).size() == 3 && Plays.titles(all).size() == 5);
        assertEquals(Arrays.asList("摄影入门课", "读书会：春天的诗", "周末香山徒步"), Plays.titles(chosen));
        assertEquals(Arrays.asList("夜跑团", "摄影入门课", "羽毛球友谊赛", "读书会：春天的诗", "周末香山徒步"),
                Plays.titles(all));
        assertTab(activity, 0);

        activity.findViewById(R.id.ll_discovery).performClick();
        TestSupport.idle(500);
        assertTab(activity, 1);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, true); // a swipe back
        TestSupport.idle(500);
        assertTab(activity, 0);

        chosen.performItemClick(null, 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_PlayDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("aid"));
        assertEquals("party", started.getStringExtra("typeCode"));
    }

    @Test
    public void eachListShowsItsCachedFirstPageAtOnceAndOfflineAPlayDoesNotOpen() {
        FragmentActivity first = TestSupport.host(new PlayFragment());
        waitFor(() -> Plays.titles((ListView) first.findViewById(R.id.discovery_listview)).size() == 5
                && Plays.titles((ListView) first.findViewById(R.id.choice_listview)).size() == 3);
        Plays.addPlays(1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        FragmentActivity offline = TestSupport.host(new PlayFragment());
        ListView chosen = (ListView) offline.findViewById(R.id.choice_listview);
        assertEquals(Arrays.asList("摄影入门课", "读书会：春天的诗", "周末香山徒步"), Plays.titles(chosen));
        assertEquals("夜跑团", Plays.titles((ListView) offline.findViewById(R.id.discovery_listview)).get(0));
        chosen.performItemClick(null, 0, 0);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        FragmentActivity online = TestSupport.host(new PlayFragment());
        ListView all = (ListView) online.findViewById(R.id.discovery_listview);
        waitFor(() -> Plays.titles(all).get(0).equals("加开活动 1"));
        assertEquals(6, Plays.titles(all).size());
    }

    @Test
    public void allPlaysPageOnScrollingAndAPullReloadsTheFirstPage() {
        Plays.addPlays(21); // 26 open plays: aids 28..8 then 5..1
        Play_DiscoveryFragment fragment = new Play_DiscoveryFragment();
        FragmentActivity activity = TestSupport.host(fragment);
        ListView all = (ListView) activity.findViewById(R.id.discovery_listview);
        waitFor(() -> Plays.titles(all).size() == 20);
        assertEquals(0, all.getFooterViewsCount());

        // The last row of a full page is a play (no "no more" footer yet) and opens like the others.
        all.performItemClick(null, 19, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("9", started == null ? null : started.getStringExtra("aid"));

        all.setSelection(19);
        waitFor(() -> Plays.titles(all).size() == 26);
        assertEquals("周末香山徒步", Plays.titles(all).get(25));
        assertEquals(1, all.getFooterViewsCount());

        Plays.api("saveOrUpdateAction.do", "uid", "3", "typeCode", "party", "title", "新来的活动",
                "startTime", "2016-06-02 09:00", "place", "公园", "description", "");
        fragment.onRefresh(); // what the list's pull-to-refresh calls
        TestSupport.idle(2000);
        waitFor(() -> Plays.titles(all).size() == 20 && Plays.titles(all).get(0).equals("新来的活动"));
        assertEquals(0, all.getFooterViewsCount());
    }
}
