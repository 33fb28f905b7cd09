package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.circle.PostDetailWebActivity;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    private static void favourite(int type, int infoId) {
        TestSupport.server().insert("favorites", "uid", 1, "type", type, "infoId", infoId,
                "createTime", "2016-06-01 09:00:00");
    }

    private static boolean favourited(int type, int infoId) {
        return TestSupport.server().rows("favorites").stream().anyMatch(f -> f.get("uid").equals(1)
                && f.get("type").equals(type) && f.get("infoId").equals(infoId));
    }

    private static int color(Activity a, int id) {
        return a.getResources().getColor(id);
    }

    @Test
    public void twoTabsListFavouritePostsAndPlaysPagedAndUnfavouritingReloads() {
        for (int pid = 1; pid <= 20; pid++) {
            favourite(2, pid == 10 ? 21 : pid); // with the seed's posts 10 and 25: 22 posts
        }
        favourite(3, 2);
        MyCollectionActivity activity = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        ListView posts = (ListView) activity.findViewById(R.id.collection_circle_listview);
        ListView plays = (ListView) activity.findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(posts, R.id.cricleTitle).size() == 20 && Me.texts(plays, R.id.title).size() == 2);
        assertEquals("摄影日记第20篇", Me.texts(posts, R.id.cricleTitle).get(0));
        assertEquals(Arrays.asList("读书会：春天的诗", "周末香山徒步"), Me.texts(plays, R.id.title));
        Me.scrollToEnd(posts);
        waitFor(() -> Me.texts(posts, R.id.cricleTitle).size() == 22);
        assertEquals(Arrays.asList("摄影日记第25篇", "摄影日记第10篇"), Me.texts(posts, R.id.cricleTitle).subList(20, 22));

        posts.performItemClick(null, 20, 0);
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostDetailWebActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("25", post.getStringExtra("pid"));

        assertEquals(color(activity, R.color.orange), ((TextView) activity.findViewById(R.id.circleText)).getCurrentTextColor());
        activity.findViewById(R.id.ll_play).performClick();
        TestSupport.idle(500);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(color(activity, R.color.orange), ((TextView) activity.findViewById(R.id.playText)).getCurrentTextColor());
        assertEquals(color(activity, R.color.deepgrey), ((TextView) activity.findViewById(R.id.circleText)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.circleView).getVisibility());

        plays.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult toDetail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity_PlayDetailActivity.class.getName(), toDetail.intent.getComponent().getClassName());
        assertEquals("1", toDetail.intent.getStringExtra("aid"));
        assertEquals("outdoor", toDetail.intent.getStringExtra("typeCode"));
        Activity_PlayDetailActivity detail =
                Robolectric.buildActivity(Activity_PlayDetailActivity.class, toDetail.intent).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.playTitle)).getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.collection);
        waitFor(() -> !favourited(3, 1) && shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        detail.finish();
        shadowOf(activity).receiveResult(toDetail.intent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        waitFor(() -> Me.texts(plays, R.id.title).equals(Collections.singletonList("读书会：春天的诗")));
        assertEquals(1, plays.getFooterViewsCount());
    }

    @Test
    public void aRefreshedPlayListHasOneEndFooter() {
        Play_CollectionFragment fragment = new Play_CollectionFragment();
        TestSupport.host(fragment);
        ListView plays = (ListView) fragment.getView().findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1);
        fragment.onRefresh(); // what pulling the list down runs
        TestSupport.idle(2000);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1 && plays.getFooterViewsCount() > 0);
        TestSupport.idle(200);
        assertEquals(1, plays.getFooterViewsCount());
    }

    @Test
    public void theLastFavouritePlayStillOpensAfterReturningFromItsDetail() {
        Play_CollectionFragment fragment = new Play_CollectionFragment();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView plays = (ListView) fragment.getView().findViewById(R.id.collection_play_listview);
        waitFor(() -> Me.texts(plays, R.id.title).size() == 1);

        plays.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(host.get()).getNextStartedActivity());
        host.pause().stop().restart().start().resume(); // back from the detail, nothing changed
        plays.performItemClick(null, 0, 0);
        Intent again = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull(again);
        assertEquals("1", again.getStringExtra("aid"));
    }
}
