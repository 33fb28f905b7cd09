/*
 * Checks the news list screen against the in-process AppServer. It pages 20 items at a time and
 * adds a footer once the server has no more, pull-to-refresh drops back to one page, and tapping
 * an item opens NewsActivity. It also recovers after a page or refresh request fails. Tests grow
 * the seed's 6 news items with newsUpTo before opening the screen, and open() blocks until the
 * first 20 rows are shown.
 */
package com.talrivio.talrivio.circle;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.headline.NewsActivity;
import com.talrivio.talrivio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

    private AppServer server;
    private NewsListActivity activity;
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

    /** Adds news 7.. so that there are as many as given (the seed has 6). */
    private void newsUpTo(int total) {
        // With total 25 this inserts ids 7 to 25, 19 rows; with total 6 or less the loop adds
        // nothing. Each row gets its own title, content and thumbnail so assertions can tell rows
        // apart.
        for (int id = 7; id <= total; id++) {
            server.insert("news", "title", "快讯第" + id + "条", "content", "快讯内容" + id, "thumbnail",
                    server.baseUrl() + "/img/news-" + id + ".png", "nick", "编辑部", "createTime", "2016-03-05 10:00:00");
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.postListView);
        // Every test here seeds at least 20 items, so the first page always fills to 20.
        waitFor(() -> Circles.rows(list) == 20);
    }

    @Test
    public void showsLogoPagesToTheEndRefreshesAndOpensANewsItem() {
        newsUpTo(25);
        open();
        assertEquals("资讯快递", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Child 1 of the list shows item 25, the highest id inserted.
        assertEquals("快讯第25条", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        ImageView logo = (ImageView) activity.findViewById(R.id.circle_avatar);
        waitFor(() -> logo.getDrawable() != null);

        // Selecting row 20 reaches the end of the first page and fires the next request, which
        // brings the remaining 5 of 25 and adds the end-of-list footer.
        list.setSelection(20);
        waitFor(() -> Circles.rows(list) == 25);
        assertEquals(1, list.getFooterViewsCount());

        Circles.pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout));
        // Refresh returns to the first 20 rows and removes the footer.
        waitFor(() -> Circles.rows(list) == 20 && list.getFooterViewsCount() == 0);

        // Position 1 is item 25; its id, title and content travel to NewsActivity as string
        // extras.
        list.performItemClick(null, 1, 1);
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("25", news.getStringExtra("id"));
        assertEquals("快讯第25条", news.getStringExtra("title"));
        assertEquals("快讯内容25", news.getStringExtra("content"));
    }

    @Test
    public void aFullLastPageEndsTheListWhenTheServerSaysThereIsNoMore() {
        // With exactly 20 items the first page is full, so there is no footer yet; only a second
        // request that returns nothing adds it, without growing the list or showing a toast.
        newsUpTo(20);
        open();
        assertEquals(0, list.getFooterViewsCount());
        list.setSelection(20);
        waitFor(() -> list.getFooterViewsCount() == 1);
        assertEquals(20, Circles.rows(list));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageOrRefreshStopsTheSpinnerAndScrollingLoadsAgain() {
        newsUpTo(25);
        open();
        // With newsList.do down, the scroll to row 20 fails; once the endpoint is back, scrolling
        // to row 19 must fire the page request again and load all 25, so the failure must not
        // leave loading stuck.
        server.down("newsList.do");
        list.setSelection(20);
        TestSupport.idle(100);
        TestSupport.settle();
        server.up("newsList.do");
        list.setSelection(19);
        waitFor(() -> Circles.rows(list) == 25);

        // A refresh that fails must still end the spinner.
        server.down("newsList.do");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        Circles.pullToRefresh(swipe);
        TestSupport.settle();
        assertFalse(swipe.isRefreshing());
    }
}
