/*
 * Tests the web-backed post detail screen, PostDetailWebActivity, against the in-process
 * AppServer, signed in as user 1 unless a test signs out. Each test seeds or picks posts and calls
 * open(), which starts the screen and waits for the comment list and author. It then drives
 * clicks, menu items and dialogs and checks both the views and the server rows gathered by rows().
 * The tests cover the picture WebView and pager, likes, favourites, reports and shares, paging and
 * writing replies, and deleting a post and updating the circle list. They also cover signed-out
 * prompts, a guest signing in, and failed page, refresh, reply and delete requests.
 */
package com.talrivio.talrivio.circle;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.ImagePagerActivity;
import com.talrivio.talrivio.LikeListAvtivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.me.ReporterAvtivity;
import com.talrivio.talrivio.server.AppServer;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PostDetailWebActivityTest {

    private AppServer server;
    private PostDetailWebActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signIn("1", "小测");
        App.setAvatar(server.baseUrl() + "/img/avatar-1.png");
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    private void open(String pid) {
        activity = Circles.startPost(PostDetailWebActivity.class, pid);
        list = (ListView) activity.findViewById(R.id.commentList);
        // Waits until the adapter is set and the author text is non-empty, the point at which the
        // post has been shown.
        waitFor(() -> list.getAdapter() != null && !text(R.id.author).isEmpty());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MenuItem menu(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private int icon(int id) {
        return shadowOf(menu(id).getIcon()).getCreatedFromResId();
    }

    /**
     * ListView keeps children only for visible rows, so an adapter position maps to a child index
     * minus the first visible position; with first visible 20, position 24 is child 4.
     */
    private View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Keeps rows with type 2 and the given infoId; for favorites it also requires uid 1, so other
     * users' favourites of the same post are not counted.
     */
    private List<Map<String, Object>> rows(String table, int infoId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : server.rows(table)) {
            if (row.get("type").equals(2) && row.get("infoId").equals(infoId) && (!table.equals("favorites") || row.get("uid").equals(1))) {
                found.add(row);
            }
        }
        return found;
    }

    @Test
    public void showsPostLikesRepliesFavouritesReportsSharesAndPictures() {
        // Post 22 has no seeded replies; 24 are added so the list needs a second page, 20 then 4.
        for (int k = 1; k <= 24; k++) {
            server.insert("replies", "type", 2, "infoId", 22, "uid", 3, "content", "第" + k + "条", "replyUid", 0,
                    "toUid", 2, "isRead", 1, "createTime", "2016-03-02 10:00:00");
        }
        open("22");
        assertEquals("阿丽", text(R.id.author));
        assertEquals("摄影日记第22篇", text(R.id.postTitle));
        assertTrue(text(R.id.content).startsWith("今天在街角拍到的光影，第22次"));
        assertEquals("阅读 67", text(R.id.readNum));
        assertEquals("回帖 24", text(R.id.replyNum));
        assertEquals("0", text(R.id.likenum));
        // The post's author is user 2, so delete stays hidden for user 1.
        assertFalse(menu(R.id.delete).isVisible());
        WebView pictures = (WebView) activity.findViewById(R.id.picWebview);
        // The pictures are rendered as HTML loaded into the WebView, and the shadow keeps the last
        // data loaded.
        String html = shadowOf(pictures).getLastLoadDataWithBaseURL().data;
        String second = server.baseUrl() + "/img/post-22-2.png";
        assertTrue(html.contains("<img src=\"" + second + "\""));
        // Simulates tapping the second picture: the URL opens the pager on all 3 pictures at index
        // 1, the zero-based place of post-22-2.
        shadowOf(pictures).getWebViewClient().shouldOverrideUrlLoading(pictures, second);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(3, pager.getStringArrayListExtra("mArrayUri").size());
        assertEquals(1, pager.getIntExtra("mPagerPosition", -1));

        TextView like = (TextView) activity.findViewById(R.id.icon_like);
        // Two quick clicks produce one praise row, a count of 1 and the pressed form of the icon
        // text.
        like.performClick();
        like.performClick();
        ImageView firstLiker = (ImageView) activity.findViewById(R.id.likeAvatar1);
        waitFor(() -> rows("praises", 22).size() == 1 && firstLiker.getDrawable() != null);
        assertEquals("1", text(R.id.likenum));
        assertEquals(activity.getString(R.string.icon_like_pressed), like.getText().toString());
        activity.findViewById(R.id.likeArea).performClick();
        Intent likers = shadowOf(activity).getNextStartedActivity();
        assertEquals(LikeListAvtivity.class.getName(), likers.getComponent().getClassName());
        // Both the likers and the report intents carry the type as the string 2 along with the
        // post id.
        assertEquals("2", likers.getStringExtra("type"));
        assertEquals("22", likers.getStringExtra("pid"));

        shadowOf(activity).clickMenuItem(R.id.collection);
        waitFor(() -> rows("favorites", 22).size() == 1 && icon(R.id.collection) == R.drawable.iconfont_collected);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // A second click on the favourite item removes the row, restores the plain icon and shows
        // the cancel toast.
        shadowOf(activity).clickMenuItem(R.id.collection);
        waitFor(() -> rows("favorites", 22).isEmpty() && icon(R.id.collection) == R.drawable.iconfont_collection);
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.report);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReporterAvtivity.class.getName(), report.getComponent().getClassName());
        assertEquals("2", report.getStringExtra("type"));
        assertEquals("22", report.getStringExtra("infoId"));
        assertEquals("阿丽", report.getStringExtra("username"));

        // Sharing opens a chooser dialog, and the WeChat handler's target URL is the post's page
        // on the server with pid 22.
        shadowOf(activity).clickMenuItem(R.id.share);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share", shadowOf(share).getTitle().toString());
        assertTrue(share.getListView().getAdapter().getCount() > 0);
        assertEquals(server.baseUrl() + "/weixin/post-detail.html?pid=22",
                SocializeConfig.getSocializeConfig().getSsoHandler(SHARE_MEDIA.WEIXIN).getTargetUrl());
        share.dismiss();

        // The first page holds 20 of the 24 replies; selecting row 20 loads the other 4.
        assertEquals(20, Circles.rows(list));
        list.setSelection(20);
        waitFor(() -> Circles.rows(list) == 24);
        EditText box = (EditText) activity.findViewById(R.id.quickReply);
        // Sending with an empty box only shows a toast.
        activity.findViewById(R.id.submit).performClick();
        assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
        box.setText("颜色很正");
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> Circles.rows(list) == 25);
        // With 25 rows, adapter item 25 is the new comment, so replies occupy positions 1 to 25.
        assertEquals("颜色很正", ((JSONObject) list.getAdapter().getItem(25)).optString("content"));
        assertEquals("已有25条回帖", text(R.id.replynum));

        // Row 24 is a seeded reply by user 3; its reply icon sets the hint and target, so the new
        // reply at position 26 shows the reply-to line and table index 25 stores replyUid 3.
        list.setSelection(24);
        TestSupport.idle(100);
        row(24).findViewById(R.id.icon_reply).performClick();
        assertEquals("回复：老鲍", box.getHint().toString());
        box.setText("谢谢");
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> Circles.rows(list) == 26);
        list.setSelection(26);
        TestSupport.idle(100);
        assertEquals(View.VISIBLE, row(26).findViewById(R.id.replytosomeone).getVisibility());
        assertEquals("老鲍", ((TextView) row(26).findViewById(R.id.replyTarget)).getText().toString());
        assertEquals(3, rows("replies", 22).get(25).get("replyUid"));
    }

    @Test
    public void theAuthorDeletesThePostAfterConfirmingAndTheCircleNoLongerListsIt() {
        Intent circle = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class).putExtra("gid", 1);
        Activity posts = Robolectric.buildActivity(PostListActivity.class, circle).setup().get();
        ListView postList = (ListView) posts.findViewById(R.id.postListView);
        waitFor(() -> Circles.rows(postList) == 20);
        // Circle 1's list has pid 25 at position 1 and pid 24 at position 2.
        postList.performItemClick(null, 2, 2);
        Intent opened = shadowOf(posts).getNextStartedActivityForResult().intent;
        assertEquals("24", opened.getStringExtra("pid"));

        open("24");
        // Post 24 is by the signed-in user 1, so delete is offered.
        assertTrue(menu(R.id.delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Circles.confirm answers the delete confirmation; the screen finishes only after the post
        // row is gone.
        Circles.confirm();
        waitFor(activity::isFinishing);
        assertEquals(null, server.rows("posts").stream().filter(p -> p.get("pid").equals(24)).findFirst().orElse(null));
        // The detail screen's result is handed back to the list by hand; the list reloads its 20
        // rows and pid 23 moves into position 2.
        shadowOf(posts).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        waitFor(() -> Circles.rows(postList) == 20 && ((JSONObject) postList.getAdapter().getItem(2)).optInt("pid") == 23);
    }

    @Test
    public void signedOutLikeReplyFavouriteAndReportAskToSignIn() {
        TestSupport.signOut();
        open("22");
        // Signed out, liking only shows a toast, while sending, favouriting and reporting each ask
        // to sign in; report also shows the login tip and starts nothing.
        activity.findViewById(R.id.icon_like).performClick();
        assertEquals("您未登录,无法进行此操作!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.quickReply)).setText("路过");
        activity.findViewById(R.id.submit).performClick();
        assertTrue(Circles.signInAsked());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.collection);
        assertTrue(Circles.signInAsked());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.report);
        assertTrue(Circles.signInAsked());
        assertEquals(activity.getString(R.string.loginTip), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // After idling, none of the three tables has a row for post 22.
        TestSupport.idle(500);
        assertTrue(rows("praises", 22).isEmpty() && rows("replies", 22).isEmpty() && rows("favorites", 22).isEmpty());
    }

    /** Adds 24 replies by 老鲍 to post 22 (the seed has none there). */
    private void replies22() {
        for (int k = 1; k <= 24; k++) {
            server.insert("replies", "type", 2, "infoId", 22, "uid", 3, "content", "第" + k + "条", "replyUid", 0,
                    "toUid", 2, "isRead", 1, "createTime", "2016-03-02 10:00:00");
        }
    }

    @Test
    public void aFailedReplyPageOrRefreshStopsTheSpinnerAndScrollingLoadsAgain() {
        // 24 replies give a 20-row first page and a second page of 4, so a failure at row 20 hits
        // the second page request.
        replies22();
        open("22");
        server.down("replyList.do");
        list.setSelection(20);
        TestSupport.idle(100);
        TestSupport.settle();
        server.up("replyList.do");
        // Scrolling again to row 19 after replyList.do is back must retry the page that failed.
        list.setSelection(19);
        waitFor(() -> Circles.rows(list) == 24);

        server.down("replyList.do");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        Circles.pullToRefresh(swipe);
        TestSupport.settle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aGuestSignsInToReplyThenCommentsOnThePostAndAFailedCommentStaysInTheBox() {
        TestSupport.signOut();
        open("25");
        EditText box = (EditText) activity.findViewById(R.id.quickReply);
        // Post 25 has three seeded replies; row 1 is the first, by user 3.
        row(1).findViewById(R.id.icon_reply).performClick();
        box.setText("同意");
        activity.findViewById(R.id.submit).performClick();
        // The first send only asks to sign in; after answerSignIn sets uid 1, send is pressed
        // again, and the reply still goes to user 3.
        assertTrue(Circles.signInAsked());
        TestSupport.answerSignIn("tester");
        waitFor(() -> "1".equals(App.getUid()));
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> rows("replies", 25).size() == 4);
        assertEquals(3, rows("replies", 25).get(3).get("replyUid"));

        box.setText("再补一句");
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> rows("replies", 25).size() == 5);
        assertEquals(0, rows("replies", 25).get(4).get("replyUid"));
        // After a sent reply, the hint returns to the default prompt and the next comment carries
        // replyUid 0.
        assertEquals("说点什么吧", box.getHint().toString());

        server.down("saveReply.do");
        box.setText("发不出去");
        activity.findViewById(R.id.submit).performClick();
        TestSupport.settle();
        assertEquals("发不出去", box.getText().toString());
        assertEquals("评论发送失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAPostAlreadyDeletedElsewhereSaysSoAndKeepsTheScreen() {
        // Two screens open the same post; the first deletes it, so the second's delete gets the
        // not-found toast and the second screen stays open.
        open("24");
        PostDetailWebActivity first = activity;
        open("24");
        shadowOf(first).clickMenuItem(R.id.delete);
        Circles.confirm();
        waitFor(first::isFinishing);
        shadowOf(activity).clickMenuItem(R.id.delete);
        Circles.confirm();
        waitFor(() -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
