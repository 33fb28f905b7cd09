/*
 * Runs one scenario on each of the three message screens through the parameterized runner. Each
 * parameter row gives a server table, the activity that shows it, and a Rows factory for that
 * table's columns. setUp creates a fresh user and inserts 25 rows addressed to them, which makes a
 * first page of 20 and a next page of 5. The test pages to the end, then inserts a 26th row and
 * refreshes, expecting one page headed by that row. Finally it opens the screen offline and
 * expects that refreshed page to come from the cache.
 */
package com.talrivio.talrivio.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.server.AppServer;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The three message lists (replies, likes, system messages) share one scheme; each runs the same
 * user path: first page, next page at the end, pull to refresh, cached first page offline.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MessageListsTest {

    /** Columns of the row number n told to user uid. */
    interface Rows {
        /**
         * Returns alternating column names and values, the form that server.insert takes; n only
         * varies the text.
         */
        Object[] row(int n, int uid);
    }

    /**
     * The name pattern labels each run by its table name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Reply and like rows address the user through toUid and message rows through uid, and
        // every row has isRead 0 so it counts as new.
        Rows reply = (n, uid) -> new Object[] {"type", 2, "infoId", 1, "uid", 2, "content", "回复" + n,
                "replyUid", 0, "toUid", uid, "isRead", 0, "createTime", "2026-01-01 10:00:00"};
        Rows like = (n, uid) -> new Object[] {"type", 2, "infoId", 1, "uid", 2, "toUid", uid, "isRead", 0,
                "createTime", "2026-01-01 10:00:00"};
        Rows message = (n, uid) -> new Object[] {"uid", uid, "title", "通知" + n, "content", "内容" + n,
                "isRead", 0, "createTime", "2026-01-01 10:00:00"};
        return Arrays.asList(new Object[][] {
            {"replies", CommentActivity.class, reply},
            {"praises", ZanActivity.class, like},
            {"messages", SystemActivity.class, message},
        });
    }

    private final String table;
    private final Class<? extends Activity> screen;
    private final Rows rows;
    private AppServer server;
    private int uid;

    public MessageListsTest(String table, Class<? extends Activity> screen, Rows rows) {
        this.table = table;
        this.screen = screen;
        this.rows = rows;
    }

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        // A user of the test's own, so that exactly the rows added here are theirs.
        uid = (Integer) server.insert("users", "account", "reader", "nick", "读者", "avatar", "", "blocked", 0)
                .get("uid");
        TestSupport.signIn("" + uid, "读者");
        // Twenty-five rows make a full first page of 20 plus 5 more, enough to reach the end of
        // paging.
        for (int n = 1; n <= 25; n++) {
            server.insert(table, rows.row(n, uid));
        }
    }

    private static int rows(ListView list) {
        // Counts data rows only, since the footer shown at the end of the list adds one to
        // getCount.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static int firstId(ListView list) {
        // Rows are JSONObjects, and each row's id field identifies it.
        return ((JSONObject) list.getItemAtPosition(0)).optInt("id");
    }

    @Test
    public void pagesOnScrollingRefreshesOnPullAndShowsTheCacheOffline() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        TestSupport.waitFor(() -> rows(list) == 20);
        // The first page shows no further than row 17, so the next page can only be triggered by
        // the selection below.
        assertTrue(list.getLastVisiblePosition() < 18);
        assertEquals(0, list.getFooterViewsCount());

        // Straight to the last row, as a fling does.

        list.setSelection(19);
        // Selecting row 19, the last of page one, loads the remaining 5 rows for 25 in all and
        // adds the end footer.
        TestSupport.waitFor(() -> rows(list) == 25);
        assertEquals(1, list.getFooterViewsCount());

        // The 26th row is the newest, and keyOf reads its new key as rid for replies and id for
        // the other tables.
        int newest = (Integer) server.insert(table, rows.row(26, uid)).get(keyOf(table));
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        // The activity is its own refresh listener, so calling onRefresh acts as a pull. Idling
        // lets the refresh run before the test waits for one page of 20 headed by the new row,
        // with no footer.
        TestSupport.idle(2000);
        TestSupport.waitFor(() -> rows(list) == 20 && firstId(list) == newest);
        assertEquals(0, list.getFooterViewsCount());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = Robolectric.buildActivity(screen).setup().get();
        ListView cached = (ListView) offline.findViewById(R.id.listview);
        // Built offline, the screen shows the stored refreshed page at once, without any wait.
        assertEquals(20, rows(cached));
        assertEquals(newest, firstId(cached));
    }

    private static String keyOf(String table) {
        return table.equals("replies") ? "rid" : "id";
    }
}
