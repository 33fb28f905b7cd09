/*
 * Shows the user's profile page. The avatar comes from App and is drawn round with
 * CircleTransform, the nickname goes in the toolbar title, the motto goes below it, and five rows
 * open other screens. onCreate builds the toolbar, binds the views and then fills them. onResume
 * closes the page when getUid() returns "0" and starts page analytics, which onPause ends. The
 * settings row is started for a result, and onActivityResult applies the avatar Uri, nickname and
 * signature it returns. The avatar Uri is kept in a field so that the toolbar arrow and the back
 * key both hand it back to the caller with RESULT_OK.
 */
package com.talrivio.talrivio.me;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.me.adapter.MyPlayActivity;

public class UserMainPagerActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView avatar;
    private TextView desc;
    private TextView title;
    /**
     * Stays null until the settings screen returns an avatar, so a caller that gets this back
     * without any change made receives a null "avatar" extra.
     */
    private Uri avatarUri;
    private static final String TAG = "UserMainPagerActivity";
    private RelativeLayout myPosts, myCollection, myPlay, myBonus, setting;
    private TextView icon_myPosts, icon_myCollection, icon_myPlay, icon_bonus, icon_setting;
    /**
     * Reused by onClick for each screen it starts; it is only a local holder for the intent being
     * launched.
     */
    private Intent intent;
    /**
     * Request code for SetActivity; onActivityResult ignores results that carry any other code.
     */
    private static final int CHANGE_AVATAR = 1001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_mycenter);
        // Order matters: initToolBar binds the title and initView binds the avatar, motto and icon
        // views, and initData sets fonts and text on all of them.
        initToolBar();
        initView();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so if getUid() has become "0" while
        // another screen was on top, this page closes when it comes back.
        if (getUid().equals("0")) {
            finish();
        }
        // Paired with onPageEnd and onPause in onPause under the same page name; the two names
        // must match for the page to be counted.
        MobclickAgent.onPageStart("我的主页"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    private View divider;

    /**
     * 初始化toolbar
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        divider = findViewById(R.id.view);
        // The toolbar's own title is blanked so only the layout's title TextView, which shows the
        // nickname, is visible.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setBackground(null);
        divider.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        // Returns the same result as onBackPressed, so both ways out hand the caller the latest
        // avatar Uri; the two must stay in step.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("avatar", avatarUri);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        title = (TextView) findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * 初始化视图
     */
    private void initView() {
        avatar = (ImageView) findViewById(R.id.avatar);
        desc = (TextView) findViewById(R.id.desc);

        icon_myPosts = (TextView) findViewById(R.id.icon_myPosts);
        icon_myCollection = (TextView) findViewById(R.id.icon_myCollection);
        icon_myPlay = (TextView) findViewById(R.id.icon_myPlay);
        icon_bonus = (TextView) findViewById(R.id.icon_bonus);
        icon_setting = (TextView) findViewById(R.id.icon_setting);

        myPosts = (RelativeLayout) findViewById(R.id.myPosts);
        myCollection = (RelativeLayout) findViewById(R.id.myCollection);
        myPlay = (RelativeLayout) findViewById(R.id.myPlay);
        myBonus = (RelativeLayout) findViewById(R.id.myBonus);
        setting = (RelativeLayout) findViewById(R.id.setting);

        myPosts.setOnClickListener(this);
        myCollection.setOnClickListener(this);
        myPlay.setOnClickListener(this);
        myBonus.setOnClickListener(this);
        setting.setOnClickListener(this);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // One asset font is loaded once here and shared by all five icon TextViews.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        icon_myPosts.setTypeface(typeface);
        icon_myCollection.setTypeface(typeface);
        icon_myPlay.setTypeface(typeface);
        icon_bonus.setTypeface(typeface);
        icon_setting.setTypeface(typeface);
        getUserInfo();
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Picasso loads the image asynchronously, so the avatar may appear only after this method
        // has returned.
        Picasso.with(getApplicationContext()).load(App.getAvatar()).transform(new CircleTransform()).into(avatar);
        // A nickname counts as missing when it is null, empty or the literal text "null"; in each
        // of those cases the title is left blank.
        if (App.getNick() != null && !App.getNick().equals("null") && !App.getNick().equals("")) {
            title.setText(App.getNick());
        } else {
            title.setText("");
        }

        // Same missing-value rule as the nickname, but a missing motto is replaced by a prompt
        // text instead of being left blank.
        if (App.getMotto() != null && !App.getMotto().equals("null") && !App.getMotto().equals("")) {
            desc.setText(App.getMotto());
        } else {
            desc.setText("写一句话来介绍自己");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.myPosts:
                intent = new Intent(this, MyPostsActivity.class);
                startActivity(intent);
                break;
            case R.id.myPlay:
                intent = new Intent(this, MyPlayActivity.class);
                startActivity(intent);
                break;
            case R.id.myCollection:
                intent = new Intent(this, MyCollectionActivity.class);
                startActivity(intent);
                break;
            case R.id.myBonus:
                intent = new Intent(this, MyPointsActivity.class);
                startActivity(intent);
                break;
            // Only settings is started for a result, because it is the screen that returns the
            // avatar, nickname and signature handled in onActivityResult.
            case R.id.setting:
                intent = new Intent(this, SetActivity.class);
                startActivityForResult(intent, CHANGE_AVATAR);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_AVATAR) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Overwrites the field on every OK result, so if the result has no "avatar"
                    // extra, any earlier Uri is replaced by null and null is what gets returned
                    // later.
                    avatarUri = data.getParcelableExtra("avatar");//获取头像地址
                    if (avatarUri != null) {
                        Log.e(TAG, avatarUri.toString());
                        Picasso.with(getApplicationContext()).load(avatarUri).transform(new CircleTransform()).into(avatar);
                    }
                    // The result must carry both "nickName" and "signature" extras, since their
                    // values are dereferenced. An empty string keeps the current text on screen.
                    if (!data.getStringExtra("nickName").equals("")) {
                        title.setText(data.getStringExtra("nickName")); //更新昵称
                    }
                    if (!data.getStringExtra("signature").equals("")) {
                        desc.setText(data.getStringExtra("signature")); //更新签名
                    }


                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends avatarUri under "avatar" with RESULT_OK even when nothing changed, in which case
        // the value is null.
        Intent intent = new Intent();
        intent.putExtra("avatar", avatarUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page timing and session that onResume started.
        MobclickAgent.onPageEnd("我的主页"); //统计页面
        MobclickAgent.onPause(this);         //统计时长
    }
}
