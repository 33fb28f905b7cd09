/*
 * Tests the news detail screen, started with id, title, content and picture extras for news 1. The
 * screen loads the news page into a WebView and reacts to app links in it; the test pulls these
 * from the served HTML and hands them to the WebViewClient as a tap would. Comments go through the
 * quick-reply box and the submit button, and their effect is checked in the server's replies and
 * praises rows for news 1. Sharing is checked through the menu's dialog and the WeChat handler's
 * title and target URL.
 */
package com.talrivio.talrivio.headline;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.circle.Circles;
import com.talrivio.talrivio.server.AppServer;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private AppServer server;
    private NewsActivity activity;
    private WebView page;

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

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("id", "1")
                .putExtra("title", "城市地铁新线路今日开通").putExtra("content", "新线路全长二十公里，设站十五座，早晚高峰发车间隔三分钟。")
                .putExtra("pic", server.baseUrl() + "/img/news-1.png");
        activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        page = (WebView) activity.findViewById(R.id.webview);
    }

    /** The href of the first link of the loaded page that matches, as the WebView hands it on. */
    private String link(String regex) {
        // Fetches from the test server the page the WebView last loaded, requires a match, and
        // returns its first group with &amp; turned back to &.
        Matcher m = Pattern.compile(regex).matcher(TestSupport.get(shadowOf(page).getLastLoadedUrl()));
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    private List<Map<String, Object>> rows(String table) {
        // equals(1) compares with a boxed Integer, so only rows whose type and infoId are stored
        // as Integer 1 are kept.
        return server.rows(table).stream().filter(r -> r.get("type").equals(1) && r.get("infoId").equals(1))
                .collect(Collectors.toList());
    }

    private void comment(String text) {
        ((EditText) activity.findViewById(R.id.quickReply)).setText(text);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void loadsThePageCommentsRepliesToAFloorLikesAndShares() {
        open();
        // The 11-character title is cut to its first 8 characters followed by "..".
        assertEquals("城市地铁新线路今..", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The page URL carries the news id from the extra and the signed-in uid.
        assertEquals(server.baseUrl() + "/mobile/info-detail.html?infoId=1&uid=1", shadowOf(page).getLastLoadedUrl());

        comment("");
        // An empty box is refused at once with a toast, with no wait, unlike the whitespace case
        // in the next test.
        assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
        comment("早就盼着了");
        waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // Two replies already exist for news 1, so one successful comment makes 3, and the page is
        // reloaded once to show it.
        assertEquals(3, rows("replies").size());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // Picks the reply-to-floor link for uid 2. Following it turns the box into a reply to that
        // user, which the hint shows.
        String replyFloor = link("href=\"(http://talrivio/\\?method=replyFloor[^\"]*uid=2)\"");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, replyFloor);
        assertEquals("回复：阿丽", ((EditText) activity.findViewById(R.id.quickReply)).getHint().toString());
        comment("我也是");
        waitFor(() -> rows("replies").size() == 4);
        // A floor reply is stored with the replied user's uid; the following plain comment is
        // stored with replyUid 0.
        assertEquals(2, rows("replies").get(3).get("replyUid"));
        // once the reply is in, the box writes top-level comments again
        waitFor(() -> "说点什么吧".equals(((EditText) activity.findViewById(R.id.quickReply)).getHint().toString()));
        comment("通车了");
        waitFor(() -> rows("replies").size() == 5);
        assertEquals(0, rows("replies").get(4).get("replyUid"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link("href=\"(http://talrivio/\\?method=praiseNews)\""));
        // Following the praise link adds a praise row for news 1, making 3.
        waitFor(() -> rows("praises").size() == 3);

        // The share item opens a dialog titled Share with at least one target. The WeChat handler
        // gets the full title and a share URL that carries the news id but no uid.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share", shadowOf(share).getTitle().toString());
        assertTrue(share.getListView().getAdapter().getCount() > 0);
        UMSsoHandler wx = SocializeConfig.getSocializeConfig().getSsoHandler(SHARE_MEDIA.WEIXIN);
        assertEquals("城市地铁新线路今日开通", wx.getTitle());
        assertEquals(server.baseUrl() + "/weixin/info-detail.html?infoId=1", wx.getTargetUrl());
    }

    @Test
    public void aCommentThatFailsIsGivenBack() {
        open();
        EditText box = (EditText) activity.findViewById(R.id.quickReply);
        // A whitespace-only comment is refused after a wait and is left in the box.
        comment("   ");
        waitFor(() -> "评论不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("   ", box.getText().toString());

        // With the save endpoint down, the comment fails, stays in the box for another try, and no
        // reply row is added.
        server.down("saveReply.do");
        comment("早就盼着了");
        waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("早就盼着了", box.getText().toString());
        assertEquals(2, rows("replies").size());
    }

    @Test
    public void signedOutCommentAsksToSignInAndIsSentOnceSignedIn() {
        TestSupport.signOut();
        open();
        // Signed out, submitting asks for sign-in and shows the sign-in tip instead of sending.
        comment("路过");
        assertTrue(Circles.signInAsked());
        assertEquals(activity.getString(R.string.loginTip), ShadowToast.getTextOfLatestToast());
        TestSupport.answerSignIn("alice");
        waitFor(() -> "2".equals(com.talrivio.talrivio.common.base.App.getUid()));
        // Signing in as alice (uid 2) does not by itself add the reply; the next submit does,
        // stored under uid 2.
        assertEquals(2, rows("replies").size());
        comment("路过");
        waitFor(() -> rows("replies").size() == 3);
        assertEquals(2, rows("replies").get(2).get("uid"));
    }
}
