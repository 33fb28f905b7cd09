/*
 * Tests the native post detail screen and the reply list screen for post 25, signed in as user 2
 * with an avatar URL on the in-process AppServer. The first test reads the detail screen's two
 * replies and likers, then likes, favourites and replies to a reply. It follows the all-replies
 * link into ReplyListActivity and replies there too. The other tests check reply targets: the
 * reply icon on a reply saves its author's uid as replyUid, the next plain comment carries 0, and
 * a comment that fails to save stays in the box with a toast.
 */
package com.talrivio.talrivio.circle;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.LikeListAvtivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {

    private AppServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signIn("2", "阿丽");
        App.setAvatar(server.baseUrl() + "/img/avatar-2.png");
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Keeps replies with type 2 and infoId 25 in table order; the seed has three, so index 3 is
     * the first reply a test adds.
     */
    private List<Map<String, Object>> replies() {
        return server.rows("replies").stream().filter(r -> r.get("type").equals(2) && r.get("infoId").equals(25))
                .collect(Collectors.toList());
    }

    @Test
    public void showsDetailTwoRepliesAndLikersThenLikesRepliesFavouritesAndListsAllReplies() {
        PostDetailActivity detail = Circles.startPost(PostDetailActivity.class, "25");
        // The second liker's avatar view is looked up only after it exists, then the test waits
        // for its image and the second reply's text.
        waitFor(() -> detail.findViewById(R.id.likeAvatar2) != null);
        ImageView secondLiker = (ImageView) detail.findViewById(R.id.likeAvatar2);
        waitFor(() -> text(detail, R.id.secondCommentContent).equals("应该是定焦头吧") && secondLiker.getDrawable() != null);
        assertEquals("阿丽", text(detail, R.id.author));
        assertEquals("摄影日记第25篇", text(detail, R.id.postTitle));
        assertEquals(3, ((LinearLayout) detail.findViewById(R.id.contentView)).getChildCount());
        assertEquals("老鲍", text(detail, R.id.firstCommentAuthor));
        assertEquals("第1层", text(detail, R.id.firstCommentFloor));
        // The first reply addresses no one, so its reply-to line is hidden; the second names the
        // first reply's author and shows the line.
        assertEquals(View.GONE, detail.findViewById(R.id.replytosomeone).getVisibility());
        assertEquals("老鲍", text(detail, R.id.secondCommentReplyTarget));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.replytosomeone2).getVisibility());
        assertEquals("2", text(detail, R.id.likenum));
        assertEquals(View.GONE, detail.findViewById(R.id.icon_more).getVisibility());

        detail.findViewById(R.id.icon_like).performClick();
        ImageView thirdLiker = (ImageView) detail.findViewById(R.id.likeAvatar3);
        // Liking adds one praise row, bringing the table to 10, and a third liker avatar; the like
        // count goes from 2 to 3.
        waitFor(() -> server.rows("praises").size() == 10 && thirdLiker.getDrawable() != null);
        assertEquals("3", text(detail, R.id.likenum));
        detail.findViewById(R.id.likeArea).performClick();
        Intent likers = shadowOf(detail).getNextStartedActivity();
        assertEquals(LikeListAvtivity.class.getName(), likers.getComponent().getClassName());
        // The likers screen gets the post id as the string pid.
        assertEquals("25", likers.getStringExtra("pid"));

        // The toolbar favourite item adds a row, bringing favorites to 5, and swaps its icon to
        // the collected drawable.
        shadowOf(detail).clickMenuItem(R.id.collection);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, server.rows("favorites").size());
        assertEquals(R.drawable.iconfont_collected, shadowOf(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.collection).getIcon()).getCreatedFromResId());

        // Replying to the second reply puts its author in the hint; that author is user 1, which
        // is saved as replyUid 1.
        detail.findViewById(R.id.secondCommentIcon_reply).performClick();
        assertEquals("回复：小测", ((EditText) detail.findViewById(R.id.quickReply)).getHint().toString());
        ((EditText) detail.findViewById(R.id.quickReply)).setText("对，五十毫米");
        detail.findViewById(R.id.submit).performClick();
        waitFor(() -> replies().size() == 4 && text(detail, R.id.replynum).equals("已有4条回帖"));
        assertEquals(1, replies().get(3).get("replyUid"));

        // The all-replies link passes the current reply count, 4, as commentNum.
        detail.findViewById(R.id.allComment).performClick();
        Intent all = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReplyListActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(4, all.getIntExtra("commentNum", 0));
        Activity replyList = Robolectric.buildActivity(ReplyListActivity.class, all).setup().get();
        ListView list = (ListView) replyList.findViewById(R.id.replyList);
        waitFor(() -> Circles.rows(list) == 4);
        assertEquals("已有4条回帖", text(replyList, R.id.replynum));
        // Child 0 of the reply list is the first reply, by user 3; replying to it saves replyUid 3
        // and raises the list and header count to 5.
        list.getChildAt(0).findViewById(R.id.icon_reply).performClick();
        assertEquals("回复：老鲍", ((EditText) replyList.findViewById(R.id.quickReply)).getHint().toString());
        ((EditText) replyList.findViewById(R.id.quickReply)).setText("谢谢");
        replyList.findViewById(R.id.submit).performClick();
        waitFor(() -> Circles.rows(list) == 5);
        assertEquals("已有5条回帖", text(replyList, R.id.replynum));
        assertEquals(3, replies().get(4).get("replyUid"));
    }

    /**
     * Fills the quick reply box and presses send; both screens use these view ids.
     */
    private void submit(Activity screen, String comment) {
        ((EditText) screen.findViewById(R.id.quickReply)).setText(comment);
        screen.findViewById(R.id.submit).performClick();
    }

    @Test
    public void repliesThenCommentsOnThePostAndAFailedCommentStaysInTheBox() {
        PostDetailActivity detail = Circles.startPost(PostDetailActivity.class, "25");
        waitFor(() -> detail.findViewById(R.id.firstCommentAuthor) != null && text(detail, R.id.firstCommentAuthor).equals("老鲍"));
        detail.findViewById(R.id.firstCommentIcon_reply).performClick();
        submit(detail, "同意");
        waitFor(() -> replies().size() == 4);
        // The reply icon on the first reply targets its author, user 3.
        assertEquals(3, replies().get(3).get("replyUid"));
        submit(detail, "再补一句");
        waitFor(() -> replies().size() == 5);
        // The comment sent after that carries replyUid 0, so the earlier target does not carry
        // over to it.
        assertEquals(0, replies().get(4).get("replyUid"));

        // With saveReply.do down, the text is left in the box and a failure toast is shown.
        server.down("saveReply.do");
        submit(detail, "发不出去");
        TestSupport.settle();
        assertEquals("发不出去", text(detail, R.id.quickReply));
        assertEquals("评论发送失败", ShadowToast.getTextOfLatestToast());
    }

    /** Adds 24 replies by 老鲍 to post 25, after its three. */
    private void addReplies() {
        // Inserts replies numbered 1 to 24, bringing post 25 to 27 replies: a 20-row first page
        // and a 7-row second page.
        for (int k = 1; k <= 24; k++) {
            server.insert("replies", "type", 2, "infoId", 25, "uid", 3, "content", "第" + k + "条", "replyUid", 0,
                    "toUid", 2, "isRead", 1, "createTime", "2016-03-02 10:00:00");
        }
    }

    @Test
    public void theReplyListLoadsAgainAfterAFailedPageRepliesThenCommentsAndKeepsAFailedComment() {
        addReplies();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyListActivity.class).putExtra("pid", "25");
        Activity replyList = Robolectric.buildActivity(ReplyListActivity.class, intent).setup().get();
        ListView list = (ListView) replyList.findViewById(R.id.replyList);
        waitFor(() -> Circles.rows(list) == 20);
        // Scrolling through the first page with replyList.do down makes the page request fail; the
        // loop scrolls 200 pixels at a time, idling between steps, until row 16 is visible.
        server.down("replyList.do");
        while (list.getLastVisiblePosition() < 16) {
            list.scrollListBy(200);
            TestSupport.idle(20);
        }
        TestSupport.settle();
        server.up("replyList.do");
        // With the server back, a small scroll up must fire the page request again and bring all
        // 27 rows.
        list.scrollListBy(-50);
        waitFor(() -> Circles.rows(list) == 27);

        list.getChildAt(0).findViewById(R.id.icon_reply).performClick();
        submit(replyList, "同意");
        // Table indices 27 and 28 are the two new replies after the 27 already present.
        waitFor(() -> replies().size() == 28);
        assertEquals(3, replies().get(27).get("replyUid"));
        submit(replyList, "再补一句");
        waitFor(() -> replies().size() == 29);
        assertEquals(0, replies().get(28).get("replyUid"));

        server.down("saveReply.do");
        submit(replyList, "发不出去");
        TestSupport.settle();
        assertEquals("发不出去", text(replyList, R.id.quickReply));
        assertEquals("评论发送失败", ShadowToast.getTextOfLatestToast());
    }
}
