/*
 * Tests the circle post list screen against the in-process AppServer, signed in as user 1 unless a
 * test signs out. open() starts PostListActivity with a circle id, a title and a follow flag.
 * Tests then wait for rows and the notice before checking paging, refresh and following. They also
 * compose a post through NewCircleActivity and open posts in PostDetailWebActivity, and cover
 * sign-in prompts, recovery after failed requests and a post without pictures.
 */
package com.talrivio.talrivio.circle;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {

    private AppServer server;
    private PostListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signIn("1", "小测");
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    /**
     * With follow 1 the header reads as followed, and with 0 it offers to follow, as the tests
     * below check.
     */
    private void open(int gid, String title, int follow) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class)
                .putExtra("gid", gid).putExtra("title", title).putExtra("follow", follow);
        activity = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.postListView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String firstTitle() {
        // Adapter item 1 is the first post in the list.
        return ((JSONObject) list.getAdapter().getItem(1)).optString("title");
    }

    private boolean follows(int gid) {
        for (Map<String, Object> f : server.rows("follows")) {
            // Only user 1's follows rows count.
            if (f.get("uid").equals(1) && f.get("gid").equals(gid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagesRefreshesFollowsComposesAndOpensPosts() {
        open(1, "摄影圈", 1);
        assertEquals("摄影圈", text(R.id.title));
        assertEquals("摄影圈", text(R.id.circle_title));
        // Circle 1 has 25 posts: a first page of 20 with pid 25 first, and no footer until the
        // last 5 load.
        waitFor(() -> Circles.rows(list) == 20 && text(R.id.notice).equals("本周主题：春天。请勿发布广告。"));
        assertEquals("已关注", text(R.id.circle_status));
        assertEquals("摄影日记第25篇", firstTitle());
        assertEquals(0, list.getFooterViewsCount());

        list.setSelection(20);
        waitFor(() -> Circles.rows(list) == 25);
        assertEquals(1, list.getFooterViewsCount());

        // Refresh returns to one page of 20, drops the footer and stops the spinner.
        Circles.pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> Circles.rows(list) == 20 && list.getFooterViewsCount() == 0);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());

        // Each change of follow state goes through a confirm dialog; unfollowing removes user 1's
        // follows row and following adds it back.
        activity.findViewById(R.id.circle_status).performClick();
        Circles.confirm();
        waitFor(() -> text(R.id.circle_status).equals("关注"));
        assertFalse(follows(1));
        activity.findViewById(R.id.circle_status).performClick();
        Circles.confirm();
        waitFor(() -> text(R.id.circle_status).equals("已关注"));
        assertTrue(follows(1));

        // The compose item starts NewCircleActivity for a result with the circle id. Once the post
        // is saved as pid 32, handing the result back opens its detail and reloads the list with
        // it first.
        shadowOf(activity).clickMenuItem(R.id.action_post);
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewCircleActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(1, compose.getIntExtra("gid", 0));
        Activity composer = Robolectric.buildActivity(NewCircleActivity.class, compose).setup().get();
        ((EditText) composer.findViewById(R.id.postTitle)).setText("傍晚的湖边");
        ((EditText) composer.findViewById(R.id.postContent)).setText("夕阳正好");
        composer.findViewById(R.id.submit).performClick();
        waitFor(composer::isFinishing);
        shadowOf(activity).receiveResult(compose, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailWebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("32", detail.getStringExtra("pid"));
        waitFor(() -> Circles.rows(list) == 20 && firstTitle().equals("傍晚的湖边"));

        // With the new post at position 1, position 2 is pid 25, and the post is opened for a
        // result.
        list.performItemClick(null, 2, 2);
        Intent second = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostDetailWebActivity.class.getName(), second.getComponent().getClassName());
        assertEquals("25", second.getStringExtra("pid"));
    }

    @Test
    public void headerLabelFollowsStateAndSignedOutActionsAskToSignIn() {
        TestSupport.signOut();
        open(3, "户外圈", 0);
        // Circle 3 holds 2 posts, fewer than a page, so the footer shows at once.
        waitFor(() -> text(R.id.notice).equals("出行注意安全。") && Circles.rows(list) == 2);
        assertEquals("关注", text(R.id.circle_status));
        assertEquals(1, list.getFooterViewsCount());

        // Signed out, the follow label and the compose item ask to sign in, show the login tip and
        // start nothing.
        activity.findViewById(R.id.circle_status).performClick();
        assertTrue(Circles.signInAsked());
        assertEquals(activity.getString(R.string.loginTip), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_post);
        assertTrue(Circles.signInAsked());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedPageOrRefreshStopsTheSpinnerAndScrollingLoadsAgain() {
        open(1, "摄影圈", 1);
        waitFor(() -> Circles.rows(list) == 20);
        // A page that fails at row 20 is retried when scrolling to row 19 after postList.do is
        // back; a failed refresh must still end the spinner.
        server.down("postList.do");
        list.setSelection(20);
        TestSupport.idle(100);
        TestSupport.settle();
        server.up("postList.do");
        list.setSelection(19);
        waitFor(() -> Circles.rows(list) == 25);

        server.down("postList.do");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        Circles.pullToRefresh(swipe);
        TestSupport.settle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aPostWithoutPicturesIsListedAndOpens() {
        // The post is inserted without any picture data, and the test expects it at row 1 of
        // circle 3.
        server.insert("posts", "gid", 3, "uid", 2, "title", "只有文字", "content", "今天不带相机", "visitNum", 0,
                "createTime", "2016-03-06 10:00:00");
        open(3, "户外圈", 0);
        waitFor(() -> list.getChildCount() > 1
                && ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString().equals("只有文字"));
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The detail screen must still show the title of a post with no pictures.
        Activity post = Robolectric.buildActivity(PostDetailWebActivity.class, detail).setup().get();
        waitFor(() -> ((TextView) post.findViewById(R.id.postTitle)).getText().toString().equals("只有文字"));
    }
}
