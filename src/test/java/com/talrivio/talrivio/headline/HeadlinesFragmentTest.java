/*
 * Exercises the headline list fragment against the test server. It covers the cached page shown at
 * start, the server pages that replace and extend it, the rows of each headline type, the screens
 * rows open, paging, pull-to-refresh and the ad header. setUp resets the server and signs user 1
 * in; each test then may seed the cache or cut the network before start() builds a fresh activity
 * and fragment. The number of log lines under TAG_data and TAG_ad is how page and ad loads are
 * counted. List positions count the ad header as 0, so headline n sits at position n and the
 * footer follows the last headline.
 */
package com.talrivio.talrivio.headline;

import static com.talrivio.talrivio.TestSupport.idle;
import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.ImagePagerActivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.circle.PostDetailWebActivity;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;
import com.talrivio.talrivio.server.AppServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeadlinesFragmentTest {

    private static final String TAG = HeadlinesFragment.class.getName();

    private AppServer server;
    private FragmentActivity activity;
    private HeadlinesFragment fragment;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signIn("1", "小测");
    }

    /**
     * Builds a new activity and fragment on each call, so a second call (as in the last test) is a
     * second start that reads the cache left by the first.
     */
    private void start() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new HeadlinesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = (ListView) activity.findViewById(R.id.headline_listView);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fragment shows only cached rows, and a tap on a row raises a
        // network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void cache(String page) {
        // commit writes synchronously, so a start() right after sees the seeded page.
        RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("headline_data", page).commit();
    }

    /** Headline rows in the list (without the ad header and the footer). */
    private int items() {
        // The adapter is null before any page is set. The cast holds because the header and footer
        // make the ListView wrap the row adapter, whose count leaves them out.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls the list to a position (0 is the ad header) and returns the row shown there. */
    private View row(int position) {
        // The 100 ms idle lets the list lay out after setSelection. Only visible rows have
        // children, so the child index is the position minus the first visible position. Reaching
        // the last headline this way is also what asks for the next page.
        list.setSelection(position);
        idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent tap(int position) {
        View row = row(position);
        list.performItemClick(row, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A pull on the list: the SwipeRefreshLayout calls its listener once its spinner has moved into
     * place, an animation that runs only when views are drawn, so the call is made here.
     */
    private void pull() {
        list.setSelection(0);
        idle(100);
        fragment.onRefresh();
    }

    private static int logs(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void headlinesShowCacheThenServerPageOpenRowsPageAndRefresh() {
        // A cached page of one headline is shown before any response arrives. getView(1) asks the
        // adapter for position 1 directly, without laying out the list.
        cache("[{\"id\":99,\"type\":1,\"info\":{\"id\":1,\"title\":\"昨天的头条\",\"thumbnail\":\"\",\"nick\":\"编辑部\"}}]");
        start();
        assertEquals(1, items());
        assertEquals("昨天的头条", text(list.getAdapter().getView(1, null, list), R.id.title));

        // The server's first page has 20 headlines and replaces the single cached one.
        waitFor(() -> items() == 20);
        View post = row(1);
        assertEquals("摄影日记第25篇", text(post, R.id.title));
        assertEquals("阿丽", text(post, R.id.author));
        assertEquals("摄影圈", text(post, R.id.fromCircle));
        assertEquals("3", text(post, R.id.commentnum));
        assertEquals("2", text(post, R.id.likenum));
        assertEquals(View.VISIBLE, post.findViewById(R.id.img1).getVisibility());
        // The post has one picture, so only the first image view is shown.
        assertEquals(View.GONE, post.findViewById(R.id.img2).getVisibility());
        View news = row(2);
        assertEquals("社区将开展免费义诊活动", text(news, R.id.title));
        assertEquals("资讯快递", text(news, R.id.type));
        assertEquals("编辑部", text(news, R.id.author));
        View play = row(3);
        assertEquals("夜跑团", text(play, R.id.title));
        assertEquals("五 月", text(play, R.id.month));
        assertEquals("12", text(play, R.id.day));
        assertEquals("老鲍", text(play, R.id.author));

        Intent intent = tap(2);
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("6", intent.getStringExtra("id"));
        assertEquals("社区将开展免费义诊活动", intent.getStringExtra("title"));
        assertEquals("周六上午在社区广场，提供测血压、问诊等服务。", intent.getStringExtra("content"));
        // The picture extra is the news thumbnail URL with the list image style appended.
        assertEquals(server.baseUrl() + "/img/news-6.png" + App.listImgStyle, intent.getStringExtra("pic"));
        intent = tap(1);
        assertEquals(PostDetailWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("25", intent.getStringExtra("pid"));
        intent = tap(3);
        assertEquals(Activity_PlayDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5", intent.getStringExtra("aid"));
        assertEquals("outdoor", intent.getStringExtra("typeCode"));
        row(1).findViewById(R.id.img1).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(server.baseUrl() + "/img/post-25-1.png"), intent.getStringArrayListExtra("mArrayUri"));

        // Reaching position 20 loads a second page of 4 headlines and adds the footer. Scrolling
        // on to the footer at 25 asks for nothing more, so just two page loads are logged.
        row(20);
        waitFor(() -> items() == 24 && list.getFooterViewsCount() == 1);
        row(25);
        idle(500);
        assertEquals(2, logs(TAG + "_data"));

        // The refresh swaps the list about two seconds after the pull. The footer is still there
        // at 1900 ms and gone 100 ms later, and the list goes back to the first page of 20.
        pull();
        idle(1900);
        assertEquals(1, list.getFooterViewsCount());
        idle(100);
        assertEquals(0, list.getFooterViewsCount());
        waitFor(() -> items() == 20);

        offline();
        // Offline, a tap on a row shows the network toast and starts nothing.
        list.performItemClick(row(1), 1, 0);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private boolean adShown() {
        return activity.findViewById(R.id.rl_ad).getVisibility() == View.VISIBLE;
    }

    @Test
    public void headlineAdShowsOpensTurnsAndCloses() {
        start();
        ImageView headAD = (ImageView) activity.findViewById(R.id.headAD);
        // the served picture is 48 px square, the placeholder 120 x 60
        waitFor(() -> adShown() && headAD.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) headAD.getDrawable()).getBitmap().getWidth() == 48);

        // Tapping the picture opens ADActivity with the ad's link.
        headAD.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ADActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/mobile/ad?id=1", intent.getStringExtra("url"));

        // a refresh asks for the ad after the one shown: ad 2 has no image
        pull();
        idle(2000);
        // Each refresh loads one more ad. The second has no image, so the header hides; the third
        // has one, so it shows again.
        waitFor(() -> logs(TAG + "_ad") == 2);
        assertFalse(adShown());
        pull();
        idle(2000);
        waitFor(() -> logs(TAG + "_ad") == 3 && adShown());

        // After the close button hides the ad, a later refresh still reloads the page (the fourth
        // page log) but asks for no ad, and the header stays hidden.
        activity.findViewById(R.id.icon_cancel).performClick();
        assertFalse(adShown());
        pull();
        idle(2000);
        waitFor(() -> logs(TAG + "_data") == 4);
        idle(500);
        assertEquals(3, logs(TAG + "_ad"));
        assertFalse(adShown());
    }

    @Test
    public void lastRowOfAPageOpensWhileHeaderAndFooterOpenNothing() {
        start();
        waitFor(() -> items() == 20);
        // the last row of the first page (post 17), tapped before the next page is there
        list.performItemClick(list.getAdapter().getView(20, null, list), 20, 0);
        // Position 20 is the last of the first 20 headlines, built by getView without scrolling,
        // so it is tapped before any next page is asked for and must still open.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("17", intent.getStringExtra("pid"));

        // The header at 0 and then the footer at 25 are tapped. Started intents are read oldest
        // first, so the single null check below covers both taps.
        list.performItemClick(row(0), 0, 0);
        row(20);
        waitFor(() -> list.getFooterViewsCount() == 1);
        list.performItemClick(row(25), 25, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRecycledPostRowShowsItsCircleAgain() {
        // Builds 25 posts with pids 1 to 25 whose circle name is empty except where k is 12. That
        // post, titled with 12, sits at position 13.
        StringBuilder page = new StringBuilder("[");
        for (int k = 0; k < 25; k++) {
            page.append(k == 0 ? "" : ",").append("{\"id\":").append(100 - k).append(",\"type\":2,\"info\":{\"pid\":")
                    .append(k + 1).append(",\"title\":\"帖子").append(k).append("\",\"picList\":[],\"groupName\":\"")
                    .append(k == 12 ? "读书圈" : "").append("\"}}");
        }
        cache(page.append("]").toString());
        // Offline, only the cached page is shown, so no server page replaces it.
        offline();
        start();

        // a finger scroll: rows that leave the screen are reused for the rows that come in
        while (list.getLastVisiblePosition() < 14) {
            // Scrolling 50 px at a time with short idles makes the ListView reuse views of rows
            // scrolled off, all of which showed posts with an empty circle. The view at position
            // 13 must show its circle view again.
            list.scrollListBy(50);
            idle(20);
        }
        View row = list.getChildAt(13 - list.getFirstVisiblePosition());
        assertEquals("帖子12", text(row, R.id.title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.fromCircle).getVisibility());
        assertEquals("读书圈", text(row, R.id.fromCircle));
    }

    @Test
    public void postsAndPlaysWithoutPicturesShowTheirRows() {
        // Neither headline has a picture list, a thumbnail or a circle name, and both rows must
        // still render; the post hides its first image view.
        cache("[{\"id\":99,\"type\":2,\"info\":{\"pid\":1,\"title\":\"没有图的帖子\"}},"
                + "{\"id\":98,\"type\":3,\"info\":{\"aid\":1,\"title\":\"没有图的活动\",\"startTime\":\"2026-05-12 19:00\"}}]");
        offline();
        start();
        assertEquals("没有图的帖子", text(row(1), R.id.title));
        assertEquals(View.GONE, row(1).findViewById(R.id.img1).getVisibility());
        assertEquals("没有图的活动", text(row(2), R.id.title));
    }

    @Test
    public void aPageThatFailedIsAskedForAgain() {
        start();
        waitFor(() -> items() == 20);
        // With the page endpoint down, the request for the second page fails and settle lets it
        // end. Scrolling back to the top and then to the end again must ask again, and with the
        // endpoint up the 4 extra headlines arrive.
        server.down("head.do");
        row(20);
        TestSupport.settle();
        server.up("head.do");
        row(1);
        row(20);
        waitFor(() -> items() == 24);
    }

    @Test
    public void leavingBeforeARefreshHasRunIsQuiet() {
        start();
        waitFor(() -> items() == 20);
        pull();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The refresh is still pending when the fragment is removed. idle(2000) runs past the
        // refresh delay seen in the first test, and the page log staying at 1 shows nothing else
        // was taken in.
        idle(2000);
        TestSupport.settle();
        // the refreshed page came back to a screen that is gone, and was dropped
        assertEquals(1, logs(TAG + "_data"));
    }

    @Test
    public void onlyTheFirstPageIsKeptForTheNextStart() {
        start();
        waitFor(() -> items() == 20);
        row(20);
        waitFor(() -> items() == 24);

        // Only the first page is cached. After the second page had loaded, an offline start shows
        // 20 rows led by the first page's first post, and the page log stays at the two loads of
        // the first start.
        offline();
        start();
        assertEquals(20, items());
        assertEquals("摄影日记第25篇", text(row(1), R.id.title));
        assertEquals(2, logs(TAG + "_data"));
    }
}
