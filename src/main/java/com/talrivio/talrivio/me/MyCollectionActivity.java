/*
 * Shows two collection lists in a swipeable ViewPager with a two-tab header above it. onCreate
 * builds the toolbar, looks up the views, then wires the pager. initData puts a
 * Circle_CollectionFragment and a Play_CollectionFragment into mDatas, and that order fixes them
 * as pages 0 and 1. Tapping a tab moves the pager through onClick. Every page change, whether from
 * a swipe or a tap, runs resetTextView and then highlights the matching tab, so the highlight
 * always follows the pager.
 */
package com.talrivio.talrivio.me;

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

import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = MyCollectionActivity.class.getName();
    private TextView title;
    private RelativeLayout ll_circle, ll_play;
    private TextView circleText, playText;
    private ImageView circleView, playView;
    private ViewPager pager;
    private FragmentPagerAdapter mAdapter;

    private Circle_CollectionFragment circleCollectionFragment;
    private Play_CollectionFragment playCollectionFragment;

    /**
     * Backing list for the pager adapter; index 0 is the circle page and index 1 the play page,
     * matching the cases in onClick and onPageSelected.
     */
    private List<Fragment> mDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_mycollection);
        initToolBar();
        // initView must run before initData, because initData reads the views that initView looks
        // up.
        initView();
        initData();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCollectionActivity.this.finish();
            }
        });

    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);

        ll_circle = (RelativeLayout) findViewById(R.id.ll_circle);
        ll_play = (RelativeLayout) findViewById(R.id.ll_play);

        circleText = (TextView) findViewById(R.id.circleText);
        playText = (TextView) findViewById(R.id.playText);

        circleView = (ImageView) findViewById(R.id.circleView);
        playView = (ImageView) findViewById(R.id.playView);

        pager = (ViewPager) findViewById(R.id.pager);
    }

    private void initData() {
        Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        title.setText("我的收藏");


        mDatas = new ArrayList<>();

        circleCollectionFragment = new Circle_CollectionFragment();
        playCollectionFragment = new Play_CollectionFragment();

        mDatas.add(circleCollectionFragment);
        mDatas.add(playCollectionFragment);

        // The adapter reads straight from mDatas, so the page count is the list size, which is two
        // here.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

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

        // The page-change listener is not called for the page shown first, so tab 0 is highlighted
        // by hand here to match page 0.
        resetTextView();
        circleText.setTextColor(getResources().getColor(R.color.orange));
        circleView.setVisibility(View.VISIBLE);

        ll_circle.setOnClickListener(this);
        ll_play.setOnClickListener(this);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears both tabs first so that only the selected one ends up orange with its
                // indicator visible; a position other than 0 or 1 would leave both grey.
                resetTextView();

                switch (position) {
                    case 0:
                        circleText.setTextColor(getResources().getColor(R.color.orange));
                        circleView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        playText.setTextColor(getResources().getColor(R.color.orange));
                        playView.setVisibility(View.VISIBLE);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Puts both tabs in the unselected state: deep grey text, and indicator images set to GONE so
     * they take no layout space.
     */
    private void resetTextView() {
        circleText.setTextColor(getResources().getColor(R.color.deepgrey));
        playText.setTextColor(getResources().getColor(R.color.deepgrey));
        circleView.setVisibility(View.GONE);
        playView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_circle:
                // Smooth-scrolls to the page; the onPageSelected call that follows updates the tab
                // highlight, so no highlight is set here.
                pager.setCurrentItem(0, true);
                break;
            case R.id.ll_play:
                pager.setCurrentItem(1, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name given here must equal the one passed to onPageEnd in onPause, so the
        // analytics library can pair the two calls.
        MobclickAgent.onPageStart("我的收藏");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的收藏");
        MobclickAgent.onPause(this);
    }


}
