/*
 * Two-tab screen. A ViewPager holds ReleasePlayFragment at position 0 and RegisterPlayFragment at
 * position 1, and two header rows act as the tabs. Tapping a header moves the pager. Every page
 * change, whether from a swipe or a tap, goes through onPageSelected, which greys both headers and
 * then marks the selected one orange with its indicator image shown. onCreate runs the toolbar,
 * view and data setup in that order because initData uses the views that initView binds.
 */
package com.talrivio.talrivio.me.adapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.me.RegisterPlayFragment;
import com.talrivio.talrivio.me.ReleasePlayFragment;

import java.util.ArrayList;
import java.util.List;

public class MyPlayActivity extends BaseFragmentActivity implements View.OnClickListener{
    private RelativeLayout ll_register,ll_post;
    private ViewPager pager;
    private FragmentPagerAdapter mAdapter;
    /**
     * The list order fixes the tab positions: index 0 belongs to the post header and index 1 to
     * the register header, and both onClick and onPageSelected rely on this.
     */
    private List<Fragment>mDatas;
    private TextView title;
    private TextView postText,registerText;
    private ImageView postView,registerView;
    private ReleasePlayFragment releasePlayFragment;
    private RegisterPlayFragment registerPlayFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_myplay);
        initToolBar();
        initView();
        initData();


    }
    private void initToolBar(){
        /*让Action Bar支持ToolBar*/
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Blank so that only the layout's own title TextView, set in initData, is visible.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Just closes the screen; unlike the profile page, it sets no result.
                finish();
            }
        });
    }
    private void initView(){
        title = (TextView)findViewById(R.id.title);
        ll_post = (RelativeLayout)findViewById(R.id.ll_post);
        ll_register = (RelativeLayout)findViewById(R.id.ll_register);
        postText = (TextView)findViewById(R.id.postText);
        registerText = (TextView)findViewById(R.id.registerText);
        postView = (ImageView)findViewById(R.id.postView);
        registerView = (ImageView)findViewById(R.id.registerView);

        pager = (ViewPager)findViewById(R.id.pager);
    }
    private void initData(){
        Typeface iconfontFace = Typeface.createFromAsset(getAssets(),"iconfont/iconfont.ttf");
        title.setText("我的玩乐");
        mDatas =new ArrayList<>();
        releasePlayFragment = new ReleasePlayFragment();
        registerPlayFragment  =new RegisterPlayFragment();
        mDatas.add(releasePlayFragment);
        mDatas.add(registerPlayFragment);
        // Hands out the two fragment instances created above. The page count is the size of
        // mDatas, which is 2.
        mAdapter =new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mDatas.get(position);
            }

            @Override
            public int getCount() {
                return mDatas.size();
            }
        };
        pager.setAdapter(mAdapter);
        // The first page is highlighted by hand because ViewPager doesn't report its initial page
        // through onPageSelected, and the listener is only registered below.
        resetTextView();
        postText.setTextColor(getResources().getColor(R.color.orange));
        postView.setVisibility(View.VISIBLE);
        ll_post.setOnClickListener(this);
        ll_register.setOnClickListener(this);
        // All highlight changes pass through this listener, whether the page moved by a swipe or
        // by setCurrentItem in onClick.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets first so that exactly one header is highlighted; without it, both would
                // stay orange after switching back and forth.
                resetTextView();
                switch (position) {
                    case 0:
                        postText.setTextColor(getResources().getColor(R.color.orange));
                        postView.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        registerText.setTextColor(getResources().getColor(R.color.orange));
                        registerView.setVisibility(View.VISIBLE);
                        break;
                }



            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }
    /**
     * Greys both header texts and hides both indicators. Callers then highlight the one that
     * matches the current page.
     */
    private void resetTextView(){
        postText.setTextColor(getResources().getColor(R.color.deepgrey));
        registerText.setTextColor(getResources().getColor(R.color.deepgrey));
        postView.setVisibility(View.GONE);
        registerView.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_post:
                // Smooth-scrolls to the page. The header highlight is updated by onPageSelected,
                // not here.
                pager.setCurrentItem(0,true);
                break;
            case R.id.ll_register:
                pager.setCurrentItem(1,true);
                break;
        }

    }
}
