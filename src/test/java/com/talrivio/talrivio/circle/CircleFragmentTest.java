/*
 * Hosts a CircleFragment in a plain FragmentActivity and checks its circle list against the
 * server's seed data. The tests cover unread counts, subscribe buttons, follows written to the
 * server, and the activities opened from rows, the news row and the grid. open() must run first:
 * it sets host, fragment and list, then waits until the list shows four rows. Every test starts
 * from a new Volley queue, reset data and a signed-out user, and tearDown drains the queue.
 */
package com.talrivio.talrivio.circle;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.server.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CircleFragmentTest {

    private AppServer server;
    private FragmentActivity host;
    private CircleFragment fragment;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signOut();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    private void open() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new CircleFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = (ListView) fragment.getView().findViewById(R.id.circleList);
        // The wait covers both the adapter and four laid-out child rows, because row() reads the
        // children directly.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
    }

    private View row(int position) {
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible one; a position scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        TextView view = (TextView) row(position).findViewById(id);
        // A hidden view reads as "", so absent and empty values look alike to the assertions.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private boolean follows(int uid, int gid) {
        for (Map<String, Object> f : server.rows("follows")) {
            // equals against the autoboxed int matches only values stored as Integer.
            if (f.get("uid").equals(uid) && f.get("gid").equals(gid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsCirclesSubscribesAndOpensNewsPostsAndComposer() {
        TestSupport.signIn("1", "小测");
        open();
        assertEquals("摄影圈", text(0, R.id.name));
        // For the signed-in user, row 0 shows an unread count and no subscribe button, while row 2
        // shows no unread count; its subscribe button is the one that follows circle 3.
        assertEquals("+3", text(0, R.id.unreadnum));
        assertEquals("", text(0, R.id.subscribe));
        assertEquals("", text(1, R.id.unreadnum));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.dividerView).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.dividerView).getVisibility());
        assertEquals("户外圈", text(2, R.id.name));
        assertEquals("", text(2, R.id.unreadnum));

        row(2).findViewById(R.id.subscribe).performClick();
        // The wait ends when the server has the follow row and the adapter's item for row 2
        // carries follow 1.
        waitFor(() -> follows(1, 3) && ((JSONObject) list.getAdapter().getItem(2)).optInt("follow") == 1);
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

        fragment.getView().findViewById(R.id.newsRow).performClick();
        assertEquals(NewsListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Tapping a row passes its gid, title and follow flag to PostListActivity.
        row(0).performClick();
        Intent posts = shadowOf(host).getNextStartedActivity();
        assertEquals(PostListActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals(1, posts.getIntExtra("gid", 0));
        assertEquals("摄影圈", posts.getStringExtra("title"));
        assertEquals(1, posts.getIntExtra("follow", 0));

        fragment.showGrid();
        GridView grid = (GridView) fragment.getView().findViewById(R.id.circleGrid);
        assertTrue(fragment.isGridShow);
        assertEquals(3, grid.getAdapter().getCount());
        // Picking grid position 2 opens the composer for gid 3 and closes the grid.
        grid.performItemClick(null, 2, 2);
        Intent compose = shadowOf(host).getNextStartedActivity();
        assertEquals(NewCircleActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(3, compose.getIntExtra("gid", 0));
        assertFalse(fragment.isGridShow);
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void signedOutSubscribeAsksToSignInAndReloadAfterSignInShowsFollows() {
        open();
        assertEquals("", text(0, R.id.unreadnum));
        // While signed out, the subscribe button only asks the user to sign in; signing in
        // afterwards does not make the follow that was tapped.
        row(0).findViewById(R.id.subscribe).performClick();
        assertEquals(host.getString(R.string.loginTip), ShadowToast.getTextOfLatestToast());
        assertTrue(Circles.signInAsked());
        TestSupport.answerSignIn("tester");
        waitFor(() -> "1".equals(com.talrivio.talrivio.common.base.App.getUid()));
        assertFalse(follows(1, 3));

        // The list shows the new user's follows and unread counts only after getCircleInfo loads
        // it again.
        fragment.getCircleInfo();
        waitFor(() -> "+3".equals(text(0, R.id.unreadnum)));
        assertEquals("", text(0, R.id.subscribe));
    }

    @Test
    public void aFollowThatFailedCanBeTappedAgain() {
        TestSupport.signIn("1", "小测");
        open();
        // With the follow endpoint down, the tap fails; settle waits for that request to finish,
        // and the second tap, made after the endpoint is up again, has to send a new follow.
        server.down("followGroup.do");
        row(2).findViewById(R.id.subscribe).performClick();
        TestSupport.settle();
        assertFalse(follows(1, 3));
        server.up("followGroup.do");
        row(2).findViewById(R.id.subscribe).performClick();
        waitFor(() -> follows(1, 3));
    }
}
