/*
 * Drives the like list screen against the local server: 24 likes on post 22 are seeded, the screen
 * is opened with type "2" and pid "22", and each test scrolls the ListView to its last loaded row
 * to make it fetch the next page. Every test starts from a fresh Volley queue, reset server data
 * and a signed-out user. tearDown drains the queue so that no request from one test holds back the
 * next test's requests.
 */
package com.talrivio.talrivio;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.circle.Circles;
import com.talrivio.talrivio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LikeListAvtivityTest {

    private AppServer server;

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

    @Test
    public void listsThePostsLikersPageByPageToTheEnd() {
        // uid is 1 + k % 3, so the likers cycle through users 2, 3 and 1; k = 24 gives 24 % 3 = 0,
        // so uid 1.
        for (int k = 1; k <= 24; k++) {
            server.insert("praises", "type", 2, "infoId", 22, "uid", 1 + k % 3, "toUid", 2, "isRead", 1,
                    "createTime", "2016-03-02 10:00:00");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LikeListAvtivity.class)
                .putExtra("type", "2").putExtra("pid", "22");
        LikeListAvtivity activity = Robolectric.buildActivity(LikeListAvtivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.likeList);
        // The test expects the first load to bring 20 data rows, which leaves 4 for a second page;
        // there is no footer yet.
        waitFor(() -> Circles.rows(list) == 20);
        assertEquals("点赞列表", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("小测", ((TextView) list.getChildAt(0).findViewById(R.id.author)).getText().toString());
        assertEquals(0, list.getFooterViewsCount());

        // Selecting row 19, the last loaded one, is what makes the screen ask for the next page;
        // once the remaining 4 rows arrive, one footer view is added.
        list.setSelection(19);
        waitFor(() -> Circles.rows(list) == 24);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("阿丽", ((TextView) list.getAdapter().getView(23, null, list).findViewById(R.id.author)).getText().toString());
    }

    private void likers() {
        for (int k = 1; k <= 24; k++) {
            server.insert("praises", "type", 2, "infoId", 22, "uid", 1 + k % 3, "toUid", 2, "isRead", 1,
                    "createTime", "2016-03-02 10:00:00");
        }
    }

    @Test
    public void aPageThatFailedIsAskedForAgain() {
        likers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LikeListAvtivity.class)
                .putExtra("type", "2").putExtra("pid", "22");
        ListView list = (ListView) Robolectric.buildActivity(LikeListAvtivity.class, intent).setup().get()
                .findViewById(R.id.likeList);
        waitFor(() -> Circles.rows(list) == 20);
        // With the page endpoint down, the scroll's request fails; settle waits for that request
        // to finish, so bringing the endpoint back up cannot serve it.
        server.down("getPraiseList.do");
        list.setSelection(19);
        TestSupport.idle(100);
        TestSupport.settle();
        server.up("getPraiseList.do");
        // Moving back to the top first makes the next setSelection(19) a new scroll to the end,
        // which has to ask for the failed page again.
        list.setSelection(0);
        TestSupport.idle(100);
        list.setSelection(19);
        waitFor(() -> Circles.rows(list) == 24);
    }
}
