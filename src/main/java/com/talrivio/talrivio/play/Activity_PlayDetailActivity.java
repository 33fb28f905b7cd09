/*
 * Loads one play from the server and drives its screen and menu. onCreate reads aid and typeCode,
 * and getPlayDetail posts them with the current uid. On success, showDetail fills the views and
 * the shared fields (title, author, avatar, abstract, first picture, favourite flag) that the
 * report and share actions read later, then sets up sharing. Enrolling and favouriting post
 * through the shared queue and update the screen only on success. Each action that needs a user
 * checks uid() first; when signed out it shows a tip and starts Utils.login instead.
 */
package com.talrivio.talrivio.play;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.ReporterAvtivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one play ("aid" and "typeCode" extras, both Strings): picture, title, type, start time,
 * place, owner, description and the enrolled count. The user enrols from the bottom button, opens
 * the enrolled members from the count, and favourites, shares or reports the play from the menu.
 */
public class Activity_PlayDetailActivity extends BaseFragmentActivity {

    private RequestQueue mRequestQueue;
    /**
     * One social service instance serves the whole screen: initShare fills its content and
     * openShare shows the panel.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    private String aid;
    private String typeCode;
    private ImageView img;
    private ImageView avatar;
    private TextView playTitle;
    private TextView playType;
    private TextView startTime;
    private TextView address;
    private TextView author;
    private TextView content;
    private TextView enrollNum;
    private TextView noContent;
    /**
     * Null until onCreateOptionsMenu runs. collection and more are set together, so checking one
     * covers both.
     */
    private MenuItem collection;
    private MenuItem more;
    /**
     * Mirrors whether the server says the play is favourited: the favourite item sends stat "1"
     * (add) while it is false and "0" (remove) while it is true.
     */
    private boolean flag_favorite = false;
    /**
     * Cleared when the server has no such play.
     */
    private boolean found = true;
    /**
     * The count shown as "N人已报名": the server's figure at load, plus one for each successful
     * enrolment made here.
     */
    private int enrolledNum;
    /**
     * These stay empty until the detail arrives. The report and share actions read whatever is
     * here when they run.
     */
    private String title_text = "";
    private String author_text = "";
    private String avatarUrl = "";
    private String absContent = "..";
    /**
     * URL of the first picture. It stays null when picList is absent or empty or its first entry
     * is an empty string, and sharing then uses a bundled image.
     */
    private String imagesUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_playdetail);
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
        ((TextView) findViewById(R.id.title)).setText("活动详情");
        // aid identifies the play in every request here, and it is also the report's infoId.
        aid = getIntent().getStringExtra("aid");
        typeCode = getIntent().getStringExtra("typeCode");
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        initView();
        getPlayDetail();
    }

    private void initView() {
        img = (ImageView) findViewById(R.id.img);
        avatar = (ImageView) findViewById(R.id.avatar);
        playTitle = (TextView) findViewById(R.id.playTitle);
        playType = (TextView) findViewById(R.id.playType);
        startTime = (TextView) findViewById(R.id.startTime);
        address = (TextView) findViewById(R.id.address);
        author = (TextView) findViewById(R.id.author);
        content = (TextView) findViewById(R.id.content);
        enrollNum = (TextView) findViewById(R.id.enrollNum);
        noContent = (TextView) findViewById(R.id.nocontent);
        enrollNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the play's enrolled members. This needs only aid and works while signed
                // out.
                Intent intent = new Intent(Activity_PlayDetailActivity.this, RegisterMemberDetailActivity.class);
                intent.putExtra("aid", aid);
                startActivity(intent);
            }
        });
        Button enroll = (Button) findViewById(R.id.enroll);
        enroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-out user gets a tip and the login flow instead of an enrolment. Nothing
                // is retried after login, so the user taps again.
                if (uid().equals(App.NOT_LOGIN)) {
                    Toast.makeText(Activity_PlayDetailActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(Activity_PlayDetailActivity.this, mRequestQueue);
                } else {
                    applyAction();
                }
            }
        });
    }

    /**
     * The signed-in user's uid, read at each use so that a sign-in from this screen counts at once;
     * "0" while signed out.
     */
    private String uid() {
        return App.getUid() == null || App.getUid().equals("") ? App.NOT_LOGIN : App.getUid();
    }

    private void getPlayDetail() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_PLAYDETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing success counts as false. A success without a "value" object throws
                    // and is only logged.
                    if (jsonResponse.optBoolean("success", false)) {
                        showDetail(jsonResponse.getJSONObject("value"));
                    } else {
                        // A play that is gone shows the empty view and no favourite or more items.
                        found = false;
                        noContent.setVisibility(View.VISIBLE);
                        showMenuState();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only logged: the empty view stays hidden and the
                    // menu items stay visible.
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is only logged. The screen keeps its empty views, and since
                // found stays true the menu items stay visible.
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid());
                params.put("aid", aid);
                // A missing typeCode extra is sent as the text "null", because it is concatenated
                // onto "".
                params.put("typeCode", "" + typeCode);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    private void showDetail(JSONObject value) {
        title_text = value.optString("title");
        author_text = value.optString("nick");
        avatarUrl = value.optString("avatar");
        playTitle.setText(title_text);
        playType.setText(value.optString("type"));
        startTime.setText("时间：" + value.optString("startTime"));
        address.setText("地点：" + value.optString("place"));
        author.setText(author_text);
        content.setText(value.optString("description"));
        // A missing or null count shows 0, as in the play lists.
        enrolledNum = value.optInt("hasEnrolledNum", 0);
        showEnrolledNum();
        String abs = value.optString("description");
        // An empty or "null" description gives the placeholder "..". The report then shows "....."
        // and the share text is "..".
        absContent = abs.equals("") || abs.equals("null") ? ".." : abs;
        // optString turns a JSON null into the text "null", so both "" and "null" skip the load.
        // The URL gets App.avatarStyle appended.
        if (!avatarUrl.equals("") && !avatarUrl.equals("null")) {
            Picasso.with(getApplicationContext()).load(avatarUrl + App.avatarStyle).placeholder(R.drawable.kdefaultimage25)
                    .error(R.drawable.kdefaultimage25).transform(new CircleTransform()).into(avatar);
        }
        JSONArray picList = value.optJSONArray("picList");
        if (picList != null && picList.length() > 0 && !picList.optString(0).equals("")) {
            imagesUrl = picList.optString(0);
            // The loaded URL has App.largeImgStyle appended, while imagesUrl keeps the bare URL
            // for sharing.
            Picasso.with(getApplicationContext()).load(imagesUrl + App.largeImgStyle).placeholder(R.drawable.kdefaultimage351)
                    .error(R.drawable.kdefaultimage351).into(img);
        }
        // Only the string "1" marks a favourite; any other value, missing included, counts as not
        // favourited.
        flag_favorite = value.optString("hasCollect").equals("1");
        showMenuState();
        // Sharing is set up only here, once title, abstract and picture are known. A play that
        // fails to load gets no share setup.
        initShare();
    }

    private void showEnrolledNum() {
        enrollNum.setText(enrolledNum + "人已报名");
    }

    /**
     * Sets the favourite icon from flag_favorite and hides the items of a missing play; the menu
     * may be created after the detail arrives, so onCreateOptionsMenu calls it as well.
     */
    private void showMenuState() {
        if (collection != null) {
            collection.setIcon(getResources().getDrawable(flag_favorite ? R.drawable.iconfont_collected : R.drawable.iconfont_collection, getTheme()));
            collection.setVisible(found);
            more.setVisible(found);
        }
    }

    /**
     * The server enrols a user once: a repeated enrolment comes back without success and its
     * message is shown, leaving the count as it was.
     */
    private void applyAction() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_APPLYACTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // getBoolean throws when success is missing. That reply is only logged and the
                    // count stays as it was.
                    if (result.getBoolean("success")) {
                        // The count goes up locally instead of reloading: 3 enrolled becomes
                        // "4人已报名".
                        enrolledNum++;
                        showEnrolledNum();
                        Toast.makeText(Activity_PlayDetailActivity.this, "报名成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Activity_PlayDetailActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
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
                params.put("uid", uid());
                params.put("aid", aid);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * stat "1" adds the favourite and "0" removes it; the icon and flag change only after the
     * server reports success, and RESULT_OK tells the launching screen that the state changed.
     */
    private void addCollection(final String stat) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.addfavorite, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        // The flag follows the stat that was sent, not the old value: "1" sets it
                        // true and "0" sets it false.
                        flag_favorite = stat.equals("1");
                        showMenuState();
                        Toast.makeText(Activity_PlayDetailActivity.this, flag_favorite ? "收藏成功" : "取消收藏成功", Toast.LENGTH_SHORT).show();
                        // The result is set but the screen stays open. The launcher gets RESULT_OK
                        // when the user leaves, after any number of toggles.
                        setResult(RESULT_OK, new Intent());
                    } else {
                        // On failure, flag_favorite and the icon stay unchanged and the server's
                        // message is shown.
                        Toast.makeText(Activity_PlayDetailActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, with no toast. The favourite state and icon stay as they
                // were.
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid());
                // Type "3" is the same code the report screen is given for a play.
                params.put("type", "3");
                params.put("infoId", aid);
                params.put("stat", stat);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item of menu_playdetail stays hidden: plays are not deleted from here.
        getMenuInflater().inflate(R.menu.menu_playdetail, menu);
        // The items are kept so that replies arriving later can change their icon and visibility.
        collection = menu.findItem(R.id.collection);
        more = menu.findItem(R.id.action_more);
        showMenuState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.report:
                // Reporting needs a user. The report screen receives what this screen has loaded,
                // with "..." added to the abstract.
                if (uid().equals(App.NOT_LOGIN)) {
                    Toast.makeText(this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(this, mRequestQueue);
                } else {
                    Intent intent = new Intent(this, ReporterAvtivity.class);
                    intent.putExtra("username", author_text);
                    intent.putExtra("avatarUrl", avatarUrl);
                    intent.putExtra("title", title_text);
                    intent.putExtra("absContent", absContent + "...");
                    intent.putExtra("type", "3");
                    intent.putExtra("infoId", aid);
                    startActivity(intent);
                }
                break;
            case R.id.share:
                // If the detail has not arrived yet, initShare has not run and no share content
                // has been set.
                mController.openShare(this, false);
                break;
            case R.id.collection:
                if (uid().equals(App.NOT_LOGIN)) {
                    Toast.makeText(this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(this, mRequestQueue);
                } else {
                    // The flag changes only when the reply arrives, so a second tap before then
                    // sends the same stat again.
                    addCollection(flag_favorite ? "0" : "1");
                }
                break;
        }
        // Every item, handled here or not, is reported as consumed.
        return true;
    }

    /**
     * Puts the play's title, link, first picture and description on every share platform; runs once
     * the detail has arrived.
     */
    private void initShare() {
        // aid is formatted into the share URL pattern, so every platform links to this play.
        String shareUrl = String.format(Urls.shareWeiXin, aid);
        UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // A second handler of the same kind, set to circle mode, gives the circle its own entry
        // next to the plain one.
        wxCircleHandler.setToCircle(true);
        UMSsoHandler[] handlers = {
                new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET"),
                wxCircleHandler,
                new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY"),
                new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")};
        // The share text is the abstract without the "..." that the report adds.
        mController.setShareContent(absContent);
        if (imagesUrl == null) {
            // Without a picture URL, the bundled default image is shared instead.
            mController.setShareImage(new UMImage(getApplicationContext(), R.drawable.kdefaultimage60));
        } else {
            mController.setShareImage(new UMImage(getApplicationContext(), imagesUrl));
        }
        // Each handler gets the same title and link before it is registered with the SDK.
        for (UMSsoHandler handler : handlers) {
            handler.setTitle(title_text);
            handler.setTargetUrl(shareUrl);
            handler.addToSocialSDK();
        }
        // Four platforms are removed from the share panel.
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT,
                SHARE_MEDIA.SINA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics page name differs from the toolbar title, and onPause ends the same name.
        MobclickAgent.onPageStart("活动详情页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("活动详情页");
        MobclickAgent.onPause(this);
    }
}
