/*
 * Drives MyPostsActivity under Robolectric against the shared test server. It checks that the
 * signed-in user's posts load twenty at a time, that scrolling to the end fetches the rest, and
 * that tapping a row starts a detail screen carrying that post's pid. setUp creates a new request
 * queue, resets the server and signs the tester in, so each test starts from the server's reset
 * data. The other tests cover the offline path, where the first page comes from a cache and a tap
 * only warns, and paging that carries on after one page request fails.
 */
package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.circle.PostDetailWebActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPostsActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    @Test
    public void listsTheUsersOwnPostsPagedAndOpensOne() {
        Me.addPosts(15); // 24 posts of user 1: pids 46..32 ("加帖 15".."加帖 1"), then 26, 24, 21, ..., 3
        MyPostsActivity activity = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.myposts_listview);
        // The first page stops at 20 of the 24 posts, so a count of exactly 20 marks the first
        // page alone.
        waitFor(() -> Me.texts(list, R.id.title).size() == 20);
        assertEquals("加帖 15", Me.texts(list, R.id.title).get(0));
        assertEquals("摄影圈:", Me.texts(list, R.id.circleName).get(0));
        // No footer is shown while more pages may follow.
        assertEquals(0, list.getFooterViewsCount());
        // Row 19 is the fifth of the user's older posts after the fifteen added ones, and the test
        // expects it to carry pid 15.
        list.performItemClick(null, 19, 0); // the last row of the full first page
        assertEquals("15", shadowOf(activity).getNextStartedActivity().getStringExtra("pid"));

        // Scrolling to the end requests the next page, and the four remaining posts bring the
        // count to 24.
        Me.scrollToEnd(list);
        waitFor(() -> Me.texts(list, R.id.title).size() == 24);
        List<String> titles = Me.texts(list, R.id.title);
        // Index 15 is where the user's older posts begin, right after the fifteen added ones at
        // indexes 0 to 14.
        assertEquals(Arrays.asList("巷子里的牛肉面", "摄影日记第24篇"), titles.subList(15, 17));
        assertEquals("摄影日记第3篇", titles.get(23));
        // With all 24 loaded, one footer is added, which is the opposite of the first page.
        assertEquals(1, list.getFooterViewsCount());

        list.performItemClick(null, 15, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailWebActivity.class.getName(), started.getComponent().getClassName());
        // Row 15 maps to pid 26, the newest of the older posts, and it opens
        // PostDetailWebActivity.
        assertEquals("26", started.getStringExtra("pid"));
    }

    @Test
    public void offlineShowsTheCachedFirstPageAndATapOnlyWarns() {
        MyPostsActivity online = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        ListView onlineList = (ListView) online.findViewById(R.id.myposts_listview);
        // Loading once while online fills the cache, and nine rows are the user's posts when none
        // have been added.
        waitFor(() -> Me.texts(onlineList, R.id.title).size() == 9);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next activity see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyPostsActivity offline = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        ListView list = (ListView) offline.findViewById(R.id.myposts_listview);
        // The offline list must equal the online one row for row, so it has to come from what the
        // first run stored.
        assertEquals(Me.texts(onlineList, R.id.title), Me.texts(list, R.id.title));
        list.performItemClick(null, 0, 0);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        // Offline, the tap shows the warning toast and starts nothing.
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void pagingGoesOnAfterAFailedPage() {
        Me.addPosts(15); // 24 posts of user 1
        MyPostsActivity activity = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.myposts_listview);
        waitFor(() -> Me.texts(list, R.id.title).size() == 20);
        // With the page endpoint down, the first scroll's request fails, and settle lets that
        // failure finish before the endpoint comes back.
        TestSupport.server().down("postOtherList.do");
        Me.scrollToEnd(list);
        TestSupport.settle();
        TestSupport.server().up("postOtherList.do");
        // A second scroll has to request the page again, which shows that the failed attempt left
        // paging able to continue.
        Me.scrollToEnd(list);
        waitFor(() -> Me.texts(list, R.id.title).size() == 24);
    }
}
