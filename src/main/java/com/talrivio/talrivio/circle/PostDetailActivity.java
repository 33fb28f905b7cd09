/*
 * Shows one forum post and lets the user like it, reply to it, collect it, report it and share it.
 * onCreate reads the post id from the launching Intent, builds the head and footer views into
 * contentView, then sends Volley POST requests for the post body, the first two replies and the
 * first five likers; each response handler fills its views when it arrives. Fields such as
 * likenumValue, commentNum, targetId, liked and flag_favorite carry state between those responses
 * and the click handlers. initView must run before the listeners are attached, and sharing is set
 * up only after the detail response supplies its title and abstract.
 */
package com.talrivio.talrivio.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.talrivio.talrivio.LikeListAvtivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.enter.SimpleTextWatcher;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.ReporterAvtivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情
 */
public class PostDetailActivity extends BaseFragmentActivity{
    private static final String TAG = "PostDetailActivity";

    /**
     * Shared queue taken from SingleRequestQueue in initView; every request in this screen goes
     * through it, and the login helper receives it too.
     */
    private RequestQueue mRequestQueue;

    /**
     * The scrolling column. The head view is added first, picture views follow in the detail
     * callback, and footerView is appended last, so the screen order is head, pictures, footer.
     */
    private LinearLayout contentView;
    /**
     * Inflated in setFooterView, but attached to contentView only after getPostDetail succeeds, so
     * the like and reply previews stay hidden until then.
     */
    private LinearLayout footerView;
    /**
     * Measured against its root view in listenKeyBoard to tell whether the soft keyboard is open.
     */
    private RelativeLayout activityRoot;

    /**
     * Post id from the Intent extra "pid". It is sent as pid or infoId in every request and passed
     * on to the reply list, like list and report screens.
     */
    private String pid;

    /**
     * Seeded from the detail response and raised by one locally after each successful reply, so
     * the count text updates without a refetch. It is also passed to ReplyListActivity.
     */
    private int commentNum;
    /**
     * Like count parsed as an int so it can be incremented. likeClick uses its new value to choose
     * which avatar slot shows the current user.
     */
    private int likenumValue;
    /**
     * -1 means a plain reply and adds no replyUid. The reply icons set it to uid1 or uid2, and a
     * reply that is posted sets it back to -1.
     */
    private int targetId = -1;
    /**
     * Guards the like click so it acts once. It becomes true from the server's hasPraise or on
     * click, and nothing here sets it back to false, so this screen has no unlike path.
     */
    private boolean liked = false;
    private TextView likenum;
    private TextView icon_like;
    private TextView allComment;


    private ScrollView mScrollView;
    private TextView title;
    private TextView submit;
    private EditText quickReply;
    /**
     * Shows the reply count under the input. The text watcher hides it while the input has text.
     */
    private TextView replynum;

    // head view
    private ImageView avatar;
    /**
     * Author avatar URL without the style suffix, forwarded unchanged to the report screen.
     */
    private String avatarUrl;
    private TextView author;
    private TextView postTime;
    private TextView postTitle;
    private TextView content;

    // bottom view
    private ImageView likeAvatar1;
    private ImageView likeAvatar2;
    private ImageView likeAvatar3;
    private ImageView likeAvatar4;
    private ImageView likeAvatar5;
    private ImageView firstCommentAvatar;
    private ImageView secondCommentAvatar;

    /**
     * Shown when there are more likers than the five avatar slots can hold.
     */
    private TextView icon_more;
    private TextView firstCommentAuthor;
    private TextView secondCommentAuthor;
    private TextView firstCommentPostTime;
    private TextView secondCommentPostTime;
    private TextView firstCommentFloor;
    private TextView secondCommentFloor;
    private TextView firstCommentReplyTarget; //回复对象
    private TextView secondCommentReplyTarget; //回复对象
    private TextView firstCommentContent;
    private TextView secondCommentContent;
    private TextView firstCommentIcon_reply;
    private TextView secondCommentIcon_reply;

    private RelativeLayout firstComment,secondComment,likeArea;
    /**
     * uid of the first displayed reply, copied into targetId when its reply icon is tapped.
     */
    private int uid1;
    /**
     * uid of the second displayed reply, used the same way as uid1.
     */
    private int uid2;

    /**
     * Reply-target rows that getComment makes visible only when a reply carries a replyName other
     * than the string "null".
     */
    private RelativeLayout replytosomeone,replytosomeone2;

    /**
     * Assigned in onCreateOptionsMenu. The detail and collect callbacks swap its icon to match
     * flag_favorite.
     */
    private MenuItem collection;
    /**
     * Post abstract from the detail response. It is the share text, and with "..." appended it is
     * the excerpt sent to the report screen.
     */
    private String absContent;



    /**
     * The order matters: initView finds and inflates the views that setLikeClick, listenKeyBoard
     * and setSubmit attach listeners to, so it must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_postdetail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);

        //返回的点击事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        pid = getIntent().getStringExtra("pid");
        // The share link is built by formatting pid into the Urls.shareWeiXinPost template. It is
        // computed here so it is ready when initShare runs later inside the detail callback.
        shareUrl= String.format(Urls.shareWeiXinPost,pid);//分享url
        initView();
        setLikeClick();
        // fromId 0 with page size 2 fetches exactly the replies that fill the two preview slots in
        // the footer.
        getComment(0, 2);
        // Page size 5 matches the five like-avatar slots. A longer list is signalled by icon_more
        // rather than shown.
        getLikeAvatars(0,5);
        listenKeyBoard();
        setSubmit();
    }

    /**
     * setHeadView runs before setFooterView so the head becomes contentView's first child. The
     * footer is only inflated here and is attached later.
     */
    private void initView(){
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());

        contentView = (LinearLayout) findViewById(R.id.contentView);
        setHeadView();
        setFooterView();
        activityRoot = (RelativeLayout) findViewById(R.id.activityRoot);

        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        title = (TextView) findViewById(R.id.title);
        title.setText("主题帖");
        submit = (TextView) findViewById(R.id.submit);
        replynum = (TextView) findViewById(R.id.replynum);
        quickReply = (EditText) findViewById(R.id.quickReply);
        // Hides the reply-count text while anything is typed and shows it again once the input is
        // empty.
        quickReply.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()>0){
                    replynum.setVisibility(View.GONE);
                }else{
                    replynum.setVisibility(View.VISIBLE);
                }
            }
        });

        // The like and reply icons are glyphs drawn from a bundled asset font. Those fields exist
        // only after setFooterView has run above.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        icon_like.setTypeface(iconfont);
        firstCommentIcon_reply.setTypeface(iconfont);
        secondCommentIcon_reply.setTypeface(iconfont);
    }

    /**
     * 获取帖子详情
     */
    private void getPostDetail() {
        // Posts uid and pid. On success it fills the head, counters and collect and praise state,
        // adds one view per picture, appends the footer and configures sharing. A JSONException
        // stops processing at that point and keeps whatever was already set.
        StringRequest  stringRequest = new StringRequest(Request.Method.POST,
                Urls.postDetail,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.optBoolean("success")) {
                                JSONObject value = jsonResponse.getJSONObject("value");
                                avatarUrl=value.optString("avatar");
                                // Appends App.avatarStyle to the raw URL and crops the image to a
                                // circle. avatarUrl keeps the URL without the suffix.
                                Picasso.with(getApplicationContext()).load(value.optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(avatar);
                                author.setText(value.optString("nick"));
                                postTime.setText(value.optString("showTime"));
                                postTitle.setText(value.optString("title"));
                                shareTitle=value.optString("title");
                                content.setText(value.optString("content"));
                                // The count is shown as the server's text but also parsed
                                // separately, because likeClick needs an int to increment. optInt
                                // yields 0 when the field is missing or not numeric.
                                likenum.setText(value.optString("praiseNum"));
                                likenumValue = value.optInt("praiseNum");
                                replynum.setText("已有"+value.optString("commentNum")+"条回帖");
                                commentNum=value.optInt("commentNum");
                                absContent=value.optString("absContent");
                                Log.e(TAG,"absContent:"+absContent);

                                // 是否收藏
                                if (value.optInt("hasCollect") == 1){
                                    collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collected));
                                    flag_favorite = true;
                                } else{
                                    collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collection));
                                    flag_favorite = false;
                                }


                                // 是否赞
                                if (value.optInt("hasPraise") == 1) {
                                    liked = true;
                                    icon_like.setText(R.string.icon_like_pressed);
                                    icon_like.setTextColor(getResources().getColor(R.color.orange));
                                }
                                // Each picList entry becomes a new full-width ImageView with 40/20
                                // px margins, appended in list order after the head. It loads with
                                // the large-image style suffix and shows a placeholder until
                                // loaded.
                                for (int i = 0;i<value.getJSONArray("picList").length();i++) {
                                    ImageView imageView = new ImageView(getApplicationContext());
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                    lp.setMargins(40, 20, 40, 20);
                                    imageView.setLayoutParams(lp);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                    contentView.addView(imageView);
                                    Picasso.with(getApplicationContext()).load(value.getJSONArray("picList").optString(i) + App.largeImgStyle).placeholder(R.drawable.kdefaultimage351).into(imageView);
                                }
                                // The footer goes after all the pictures, so it ends at the
                                // bottom. This runs once per successful detail response.
                                contentView.addView(footerView);
                                // Sharing is set up here because it needs shareTitle and
                                // absContent from this response. imageUrl is still null if the
                                // reply response has not arrived yet, in which case the bundled
                                // default image is used.
                                initShare();
                            }
                        } catch (JSONException ignored) {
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
                Map<String, String> params = new HashMap<String, String>();
                // Sending the viewer's uid lets the server report hasCollect and hasPraise for
                // that user.
                params.put("uid", App.getUid());
                params.put("pid", pid);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Sends fromId and pageSize as strings; onCreate and the reply submit both call it with (0,
     * 2). With one reply only the first slot is shown. With two or more, both slots and the
     * all-comments link become visible.
     */
    private void getComment(final int fromId, final int pagesize) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Urls.replyList,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.optBoolean("success")) {
                                JSONArray value = jsonResponse.getJSONArray("value");
                                if(value.length()>=1) {
                                    firstComment.setVisibility(View.VISIBLE);
                                    Picasso.with(getApplicationContext()).load(value.getJSONObject(0).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(firstCommentAvatar);
                                    // The first reply's styled avatar URL is kept for initShare to
                                    // use as the share image, if that runs after this response.
                                    imageUrl=value.getJSONObject(0).optString("avatar") + App.avatarStyle;
                                    firstCommentAuthor.setText(value.getJSONObject(0).optString("nick"));
                                    firstCommentPostTime.setText(value.getJSONObject(0).optString("showTime"));
                                    // getInt throws when floor is missing, which ends filling at
                                    // this field; the catch below swallows it.
                                    firstCommentFloor.setText("第" + value.getJSONObject(0).getInt("floor") + "层");
                                    uid1=value.getJSONObject(0).getInt("uid");
                                    // For a JSON null, org.json optString returns the literal text
                                    // "null", so that string marks a reply with no reply target.
                                    if (!value.getJSONObject(0).optString("replyName").equals("null")) {
                                        firstCommentReplyTarget.setText(value.getJSONObject(0).optString("replyName"));
                                        replytosomeone.setVisibility(View.VISIBLE);
                                    }
                                    firstCommentContent.setText(value.getJSONObject(0).optString("content"));

                                    if (value.length()>=2){
                                        secondComment.setVisibility(View.VISIBLE);
                                        Picasso.with(getApplicationContext()).load(value.getJSONObject(1).optString("avatar") + App.avatarStyle).transform(new CircleTransform()).into(secondCommentAvatar);
                                        secondCommentAuthor.setText(value.getJSONObject(1).optString("nick"));
                                        secondCommentPostTime.setText(value.getJSONObject(1).optString("showTime"));
                                        secondCommentFloor.setText("第"+value.getJSONObject(1).getInt("floor")+"层");
                                        if (!value.getJSONObject(1).optString("replyName").equals("null")) {
                                            secondCommentReplyTarget.setText(value.getJSONObject(1).optString("replyName"));
                                            replytosomeone2.setVisibility(View.VISIBLE);
                                        }
                                        secondCommentContent.setText(value.getJSONObject(1).optString("content"));
                                        uid2 = value.getJSONObject(1).getInt("uid");
                                        allComment.setVisibility(View.VISIBLE);

                                    }
                                }
                            }
                        } catch (JSONException ignored) {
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
                Map<String, String> params = new HashMap<String, String>();
                // Type "2" is the same kind value used here for likes, replies, collecting and
                // reporting on a post.
                params.put("type", "2");
                params.put("infoId",pid);
                params.put("fromId", "" + fromId);
                params.put("pageSize", "" + pagesize);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Fetches the first page of likers. A list of five or fewer hides icon_more; six or more shows
     * it. Avatars fill slots one to five from indices 0 to 4, and the first missing index throws a
     * JSONException that the catch below absorbs, leaving the later slots unchanged.
     */
    private void getLikeAvatars(final int fromId, final int pagesize) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Urls.likeList,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("likelist",response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.optBoolean("success")) {
                                JSONArray value = jsonResponse.getJSONArray("value");
                                if(value.length()<=5){
                                    icon_more.setVisibility(View.GONE);
                                }else{
                                    icon_more.setVisibility(View.VISIBLE);
                                }
                                Picasso.with(getApplicationContext()).load(value.getJSONObject(0).optString("avatar")+App.avatarStyle).transform(new CircleTransform()).into(likeAvatar1);
                                Picasso.with(getApplicationContext()).load(value.getJSONObject(1).optString("avatar")+App.avatarStyle).transform(new CircleTransform()).into(likeAvatar2);
                                Picasso.with(getApplicationContext()).load(value.getJSONObject(2).optString("avatar")+App.avatarStyle).transform(new CircleTransform()).into(likeAvatar3);
                                Picasso.with(getApplicationContext()).load(value.getJSONObject(3).optString("avatar")+App.avatarStyle).transform(new CircleTransform()).into(likeAvatar4);
                                Picasso.with(getApplicationContext()).load(value.getJSONObject(4).optString("avatar")+App.avatarStyle).transform(new CircleTransform()).into(likeAvatar5);
                            }
                        } catch (JSONException ignored) {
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
                Map<String, String> params = new HashMap<String, String>();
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
     * A uid of "0" is treated as logged out and only shows a toast. Otherwise the first tap marks
     * the post liked, updates the icon before any server reply, and hands off to likeClick; later
     * taps do nothing.
     */
    private void setLikeClick() {
        icon_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUid().equals("0")) {
                    Toast.makeText(PostDetailActivity.this, "您未登录,无法进行此操作!", Toast.LENGTH_SHORT).show();
                }else {
                    if (!liked){
                        liked = true;
                        icon_like.setText(R.string.icon_like_pressed);
                        icon_like.setTextColor(getResources().getColor(R.color.orange));
                        likeClick();
                    }
                }
            }
        });
    }
    /**
     * Updates the count and avatar strip locally, then posts stat "1" for this post. The response
     * body is ignored and an error is only logged, so the local change stays either way.
     */
    private void likeClick(){
        likenumValue++;
        // Example: a count of 2 becomes 3, icon_more is hidden, and the current user's avatar goes
        // into likeAvatar3. A count of 5 becomes 6 and takes this branch, which only shows
        // icon_more.
        if (likenumValue>5){
            icon_more.setVisibility(View.VISIBLE);
        }else{
            icon_more.setVisibility(View.GONE);
            switch (likenumValue){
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
            }
        }
        // The new count is written as text whichever branch ran above.
        likenum.setText(""+likenumValue);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Urls.like,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("type", "2");
                params.put("infoId", pid);
                params.put("stat", "1");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Runs on every global layout pass. The gap between the window's root view height and
     * activityRoot's height measures how much the keyboard has shrunk the layout.
     */
    private void listenKeyBoard(){
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a root of 1920 px and an activityRoot of 1100 px give 820, which is
                // above 100, so the submit button is shown. A gap of 0 hides it.
                int heightDiff = activityRoot.getRootView().getHeight() - activityRoot.getHeight();
                if (heightDiff > 100) {//大小超过100时，一般为显示虚拟键盘事件
                    Log.e("KeyBoard", "显示软键盘");
                    submit.setVisibility(View.VISIBLE);
                } else {
                    Log.e("KeyBoard", "关闭软键盘");
                    submit.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A logged-out uid of "0" opens login and shows a toast. An empty input shows a prompt.
     * Otherwise the text is posted as a reply to the post, or to targetId when that is set.
     */
    private void setSubmit(){
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.getUid().equals("0")){
                    Utils.login(PostDetailActivity.this,mRequestQueue);
                    Toast.makeText(PostDetailActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                }else {
                    // Only the exact empty string is refused; input made only of whitespace is
                    // sent.
                    if (quickReply.getText().toString().equals("")){
                        Toast.makeText(getApplicationContext(),"说点什么吧",Toast.LENGTH_SHORT).show();
                    }else{
                        // The text is copied into a final local before the input is cleared,
                        // because Volley calls getParams later, when the input is already empty.
                        final String comment = quickReply.getText().toString();
                        quickReply.getText().clear();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(submit.getWindowToken(), 0); //强制隐藏键盘

                        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                                Urls.saveReply,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.e("reply",response);
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            if(jsonObject.getBoolean("success")){
                                                Toast.makeText(getApplicationContext(),"评论成功",Toast.LENGTH_SHORT).show();
                                                targetId = -1;
                                                quickReply.setHint("说点什么吧");
                                                // On success the count is raised locally, the view
                                                // scrolls to the bottom, and getComment(0, 2)
                                                // refreshes the two reply previews.
                                                commentNum++;
                                                replynum.setText("已有"+commentNum+"条回帖");
                                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                                getComment(0, 2);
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
                                Toast.makeText(getApplicationContext(),"评论发送失败",Toast.LENGTH_SHORT).show();
                                Log.e("TAG", error.getMessage(), error);
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("uid", App.getUid());
                                params.put("type", "2");
                                params.put("infoId", pid);
                                params.put("content", comment);
                                // replyUid is added only after a reply icon has set targetId to a
                                // comment author's uid.
                                if (targetId!=-1){
                                    params.put("replyUid", ""+targetId);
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

    //添加收藏
    private void addCollection(final String stat) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Urls.addfavorite,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "response -> " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getBoolean("success")) {
                                    if (stat.equals("1")) {
                                    collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collected));
                                    flag_favorite = true;
                                    Toast.makeText(PostDetailActivity.this,"收藏成功",Toast.LENGTH_SHORT).show();
                                } else {
                                    collection.setIcon(getResources().getDrawable(R.drawable.iconfont_collection));
                                    flag_favorite = false;
                                    Toast.makeText(PostDetailActivity.this,"取消收藏成功",Toast.LENGTH_SHORT).show();
                                }
                                // Setting RESULT_OK with an empty Intent tells the launching
                                // screen that the collection state changed, so it can react when
                                // this screen finishes.
                                Intent intent = new Intent();
                                PostDetailActivity.this.setResult(RESULT_OK, intent);
                            }else{
                                Toast.makeText(PostDetailActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {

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
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("type", "2");
                params.put("infoId", pid);
                params.put("stat", stat);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }


    /**
     * Inflates the head layout with no parent, keeps its author, time, title and content views,
     * and adds it as contentView's first child.
     */
    private void setHeadView(){
        LinearLayout headView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_activity_postdetail_head, null);
        avatar = (ImageView) headView.findViewById(R.id.avatar);
        author = (TextView) headView.findViewById(R.id.author);
        postTime = (TextView) headView.findViewById(R.id.postTime);
        postTitle = (TextView) headView.findViewById(R.id.postTitle);
        content = (TextView) headView.findViewById(R.id.content);

        contentView.addView(headView);
    }

    /**
     * Holds every like and reply preview view in fields for the network callbacks. It also wires
     * the reply icons, the all-comments link and the like area, which open other screens keyed by
     * pid.
     */
    private void setFooterView(){
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_activity_postdetail_bottom,null);
        icon_like = (TextView) footerView.findViewById(R.id.icon_like);
        likenum = (TextView) footerView.findViewById(R.id.likenum);
        icon_more = (TextView) footerView.findViewById(R.id.icon_more);
        likeAvatar1 = (ImageView) footerView.findViewById(R.id.likeAvatar1);
        likeAvatar2 = (ImageView) footerView.findViewById(R.id.likeAvatar2);
        likeAvatar3 = (ImageView) footerView.findViewById(R.id.likeAvatar3);
        likeAvatar4 = (ImageView) footerView.findViewById(R.id.likeAvatar4);
        likeAvatar5 = (ImageView) footerView.findViewById(R.id.likeAvatar5);

        firstCommentAvatar  = (ImageView) footerView.findViewById(R.id.firstCommentAvatar);
        secondCommentAvatar  = (ImageView) footerView.findViewById(R.id.secondCommentAvatar);
        firstCommentAuthor  = (TextView) footerView.findViewById(R.id.firstCommentAuthor);
        secondCommentAuthor  = (TextView) footerView.findViewById(R.id.secondCommentAuthor);
        firstCommentPostTime = (TextView) footerView.findViewById(R.id.firstCommentPostTime);
        secondCommentPostTime  = (TextView) footerView.findViewById(R.id.secondCommentPostTime);
        firstCommentFloor = (TextView) footerView.findViewById(R.id.firstCommentFloor);
        secondCommentFloor = (TextView) footerView.findViewById(R.id.secondCommentFloor);
        firstCommentReplyTarget = (TextView) footerView.findViewById(R.id.firstCommentReplyTarget);
        secondCommentReplyTarget = (TextView) footerView.findViewById(R.id.secondCommentReplyTarget);
        firstCommentContent  = (TextView) footerView.findViewById(R.id.firstCommentContent);
        secondCommentContent = (TextView) footerView.findViewById(R.id.secondCommentContent);
        firstCommentIcon_reply = (TextView) footerView.findViewById(R.id.firstCommentIcon_reply);
        secondCommentIcon_reply = (TextView) footerView.findViewById(R.id.secondCommentIcon_reply);
        replytosomeone = (RelativeLayout) footerView.findViewById(R.id.replytosomeone);
        replytosomeone2 = (RelativeLayout) footerView.findViewById(R.id.replytosomeone2);
        firstComment = (RelativeLayout) footerView.findViewById(R.id.firstComment);
        secondComment = (RelativeLayout) footerView.findViewById(R.id.secondComment);
        allComment = (TextView) footerView.findViewById(R.id.allComment);
        likeArea = (RelativeLayout) footerView.findViewById(R.id.likeArea);

        firstCommentIcon_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint names the author being answered, the keyboard is raised, and that
                // reply's uid becomes targetId for the next submit.
                quickReply.setHint("回复："+firstCommentAuthor.getText());
                Utils.popSoftkeyboard(getApplicationContext(), quickReply, true);
                targetId = uid1;
            }
        });

        secondCommentIcon_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickReply.setHint("回复："+secondCommentAuthor.getText());
                Utils.popSoftkeyboard(getApplicationContext(),quickReply,true);
                targetId = uid2;
            }
        });

        allComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ReplyListActivity receives pid and the current local commentNum, so any replies
                // made here are included.
                Intent intent = new Intent(getApplicationContext(), ReplyListActivity.class);
                intent.putExtra("pid", pid);
                intent.putExtra("commentNum", commentNum);
                startActivity(intent);
            }
        });

        likeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LikeListAvtivity.class);
                // Type "2" tells LikeListAvtivity that the likes belong to a post.
                intent.putExtra("type", "2");
                intent.putExtra("pid", pid);
                startActivity(intent);
            }
        });

    }

    /**
     * Keeps the collection item so the detail and collect callbacks can change its icon, then
     * requests the post, whose answer sets that icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playdetail, menu);
        collection = menu.findItem(R.id.collection);
        getPostDetail();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Report and collection need a non-"0" uid and otherwise open login. Share opens the panel
     * that initShare configured. The method always returns true, so every item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.report:
                if (App.getUid().equals("0")) {
                    Toast.makeText(PostDetailActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(PostDetailActivity.this, mRequestQueue);
                } else {
                    Intent intent = new Intent(PostDetailActivity.this,ReporterAvtivity.class);
                    intent.putExtra("username",author.getText().toString());
                    intent.putExtra("avatarUrl", avatarUrl );
                    intent.putExtra("title", postTitle.getText().toString());
                    // The report screen receives the abstract with "..." appended as its excerpt.
                    intent.putExtra("absContent", absContent +"...");
                    intent.putExtra("type","2"); //帖子是2
                    intent.putExtra("infoId",pid);
                    startActivity(intent);
                }
                break;
            case R.id.share:
                mController.openShare(this, false);
                break;
            case R.id.collection:
                if (App.getUid().equals("0")) {
                    Toast.makeText(PostDetailActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(PostDetailActivity.this, mRequestQueue);
                }else{
                    // flag_favorite decides the direction: not collected sends "1" to add,
                    // collected sends "0" to remove.
                    if (!flag_favorite) {
                        addCollection("1"); //添加收藏
                    } else {
                        addCollection("0"); //取消收藏
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    //分享
    private Boolean flag_favorite = false;
    /**
     * Null until the first reply preview loads. initShare falls back to a bundled drawable while
     * it is null, empty or "null".
     */
    private String imageUrl = null;
    private String shareConten = "";
    private String shareTitle = "";
    private String shareUrl;
    /**
     * One share service for the whole screen. initShare sets its content and image, and the share
     * menu item opens it.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Registers one handler each for WeChat chat, WeChat circle, QQ, QZone and Sina, each with
     * shareTitle (where set) and shareUrl. The content and image setters on mController run again
     * before each handler with the same values, so the last call decides what is shared.
     */
    private void initShare(){
        // 微信合作平台：https://open.weixin.qq.com
        String wxAppId = "YOUR_WX_APP_ID";
        String wxAppSecret = "YOUR_WX_APP_SECRET";
        UMWXHandler wxHandler = new UMWXHandler(this,wxAppId,wxAppSecret);
        mController.setShareContent(absContent);//分享简述
        wxHandler.setTitle(shareTitle);
        wxHandler.setTargetUrl(shareUrl);
        // A URL image is used only when imageUrl is non-null and is neither "null" nor empty;
        // otherwise the bundled kdefaultimage60 drawable is used.
        if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
            UMImage imgg = new UMImage(getApplicationContext(), imageUrl);
            mController.setShareImage(imgg);
        } else {
            UMImage imgg = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
            mController.setShareImage(imgg);
        }
        wxHandler.addToSocialSDK();//支持微信原生分享
        // 微信合作平台：https://open.weixin.qq.com
        UMWXHandler wxCircleHandler= new UMWXHandler(this,wxAppId,wxAppSecret);
        mController.setShareContent(absContent);//分享简述
        wxCircleHandler.setTitle(shareTitle);
        wxCircleHandler.setTargetUrl(shareUrl);
        if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
            UMImage imgg = new UMImage(getApplicationContext(), imageUrl);
            mController.setShareImage(imgg);
        } else {
            UMImage imgg = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
            mController.setShareImage(imgg);
        }
        // setToCircle(true) is what makes this second WeChat handler share to the circle rather
        // than a chat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();//支持微信朋友圈分享
        // QQ合作平台：http://connect.qq.com/intro/login/
        String qqAppId = "YOUR_QQ_APP_ID";
        String qqAppKey = "YOUR_QQ_APP_KEY";
        //QQ分享
        UMQQSsoHandler qqSsoHandler  = new UMQQSsoHandler(this,qqAppId,qqAppKey);
        mController.setShareContent(absContent);//分享简述
        qqSsoHandler.setTitle(shareTitle);
        qqSsoHandler.setTargetUrl(shareUrl);
        if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
            UMImage imgg = new UMImage(getApplicationContext(), imageUrl);
            mController.setShareImage(imgg);
        } else {
            UMImage imgg = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
            mController.setShareImage(imgg);
        }
        qqSsoHandler.addToSocialSDK();
        // QQ空间分享
        QZoneSsoHandler qZoneSsoHandler =  new QZoneSsoHandler(this,qqAppId,qqAppKey);
        mController.setShareContent(absContent);//分享简述
        qZoneSsoHandler.setTargetUrl(shareUrl);
        if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
            UMImage imgg = new UMImage(getApplicationContext(), imageUrl);
            mController.setShareImage(imgg);
        } else {
            UMImage imgg = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
            mController.setShareImage(imgg);
        }
        qZoneSsoHandler.addToSocialSDK();
        // 新浪微博分享平台：http://open.weibo.com/
        String sinaAppKey = "YOUR_SINA_APP_KEY";
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler(this,sinaAppKey);
        mController.setShareContent(absContent);//分享简述
        sinaSsoHandler.setTargetUrl(shareUrl);
        if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
            UMImage imgg = new UMImage(getApplicationContext(), imageUrl);
            mController.setShareImage(imgg);
        } else {
            UMImage imgg = new UMImage(getApplicationContext(), R.drawable.kdefaultimage60);
            mController.setShareImage(imgg);
        }
        sinaSsoHandler.addToSocialSDK();
        //移除平台
        mController.getConfig().removePlatform( SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN,SHARE_MEDIA.TENCENT ,SHARE_MEDIA.SINA);
    }
    /**
     * umeng 统计
     */
    @Override
    protected void onResume() {
        // The page name passed to onPageStart must match the one passed to onPageEnd in onPause,
        // so the time spent on this screen is counted as one page visit.
        super.onResume();
        MobclickAgent.onPageStart("帖子详情"); //统计页面
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("帖子详情"); // 保持和 onPageStart 在一个类中
        MobclickAgent.onPause(this);
    }
}
