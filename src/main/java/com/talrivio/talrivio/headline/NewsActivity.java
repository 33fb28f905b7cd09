/*
 * Shows one news item in a WebView whose page is loaded from a URL built from the intent's "id"
 * and the current user id, and lets the user comment on it, like it and share it. Links clicked
 * inside the page are caught by MyWebClient: a "replyFloor" link stores a reply target in rid and
 * targetId and opens the keyboard, and a "praiseNews" link sends a like request. The submit button
 * only shows while the soft keyboard is up. Pressing it posts the quick reply text through the
 * shared Volley queue, adding the stored reply target if there is one, and reloads the page on
 * success.
 */
package com.talrivio.talrivio.headline;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseFragmentActivity {

    /**
     * Log tag for the like request's error logging and the web client's URL trace.
     */
    private static final String TAG = NewsActivity.class.getName();
    private RelativeLayout activityRoot;
    private EditText quickReply;                        // 快捷回复

    private RequestQueue mRequestQueue;
    private WebView mWebView;
    /**
     * Id of the comment being replied to, taken from a "replyFloor" link and sent as "replyId".
     */
    private String rid;
    /**
     * Uid of the user being replied to; -1 means a top-level comment, and any other value makes
     * the comment request add "replyUid" and "replyId". A sent reply sets it back to -1.
     */
    private int targetId = -1;
    private TextView submit, title;

    /**
     * One share service per activity, set up by initShare and opened from the share menu item.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_webview_news);
        // Comments and likes go through this one queue, which is also handed to Utils.login when
        // the user is not signed in.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        initToolBar();
        initWebView();
        listenKeyBoard();
        // Order matters: initWebView assigns submit, activityRoot and quickReply, which
        // listenKeyBoard and setSubmit then use.
        setSubmit();
    }


    /**
     * 初始化 Tool bar
     */
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.title);
        // Titles longer than 8 characters are cut to 8 and get "..": "ABCDEFGHIJ" becomes
        // "ABCDEFGH..". The "title" extra must be present, because length() is called on it
        // directly.
        if (getIntent().getStringExtra("title").length() > 8) {
            title.setText(getIntent().getStringExtra("title").substring(0,8) + "..");
        }else {
            title.setText(getIntent().getStringExtra("title"));
        }
    }

    /**
     *  初始化Web view
     */
    private void initWebView() {
        submit = (TextView) findViewById(R.id.submit);
        activityRoot = (RelativeLayout) findViewById(R.id.activityRoot);
        quickReply = (EditText) findViewById(R.id.quickReply);
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        // MyWebClient takes every link click in the page, so in-page links act as commands rather
        // than navigation.
        mWebView.setWebViewClient(new MyWebClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        Log.e("url", String.format(Urls.news_detail, getIntent().getStringExtra("id"), App.getUid()));
        // The format gets the news id first and the user id second, so the page can be rendered
        // for this user.
        mWebView.loadUrl(String.format(Urls.news_detail, getIntent().getStringExtra("id"), App.getUid()));
    }
    /**
     *  监听软键盘的显示隐藏
     */
    private void listenKeyBoard() {
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The root view keeps the full window height while activityRoot shrinks when the
                // keyboard resizes the window. For example, 1920 minus 1200 gives 720, which is
                // more than 100, so the keyboard counts as shown and submit appears.
                int heightDiff = activityRoot.getRootView().getHeight() - activityRoot.getHeight();
                if (heightDiff > 100) {             //显示键盘
                    Log.e("KeyBoard", "显示软键盘");
                    submit.setVisibility(View.VISIBLE);
                } else {                            // 隐藏键盘
                    Log.e("KeyBoard", "关闭软键盘");
                    submit.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * 提交评论
     */
    private void setSubmit() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A uid of "0" is treated as not logged in, so the login flow starts and nothing
                // is sent.
                if (App.getUid().equals("0")) {
                    Utils.login(NewsActivity.this, mRequestQueue);
                    Toast.makeText(NewsActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                }else {
                    // Only a completely empty box is rejected; text made only of spaces is still
                    // posted.
                    if (quickReply.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "说点什么吧", Toast.LENGTH_SHORT).show();
                    }else {

                        // The text is copied before the box is cleared, because getParams runs
                        // later on the queue and reads this final copy.
                        final String comment = quickReply.getText().toString();

                        quickReply.getText().clear();
                        Toast.makeText(getApplicationContext(), "评论发送中...", Toast.LENGTH_SHORT).show();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.saveReply,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.e("reply", response);
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            // A false "success" gives the text back to the box
                                            // with the server's message; unparsable JSON is only
                                            // printed.
                                            if (object.getBoolean("success")) {
                                                Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                                // Reloading fetches the page again so the new
                                                // comment shows up in it.
                                                mWebView.reload();
                                                // The reply is sent, so the next comment is a
                                                // top-level one again.
                                                targetId = -1;
                                                quickReply.setHint("说点什么吧");
                                            } else {
                                                quickReply.setText(comment);
                                                Toast.makeText(getApplicationContext(), object.optString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The cleared text goes back to the box, so it can be sent
                                // again.
                                Log.e("TAG", error.getMessage(), error);
                                quickReply.setText(comment);
                                Toast.makeText(getApplicationContext(), "评论失败", Toast.LENGTH_SHORT).show();
                            }
                        }) {
                            // Volley calls this when it builds the POST body. Type "1" and the
                            // intent's "id" identify the news item.
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("uid", App.getUid());
                                params.put("type", "1");
                                params.put("infoId", getIntent().getStringExtra("id"));
                                params.put("content", comment);
                                // The reply fields are added only once a "replyFloor" link has set
                                // targetId.
                                if (! (targetId == -1)) {
                                    params.put("replyUid", targetId + "");
                                    params.put("replyId", rid);
                                }
                                return params;
                            }
                        };
                        mRequestQueue.add(stringRequest);
                    }
                }
            }
        });
    }

    /**
     * Sends a like for this news item, with "stat" set to "1". The server's answer is only logged
     * and the page is not reloaded.
     */
    private void likeClick() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.like,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("praise", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("type", "1");
                params.put("infoId", getIntent().getStringExtra("id"));
                params.put("stat", "1");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        // The share menu is inflated here; the return value is left to the base class.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                // initShare sets the content and handlers on mController first, so the panel
                // opens with this item's platforms, title and link.
                initShare();
                mController.openShare(NewsActivity.this, false);
                break;
            default:
                break;
        }
        // Every item, including unknown ones, is reported as handled, so the base class never sees
        // a selection.
        return true;
    }

    private void initShare() {
        final String pic = getIntent().getStringExtra("pic");
        final String content = getIntent().getStringExtra("content");
        // The share text is the first 30 characters plus "..": 40 characters become 32. The
        // "content" extra must not be null.
        final String absContent = content.length() > 30 ? content.substring(0,30) + ".." : content;
        final String shareTitle = getIntent().getStringExtra("title");
        // Every platform shares the same link, built from the news id.
        final String shareUrl = String.format(Urls.shareWeiXinNews, getIntent().getStringExtra("id"));

        String appID = "YOUR_WECHAT_APP_ID";
        String appSecret = "YOUR_WECHAT_APP_SECRET";

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(this, appID, appSecret);
        // Content and image are set on the shared controller each time a platform is added, so the
        // last values set are the ones used.
        mController.setShareContent(absContent);
        wxHandler.setTitle(shareTitle);
        wxHandler.setTargetUrl(shareUrl);
        // The image falls back to the bundled default when "pic" is null, empty or the literal
        // text "null", which is otherwise used as the image address.
        mController.setShareImage(pic != null && !pic.equals("null") && !pic.equals("") ? new UMImage(getApplicationContext(), pic) : new UMImage(getApplicationContext(), R.drawable.kdefaultimage60));
        wxHandler.addToSocialSDK();

        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this, appID,appSecret);
        mController.setShareContent(absContent);
        wxCircleHandler.setTitle(shareTitle);
        wxCircleHandler.setTargetUrl(shareUrl);
        mController.setShareImage(pic != null && !pic.equals("null") && !pic.equals("") ? new UMImage(getApplicationContext(), pic) : new UMImage(getApplicationContext(), R.drawable.kdefaultimage60));
        // Same handler type as above, but it posts to the circle feed instead of a chat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // QQ分享
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        mController.setShareContent(absContent);
        qqSsoHandler.setTitle(shareTitle);
        qqSsoHandler.setTargetUrl(shareUrl);
        mController.setShareImage(pic != null && !pic.equals("null") && !pic.equals("") ? new UMImage(getApplicationContext(), pic) : new UMImage(getApplicationContext(), R.drawable.kdefaultimage60));
        qqSsoHandler.addToSocialSDK();

        // QQ zone分享
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
        mController.setShareContent(absContent);
        qZoneSsoHandler.setTargetUrl(shareUrl);
        mController.setShareImage(pic != null && !pic.equals("null") && !pic.equals("") ? new UMImage(getApplicationContext(), pic) : new UMImage(getApplicationContext(), R.drawable.kdefaultimage60));
        qZoneSsoHandler.addToSocialSDK();

        // 添加新浪sso授权
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler(this, "YOUR_SINA_APP_KEY");
        mController.setShareContent(absContent);
        sinaSsoHandler.setTargetUrl(shareUrl);
        mController.setShareImage(pic != null && !pic.equals("null") && !pic.equals("") ? new UMImage(getApplicationContext(), pic) : new UMImage(getApplicationContext(), R.drawable.kdefaultimage60));
        sinaSsoHandler.addToSocialSDK();

        // These platforms are taken off the share panel, so only the handlers added above remain.
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA);
    }

    /**
     * Adds nothing to the default chrome client.
     */
    final class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {
            super();
        }
    }

    final class MyWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e(TAG, "shouldOverrideUrlLoading " + url);

            // Utils.getMethod picks the command out of the clicked URL. Both checks run, so a URL
            // matching neither does nothing.
            if (Utils.getMethod(url).equals("replyFloor")) {
                // For a URL ending in "rid=12&nick=Tom&uid=7", rid becomes "12", targetId becomes
                // 7 and the hint shows the unescaped nick "Tom". Everything after "uid=" must be a
                // number, or parseInt throws.
                rid = url.split("rid=")[1].split("&nick=")[0];
                targetId = Integer.parseInt(url.split("uid=")[1]);
                quickReply.setHint("回复：" + Utils.unescape(url.split("nick=")[1].split("&uid=")[0]));
                Utils.popSoftkeyboard(getApplicationContext(), quickReply, true);
            }

            if (Utils.getMethod(url).equals("praiseNews")) {
                likeClick();
            }

            // Returning true means the WebView never follows a clicked link itself, whatever the
            // URL.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //在页面开始加载的时候
            view.getSettings().setBlockNetworkImage(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //初始化完毕
            view.getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page tracking starts here and is ended by the matching calls in onPause under
        // the same page name.
        MobclickAgent.onPageStart("资讯详情");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("资讯详情");
        MobclickAgent.onPause(this);
    }

}
