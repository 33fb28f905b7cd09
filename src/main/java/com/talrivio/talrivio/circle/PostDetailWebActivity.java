/*
 * Shows one circle post with its replies and likers, and lets the user like, reply, favourite,
 * report, share and delete it. onCreate fills the views and fires several POST requests through
 * the shared Volley queue. Each response handler writes straight into header views, menu items and
 * fields. Pictures are rendered in a header WebView from an HTML template read from assets, and
 * taps on them go to a pager. Replies page forward with the cursor lastId, guarded by loadAll and
 * loadingData. The string uid is "0" whenever no user is logged in, and several actions check for
 * that value before sending anything.
 */
package com.talrivio.talrivio.circle;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.talrivio.talrivio.ImagePagerActivity;
import com.talrivio.talrivio.LikeListAvtivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.Adapter.ReplyAdapter;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.enter.SimpleTextWatcher;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.ReporterAvtivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailWebActivity extends BaseFragmentActivity {
    /**
     * Number of replies asked for per page. A page with fewer rows than this is taken to mean no
     * more replies remain.
     */
    private static final int pageSize = 20;
    /**
     * Number of liker avatar slots in the header. The same value is the page size of the liker
     * request and the threshold above which icon_more is shown.
     */
    private static final int likeAvatarNum = 6;
    /**
     * Holds -1 while a reply targets the post itself. Tapping a reply sets it to that reply's user
     * id, and the submit handler then sends replyUid and replyId until that reply is posted.
     */
    private int targetId = -1;
    private RequestQueue mRequestQueue;
    private TextView postTime;
    private WebView picWebview;
    private TextView postTitle;
    private String shareUrl;
    private TextView bottomReplyNum;
    private EditText quickReply;
    private TextView submit;
    private ReplyAdapter replyAdapter;
    private ListView commentList;
    private RelativeLayout activityRoot;
    /**
     * Set true by the post detail when hasPraise is 1, or by a like tap. Nothing in this class
     * sets it back to false, so the like button sends a like at most once per screen.
     */
    private boolean liked = false;
    private ImageView likeAvatar1, likeAvatar2, likeAvatar3, likeAvatar4, likeAvatar5, likeAvatar6;
    private TextView readNum, replyNum;
    private String pid;
    private TextView icon_like;
    private TextView likeNum;
    private TextView icon_more;
    /**
     * Set when a reply page comes back shorter than requested. While it is true the scroll
     * listener stops asking for more, and a pull-to-refresh clears it.
     */
    private boolean loadAll = false;
    /**
     * Stays true from the moment a reply request is queued until its answer or error arrives.
     * This stops onScroll from firing duplicate page requests.
     */
    private boolean loadingData = false;
    private TextView author;
    private TextView content;
    private int scrollLast;
    private RelativeLayout noContent;
    private ImageView avatar;
    /**
     * Like count kept on the client. It is seeded from praiseNum, changed by likeClick before the
     * server answers, and used to pick which avatar slot gets the user's picture.
     */
    private int likeNumValue;
    private SwipeRefreshLayout swipeRefreshLayout;
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    /**
     * Mirrors whether the server says the post is favourited. It decides whether the collection
     * menu item sends stat "1" (add) or "0" (remove).
     */
    private Boolean flag_favorite = false;
    private String shareTitle = "";
    /**
     * rid of the last reply loaded, used as fromId for the next page. "0" asks for the first page.
     */
    private String lastId = "0";
    private MenuItem collection;
    private MenuItem more;
    private MenuItem deleteButton;
    /**
     * Stays "0" unless App reports a logged-in uid. Every protected action reads it again from App,
     * so a sign-in made on this screen counts, and compares against "0".
     */
    private String uid = "0";
    private String replyId = "";
    private int commentNum;
    /**
     * URL of the post's first picture, used as the share thumbnail. It stays null when the post
     * has no pictures.
     */
    private String imagesUrl = null;
    /**
     * Raw picture URLs in post order. CustomWebViewClient holds this same list object and matches
     * clicked links against it to find the pager position.
     */
    private ArrayList<String> picUris = new ArrayList<>();
    private String avatarUrl;
    private String author_text = "";
    private String postTime_text = "";
    private String content_text = "";
    /**
     * Post summary used as share text and report text. It falls back to ".." when the server sends
     * an empty value or the string "null".
     */
    private String absContent;
    /**
     * HTML template from the "postweb" asset. Its ${webview_content} marker is replaced with the
     * post's picture markup.
     */
    private String postTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_postdetailweb);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The post id arrives in the launching intent and goes into every request this screen
        // makes.
        pid = getIntent().getStringExtra("pid");
        shareUrl = String.format(Urls.shareWeiXinPost, pid);
        // The field keeps its "0" default unless App has a non-null uid other than "0".
        if (App.getUid() != null && !App.getUid().equals("0")) {
            uid = App.getUid();
        }
        // initView must run first: it creates the request queue and finds every view that the
        // response handlers below write into. The post itself is requested in
        // onCreateOptionsMenu, once the menu items that its answer changes exist.
        initView();
        // "0" as fromId loads the first page of replies.
        getComment("0", pageSize);
        setLikeClick();
        getLikeAvatars(0, likeAvatarNum);
        listenKeyBoard();
        setSubmit();
        setLoadMore();
        setRefresh();
    }

    private void initView() {
        // All requests in this class go through this one queue held by SingleRequestQueue.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        commentList = (ListView) findViewById(R.id.commentList);
        // setHeadView adds the post header to commentList before any adapter is set, because
        // getComment sets the adapter only after its response arrives.
        setHeadView();
        activityRoot = (RelativeLayout) findViewById(R.id.activityRoot);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("主题帖");
        submit = (TextView) findViewById(R.id.submit);
        bottomReplyNum = (TextView) findViewById(R.id.replynum);
        quickReply = (EditText) findViewById(R.id.quickReply);
        // The "N replies" label is hidden while the quick-reply box holds text, so it does not sit
        // beside the typed reply.
        quickReply.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    bottomReplyNum.setVisibility(View.GONE);
                } else {
                    bottomReplyNum.setVisibility(View.VISIBLE);
                }
            }
        });

        // The template is read once here and then filled with picture markup in getPostDetail.
        try {
            InputStream inputStream = getAssets().open("postweb");
            postTemplate = readTextFile(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange);
        noContent = (RelativeLayout) findViewById(R.id.nocontent);
    }

    private void setHeadView() {
        final Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        // The header is inflated without a parent and added as a list header, so it scrolls
        // together with the replies and takes list position 0.
        LinearLayout headView = (LinearLayout) View.inflate(getApplicationContext(), R.layout.dt_activity_postdetailweb_head, null);
        avatar = (ImageView) headView.findViewById(R.id.avatar);
        author = (TextView) headView.findViewById(R.id.author);
        postTime = (TextView) headView.findViewById(R.id.postTime);
        postTitle = (TextView) headView.findViewById(R.id.postTitle);
        content = (TextView) headView.findViewById(R.id.content);
        picWebview = (WebView) headView.findViewById(R.id.picWebview);
        icon_like = (TextView) headView.findViewById(R.id.icon_like);
        // The like glyph is drawn from an icon font. Switching between icon_like_pressed and the
        // normal string changes the icon shown.
        icon_like.setTypeface(iconfont);
        likeNum = (TextView) headView.findViewById(R.id.likenum);
        icon_more = (TextView) headView.findViewById(R.id.icon_more);
        likeAvatar1 = (ImageView) headView.findViewById(R.id.likeAvatar1);
        likeAvatar2 = (ImageView) headView.findViewById(R.id.likeAvatar2);
        likeAvatar3 = (ImageView) headView.findViewById(R.id.likeAvatar3);
        likeAvatar4 = (ImageView) headView.findViewById(R.id.likeAvatar4);
        likeAvatar5 = (ImageView) headView.findViewById(R.id.likeAvatar5);
        likeAvatar6 = (ImageView) headView.findViewById(R.id.likeAvatar6);
        RelativeLayout likeArea = (RelativeLayout) headView.findViewById(R.id.likeArea);
        readNum = (TextView) headView.findViewById(R.id.readNum);
        replyNum = (TextView) headView.findViewById(R.id.replyNum);

        commentList.addHeaderView(headView);
        // Tapping the like area opens the full liker list for this post, with type "2" identifying
        // a post.
        likeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LikeListAvtivity.class);
                intent.putExtra("type", "2");
                intent.putExtra("pid", pid);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends uid and pid and fills the header from the "value" object. The server uses uid to
     * report hasCollect and hasPraise for the current user.
     */
    private void getPostDetail() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.postDetail, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success", false)) {
                        JSONObject value = jsonResponse.getJSONObject("value");
                        avatarUrl = value.optString("avatar");
                        author_text = value.optString("nick");
                        postTime_text = value.optString("showTime");
                        shareTitle = value.optString("title");
                        content_text = value.optString("content");
                        readNum.setText("阅读 " + value.optString("visitNum"));
                        replyNum.setText("回帖 " + value.optString("commentNum"));
                        // The delete menu item is shown only when the post's author uid equals
                        // getUid().
                        if (value.optString("uid").equals(getUid())) {
                            deleteButton.setVisible(true);
                        }
                        // App.avatarStyle is appended to the avatar URL, and CircleTransform crops
                        // the image to a circle.
                        Picasso.with(getApplicationContext()).load(avatarUrl + App.avatarStyle).transform(new CircleTransform()).into(avatar);
                        author.setText(author_text);
                        postTime.setText(postTime_text);
                        postTitle.setText(shareTitle);
                        content.setText(content_text);
                        likeNum.setText(value.optString("praiseNum"));
                        // The text and the int come from the same praiseNum field. From here on,
                        // likeClick keeps likeNumValue in step with the label.
                        likeNumValue = value.optInt("praiseNum");
                        bottomReplyNum.setText("已有" + value.optString("commentNum") + "条回帖");
                        commentNum = value.optInt("commentNum");
                        // The server may send the literal text "null". Both that and an empty
                        // string map to "..".
                        if (value.optString("absContent").equals("null") || value.optString("absContent").equals("")) {
                            absContent = "..";
                        } else {
                            absContent = value.optString("absContent");
                        }
                        // hasCollect is compared as the string "1". Any other value shows the
                        // empty icon and clears flag_favorite.
                        if (value.optString("hasCollect").equals("1")) {
                            // On API 21 and later the theme-aware getDrawable overload is used.
                            // Older releases only have the one-argument form.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collected));
                            } else {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collected, getTheme()));
                            }
                            flag_favorite = true;
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collection));
                            } else {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collection, getTheme()));
                            }
                            flag_favorite = false;
                        }
                        // hasPraise is read as an int here. Only the value 1 marks the button as
                        // liked; otherwise it keeps its layout default.
                        if (value.optInt("hasPraise") == 1) {
                            liked = true;
                            icon_like.setText(R.string.icon_like_pressed);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                icon_like.setTextColor(getResources().getColor(R.color.orange));
                            } else {
                                icon_like.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                            }
                        }

                        // Each picture becomes a paragraph holding an image wrapped in a link to
                        // the same URL, so tapping a picture triggers a navigation that
                        // CustomWebViewClient can catch.
                        Utils.initWebView(picWebview);
                        String picContent = "";
                        JSONArray picList = value.optJSONArray("picList");
                        for (int i = 0; picList != null && i < picList.length(); i++) {
                            picUris.add(picList.optString(i));
                            // The URL is HTML-escaped for the attribute while picUris keeps it
                            // raw. For example, "a.jpg?x=1&y=2" is written as "x=1&amp;y=2", the
                            // WebView decodes it back, and the clicked URL matches the raw entry.
                            String picUrl = TextUtils.htmlEncode(picList.optString(i));
                            picContent += "<p>" + "<a href=\""
                                    + picUrl
                                    + "\" target=\"_blank\" class=\"bubble-markdown-image-link\" rel=\"nofollow\"><img src=\""
                                    + picUrl
                                    + "\" alt=\"图片\" class=\" bubble-markdown-image\"></a></p>";
                        }
                        String replaceContent = postTemplate.replace("${webview_content}", picContent);
                        // Only the first picture is kept for sharing. With an empty or missing list
                        // imagesUrl stays null and initShare uses the bundled default image.
                        if (picList != null && picList.length() > 0) {
                            imagesUrl = picList.optString(0);
                        }
                        // The HTML is loaded from a string with no base URL, so the picture URLs
                        // must be absolute.
                        picWebview.loadDataWithBaseURL(null, replaceContent, "text/html", "UTF-8", null);

                        picWebview.setWebViewClient(new CustomWebViewClient());
                        // initShare must run after shareTitle, absContent and imagesUrl are set
                        // above, because it copies them into every share handler.
                        initShare();
                    } else {
                        // A response without success shows the empty view and hides the favourite
                        // and more menu items.
                        noContent.setVisibility(View.VISIBLE);
                        collection.setVisible(false);
                        more.setVisible(false);
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("pid", pid);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Sends type "2", the post id, a fromId cursor and a page size. On success the page either
     * starts a new adapter or is appended to the existing one.
     */
    private void getComment(final String fromId, final int pagesize) {
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.replyList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Any response stops the pull-to-refresh spinner, whether or not it reports
                    // success; so does an error, below.
                    swipeRefreshLayout.setRefreshing(false);
                    loadingData = false;
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {
                        JSONArray value = jsonResponse.optJSONArray("value");
                        // Example: 20 rows requested and 13 returned sets loadAll, so scrolling to
                        // the end triggers no further request.
                        if (value.length() < pagesize) {
                            loadAll = true;
                        }
                        // The adapter is null on the first load and after a refresh. A new adapter
                        // replaces whatever the list showed before.
                        if (replyAdapter == null) {
                            replyAdapter = new ReplyAdapter(getApplicationContext(), value);
                            commentList.setAdapter(replyAdapter);
                            replyAdapter.setOnCommentClickLisnter(new ReplyAdapter.OnCommentClickLisnter() {
                                @Override
                                public void onCommentClick(int uid, String name, String rid) {
                                    // Tapping a reply turns the next submission into a reply to
                                    // that person. It sets the hint, opens the keyboard and stores
                                    // the target user id and reply id.
                                    quickReply.setHint("回复：" + name);
                                    Utils.popSoftkeyboard(getApplicationContext(), quickReply, true);
                                    targetId = uid;
                                    replyId = rid;
                                }
                            });
                        } else {
                            replyAdapter.addData(value);
                            // Position count + 1 lies past the last reply once the header row is
                            // counted, so the list jumps to the bottom to show the new rows.
                            commentList.setSelection(replyAdapter.getCount() + 1);
                        }
                        // An empty page leaves lastId unchanged, so the next request uses the same
                        // cursor.
                        if (value.length() >= 1) {
                            lastId = value.optJSONObject(value.length() - 1).optString("rid");
                        }
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                loadingData = false;
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "2");
                params.put("infoId", pid);
                params.put("fromId", "" + fromId);
                params.put("pageSize", "" + pagesize);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Asks for up to six likers of this post and loads their avatars into the six header slots in
     * order.
     */
    private void getLikeAvatars(final int fromId, final int pagesize) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.likeList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {
                        JSONArray value = jsonResponse.getJSONArray("value");
                        // A full page of six means there may be more likers, so the "more" icon is
                        // shown. Fewer hides it.
                        if (value.length() < likeAvatarNum) {
                            icon_more.setVisibility(View.GONE);
                        } else {
                            icon_more.setVisibility(View.VISIBLE);
                        }
                        // Each slot reads its entry by index. getJSONObject throws JSONException
                        // for a missing index, which stops filling at that slot; the exception is
                        // logged by the catch below.
                        Picasso.with(getApplicationContext()).load(value.getJSONObject(0).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar1);
                        Picasso.with(getApplicationContext()).load(value.getJSONObject(1).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar2);
                        Picasso.with(getApplicationContext()).load(value.getJSONObject(2).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar3);
                        Picasso.with(getApplicationContext()).load(value.getJSONObject(3).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar4);
                        Picasso.with(getApplicationContext()).load(value.getJSONObject(4).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar5);
                        Picasso.with(getApplicationContext()).load(value.getJSONObject(5).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar6);
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "2");
                params.put("infoId", pid);
                params.put("fromId", "" + fromId);
                params.put("pageSize", "" + pagesize);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * A guest (getUid() is "0") only gets a toast. A logged-in user's first tap switches the icon
     * to the pressed state and sends a like, and later taps do nothing because liked stays true.
     */
    private void setLikeClick() {
        icon_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uid = App.getUid();
                if (getUid().equals("0")) {
                    Toast.makeText(PostDetailWebActivity.this, "您未登录,无法进行此操作!", Toast.LENGTH_SHORT).show();
                } else {
                    if (!liked) {
                        liked = true;
                        icon_like.setText(R.string.icon_like_pressed);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            icon_like.setTextColor(getResources().getColor(R.color.orange));
                        } else {
                            icon_like.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                        }
                        likeClick(liked);
                    }
                }
            }
        });
    }

    /**
     * Updates the count and avatars on the client first, then tells the server. like true sends
     * stat "1", false sends "0".
     */
    private void likeClick(final boolean like) {
        if (like) {
            likeNumValue++;
            // Example: with 3 likes the user becomes the 4th and their avatar goes into slot 4.
            // With 6 likes the count becomes 7, no slot changes, and the "more" icon is shown.
            if (likeNumValue > likeAvatarNum) {
                icon_more.setVisibility(View.VISIBLE);
            } else {
                icon_more.setVisibility(View.GONE);
                switch (likeNumValue) {
                    case 1:
                        Picasso.with(getApplicationContext()).load(App.getAvatar() + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar1);
                        break;
                    case 2:
                        Picasso.with(getApplicationContext()).load(App.getAvatar() + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar2);
                        break;
                    case 3:
                        Picasso.with(getApplicationContext()).load(App.getAvatar() + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar3);
                        break;
                    case 4:
                        Picasso.with(getApplicationContext()).load(App.getAvatar() + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar4);
                        break;
                    case 5:
                        Picasso.with(getApplicationContext()).load(App.getAvatar() + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar5);
                        break;
                    case 6:
                        Picasso.with(getApplicationContext()).load(App.getAvatar() + App.avatarStyle).transform(new CircleTransform()).into(likeAvatar6);
                        break;
                }
            }
        } else {
            likeNumValue--;
        }
        likeNum.setText(likeNumValue + "");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.like, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("success")) {
                        // After a successful unlike the avatar row is fetched again, because the
                        // client cannot tell which slot held the user's picture. A successful like
                        // needs no refetch, since the slot was already filled.
                        if (!like) {
                            getLikeAvatars(0, likeAvatarNum);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("type", "2");
                params.put("infoId", pid);
                params.put("stat", like ? "1" : "0");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * A global layout listener compares the window height with the activity root height. The
     * submit button is shown only while the soft keyboard appears to be open.
     */
    private void listenKeyBoard() {
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                //比较Activity根布局与当前布局的大小
                int heightDiff = activityRoot.getRootView().getHeight() - activityRoot.getHeight();
                // A difference above 100 px is treated as the keyboard being open. Example: root
                // view 1920 and activity 1100 gives 820, so submit shows; a difference of 0 or a
                // status-bar-sized value hides it.
                if (heightDiff > 100) {
                    Log.e("KeyBoard", "显示软键盘");
                    //大小超过100时，一般为显示虚拟键盘事件
                    submit.setVisibility(View.VISIBLE);
                } else {
                    //大小小于100时，为不显示虚拟键盘或虚拟键盘隐藏
                    //虚拟键盘隐藏
                    Log.e("KeyBoard", "关闭软键盘");
                    submit.setVisibility(View.GONE);

                }
            }
        });
    }


    /**
     * A guest is sent to login. Empty text gets a toast. Otherwise the text is posted as a reply,
     * and on success the next page after lastId is fetched so the new reply is appended.
     */
    private void setSubmit() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uid = App.getUid();
                if (uid.equals("0")) {
                    Utils.login(PostDetailWebActivity.this, mRequestQueue);
                    Toast.makeText(PostDetailWebActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                } else {
                    if (quickReply.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "说点什么吧", Toast.LENGTH_SHORT).show();
                    } else {
                        // The text goes into a final local before the box is cleared, because
                        // getParams runs later on the request thread.
                        final String comment = quickReply.getText().toString();
                        quickReply.getText().clear();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Hiding the keyboard also hides submit again, through the layout
                        // listener.
                        imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.saveReply, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("reply", response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                        targetId = -1;
                                        replyId = "";
                                        quickReply.setHint("说点什么吧");
                                        // Requesting from lastId appends only replies newer than
                                        // the last loaded one. This picks up the reply just posted
                                        // without reloading the list.
                                        getComment(lastId, pageSize);
                                        // The count comes from the post detail and is raised here
                                        // on the client. It is not read back from the server.
                                        commentNum++;
                                        bottomReplyNum.setText("已有" + commentNum + "条回帖");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The comment goes back into the box, ahead of anything typed
                                // since, so it can be sent again.
                                quickReply.getText().insert(0, comment);
                                Toast.makeText(getApplicationContext(), "评论发送失败", Toast.LENGTH_SHORT).show();
                                Log.e("TAG", error.getMessage(), error);
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("uid", uid);
                                params.put("type", "2");
                                params.put("infoId", pid);
                                params.put("content", comment);
                                // replyUid and replyId are sent only after a reply has been
                                // tapped. Otherwise the reply goes to the post itself.
                                if (targetId != -1) {
                                    params.put("replyUid", targetId + "");
                                    params.put("replyId", replyId);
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
     * stat "1" adds the favourite and "0" removes it. The icon and flag_favorite change only after
     * the server reports success, so a failed call leaves the old state shown.
     */
    private void addCollection(final String stat) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.addfavorite, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "response -> " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        if (stat.equals("1")) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collected));
                            } else {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collected, getTheme()));
                            }
                            flag_favorite = true;
                            Toast.makeText(PostDetailWebActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collection));
                            } else {
                                collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collection, getTheme()));
                            }
                            flag_favorite = false;
                            Toast.makeText(PostDetailWebActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                        }
                        Intent intent = new Intent();
                        // RESULT_OK tells the launching screen that the favourite state changed.
                        setResult(RESULT_OK, intent);
                    } else {
                        // On failure the server's message text is shown as it arrives.
                        Toast.makeText(PostDetailWebActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("type", "2");
                params.put("infoId", pid);
                params.put("stat", stat);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * When the server reports success, the screen returns RESULT_OK and closes; otherwise its
     * message is shown.
     */
    private void deleteMyPost() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.deletePost, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        Toast.makeText(PostDetailWebActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(PostDetailWebActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("pid", pid);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playdetail, menu);
        // The menu items are kept in fields because getPostDetail and addCollection change their
        // icon and visibility later, from response handlers; so the post is requested only now.
        collection = menu.findItem(R.id.collection);
        more = menu.findItem(R.id.action_more);
        deleteButton = menu.findItem(R.id.delete);
        getPostDetail();
        return super.onCreateOptionsMenu(menu);
    }

    private void setLoadMore() {
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // scrollLast is the adapter position of the last visible row, counting the header.
                // Example: first 10 plus 8 visible gives 17, and with 20 rows 17 + 5 >= 20
                // requests the next page.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // No request is made before the first page has created the adapter, after the last
                // page, or while a request is pending.
                if (replyAdapter != null && scrollLast + 5 >= replyAdapter.getCount() && !loadAll && !loadingData) {
                    getComment(lastId, pageSize);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        uid = App.getUid();
        switch (item.getItemId()) {
            case R.id.report:
                // Reporting needs a login. The report screen gets the author, title and summary,
                // with "..." appended, under type "2" (a post).
                if (uid.equals("0")) {
                    Toast.makeText(PostDetailWebActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(PostDetailWebActivity.this, mRequestQueue);
                } else {
                    Intent intent = new Intent(PostDetailWebActivity.this, ReporterAvtivity.class);
                    intent.putExtra("username", author_text);
                    intent.putExtra("avatarUrl", avatarUrl);
                    intent.putExtra("title", shareTitle);
                    intent.putExtra("absContent", absContent + "...");
                    intent.putExtra("type", "2");
                    intent.putExtra("infoId", pid);
                    startActivity(intent);
                }
                break;
            case R.id.share:
                // Opens the share panel set up in initShare. Before the post detail arrives, no
                // share handlers have been added yet.
                mController.openShare(PostDetailWebActivity.this, false);
                break;
            case R.id.collection:
                if (uid.equals("0")) {
                    Toast.makeText(PostDetailWebActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(PostDetailWebActivity.this, mRequestQueue);
                } else {
                    // The flag chooses the direction: not favourited sends "1", favourited sends
                    // "0".
                    if (!flag_favorite) {
                        addCollection("1");
                    } else {
                        addCollection("0");
                    }
                }
                break;
            case R.id.delete:
                // Deleting asks for confirmation first. Only the positive button calls
                // deleteMyPost.
                AlertDialog.Builder builder = new AlertDialog.Builder(PostDetailWebActivity.this);
                builder.setMessage("确定要删除帖子么？");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMyPost();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
        }
        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    /**
     * Each platform handler gets the same title, target URL, image and text, and is then added to
     * the shared controller. The controller's content and image are set again before each handler
     * with the same values.
     */
    private void initShare() {
        String appID = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(PostDetailWebActivity.this, appID, appSecret);
        mController.setShareContent(absContent);
        wxHandler.setTitle(shareTitle);
        wxHandler.setTargetUrl(shareUrl);
        UMImage img;
        // imagesUrl may be null, the literal "null" or empty. All three fall back to the bundled
        // default image.
        if (imagesUrl == null || imagesUrl.equals("null") || imagesUrl.equals("")) {
            img = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
        } else {
            img = new UMImage(getApplicationContext(), imagesUrl);
        }

        mController.setShareImage(img);
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(PostDetailWebActivity.this, appID, appSecret);
        mController.setShareContent(absContent);
        wxCircleHandler.setTitle(shareTitle);
        wxCircleHandler.setTargetUrl(shareUrl);
        UMImage img1;
        if (imagesUrl == null || imagesUrl.equals("null") || imagesUrl.equals("")) {
            img1 = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
        } else {
            img1 = new UMImage(getApplicationContext(), imagesUrl);
        }

        mController.setShareImage(img1);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        //QQ平台分享
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(PostDetailWebActivity.this,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        mController.setShareContent(absContent);
        qqSsoHandler.setTitle(shareTitle);
        qqSsoHandler.setTargetUrl(shareUrl);
        UMImage img2;
        if (imagesUrl == null || imagesUrl.equals("null") || imagesUrl.equals("")) {
            img2 = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
        } else {
            img2 = new UMImage(getApplicationContext(), imagesUrl);
        }
        mController.setShareImage(img2);
        qqSsoHandler.addToSocialSDK();

        //QQ空间
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(PostDetailWebActivity.this,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        mController.setShareContent(absContent);
        qZoneSsoHandler.setTargetUrl(shareUrl);
        UMImage img3;
        if (imagesUrl == null || imagesUrl.equals("null") || imagesUrl.equals("")) {
            img3 = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
        } else {
            img3 = new UMImage(getApplicationContext(), imagesUrl);
        }
        mController.setShareImage(img3);
        qZoneSsoHandler.addToSocialSDK();
        //新浪微博
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler(PostDetailWebActivity.this, "YOUR_SINA_APP_KEY");
        mController.setShareContent(absContent);
        sinaSsoHandler.setTargetUrl(shareUrl);
        UMImage img4;
        if (imagesUrl == null || imagesUrl.equals("null") || imagesUrl.equals("")) {
            img4 = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
        } else {
            img4 = new UMImage(getApplicationContext(), imagesUrl);
        }
        mController.setShareImage(img4);
        sinaSsoHandler.addToSocialSDK();
        // Removes the listed platforms from the share panel so that only the others appear.
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT,
                SHARE_MEDIA.SINA);
    }

    /**
     * 读取assets下的文本文件，返回String
     */
    private String readTextFile(InputStream inputStream) {
        // Copies the stream in 512-byte chunks into memory. toString decodes the bytes with the
        // platform default charset.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[512];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On IOException the stack trace is printed and whatever was read so far is returned.
        return outputStream.toString();
    }

    /**
     * Intercepts every navigation in the picture WebView. A click on a known picture URL opens the
     * image pager at that picture.
     */
    public class CustomWebViewClient extends WebViewClient {

        private final ArrayList<String> mUris;

        public CustomWebViewClient() {
            // This holds the activity's own list object, so pictures added to picUris are visible
            // here.
            mUris = picUris;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            for (int i = 0; i < mUris.size(); i++) {
                if ((mUris.get(i)).equals(url)) {
                    Intent intent = new Intent(PostDetailWebActivity.this, ImagePagerActivity.class);
                    intent.putExtra("mArrayUri", mUris);
                    // i is the picture's index in picUris, which is also its order in the HTML, so
                    // the pager opens on the tapped picture.
                    intent.putExtra("mPagerPosition", i);
                    startActivity(intent);
                }
            }
            // Returning true for every URL keeps the WebView from ever leaving the generated page,
            // even for links that match no picture.
            return true;
        }
    }

    private void setRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Dropping the adapter makes the next getComment build a fresh one from page one,
                // instead of appending to the old rows.
                replyAdapter = null;
                getComment("0", pageSize);
                getLikeAvatars(0, likeAvatarNum);
                // Cleared so that scrolling can page again after a refresh. lastId is reset by the
                // new first page's response.
                loadAll = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end for the analytics page name must be called in pairs. Here onResume
        // and onPause keep them matched.
        MobclickAgent.onPageStart("帖子详情页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must use the same page name as onPageStart in onResume so the two calls pair up.
        MobclickAgent.onPageEnd("帖子详情页");
        MobclickAgent.onPause(this);
    }
}
