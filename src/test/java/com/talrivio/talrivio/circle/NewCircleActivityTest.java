/*
 * Drives the post composer for circle 2 against the in-process AppServer as user 1. Two
 * submissions, one with no title and one with blank content, are each refused with a toast, and
 * the posts table stays unchanged. A complete submission then finishes the screen with RESULT_OK
 * and the new pid. Finally the circle's post list is opened to check that the new post heads it
 * under the signer's nickname.
 */
package com.talrivio.talrivio.circle;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewCircleActivityTest {

    private AppServer server;

    /**
     * Runs before each test with a fresh request queue, reset seed tables and user 1 signed in, so
     * every count below is measured against the same seed.
     */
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

    @Test
    public void writesAPostThatComesFirstInItsCircleAndRefusesAnEmptyTitleOrContent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewCircleActivity.class).putExtra("gid", 2);
        NewCircleActivity composer = Robolectric.buildActivity(NewCircleActivity.class, intent).setup().get();
        EditText title = (EditText) composer.findViewById(R.id.postTitle);
        EditText content = (EditText) composer.findViewById(R.id.postContent);
        content.setText("没有标题的内容");
        composer.findViewById(R.id.submit).performClick();
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        title.setText("街口的煎饼");
        // A single space is refused just like empty content.
        content.setText(" ");
        composer.findViewById(R.id.submit).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        // Idling lets any stray request reach the server before checking that the seed's 31 posts
        // are still the only ones.
        TestSupport.idle(500);
        assertEquals(31, server.rows("posts").size());
        assertFalse(composer.isFinishing());

        content.setText("薄脆多加");
        composer.findViewById(R.id.submit).performClick();
        waitFor(composer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        // The seed holds 31 posts, so the new one gets pid 32, returned to the caller as a string
        // extra.
        assertEquals("32", shadowOf(composer).getResultIntent().getStringExtra("pid"));

        Intent circle = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class).putExtra("gid", 2);
        Activity posts = Robolectric.buildActivity(PostListActivity.class, circle).setup().get();
        ListView list = (ListView) posts.findViewById(R.id.postListView);
        // Circle 2 shows four rows once loaded with the new post; adapter item 1 is read as the
        // first post.
        waitFor(() -> Circles.rows(list) == 4);
        JSONObject first = (JSONObject) list.getAdapter().getItem(1);
        assertEquals("街口的煎饼", first.optString("title"));
        assertEquals("小测", first.optString("nick"));
    }
}
