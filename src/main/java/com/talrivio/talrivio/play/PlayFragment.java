/*
 * Hosts a two-page ViewPager with two header tabs: the first page is a ChoiceFragment and the
 * second a Play_DiscoveryFragment. Tapping a tab only moves the pager; the page-change listener
 * then recolours the headers, so swipes and taps share one highlight path. resetTextView greys
 * both tabs and hides both indicators before one tab is marked orange and its indicator shown. The
 * views are looked up in onCreateView and wired in onActivityCreated, which must run after them.
 */
package com.talrivio.talrivio.play;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;

public class PlayFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PlayFragment.class.getName();
    private RelativeLayout ll_choice;
    private RelativeLayout ll_discovery;
    private ViewPager pager;
    private TextView choiceText;
    private TextView discoveryText;
    private ImageView choiceView;
    private ImageView discoveryView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_play, container, false);
        ll_choice = (RelativeLayout) view.findViewById(R.id.ll_choice);
        ll_discovery = (RelativeLayout) view.findViewById(R.id.ll_discovery);
        choiceText = (TextView) view.findViewById(R.id.choiceText);
        discoveryText = (TextView) view.findViewById(R.id.discoveryText);
        choiceView = (ImageView) view.findViewById(R.id.choiceView);
        discoveryView = (ImageView) view.findViewById(R.id.discoveryView);
        pager = (ViewPager) view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view field is already set.
        initData();
    }

    private void initData() {
        // The first page is highlighted by hand here because the page-change listener is not
        // called for the page shown at the start.
        resetTextView();
        choiceText.setTextColor(getResources().getColor(R.color.orange));
        choiceView.setVisibility(View.VISIBLE);
        ll_choice.setOnClickListener(this);
        ll_discovery.setOnClickListener(this);
        // The pages are child fragments of this one, so their lifecycle follows this fragment's.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each call builds a new page; only positions 0 and 1 occur, since getCount
                // returns 2.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new ChoiceFragment();
                        break;

                    case 1:
                        fragment = new Play_DiscoveryFragment();
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // There are no titles; the header views act as the tabs.
                return null;
            }
        });
        // Fires both for swipes and for the setCurrentItem calls made in onClick.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Clearing both tabs first keeps exactly one tab highlighted.
                resetTextView();
                switch (position) {
                    case 0:
                        choiceText.setTextColor(getResources().getColor(R.color.orange));
                        choiceView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        discoveryText.setTextColor(getResources().getColor(R.color.orange));
                        discoveryView.setVisibility(View.VISIBLE);
                        break;
                }
            }

        });
    }

    private void resetTextView() {
        choiceText.setTextColor(getResources().getColor(R.color.deepgrey));
        discoveryText.setTextColor(getResources().getColor(R.color.deepgrey));
        choiceView.setVisibility(View.GONE);
        discoveryView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_choice:
                // Passing true animates the move, and the page-change listener then updates the
                // header.
                pager.setCurrentItem(0, true);
                break;

            case R.id.ll_discovery:
                pager.setCurrentItem(1, true);
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The page timing started here is closed in onPause under the same page name.
        MobclickAgent.onPageStart("玩乐");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("玩乐");
        MobclickAgent.onPause(getContext());
    }
}
