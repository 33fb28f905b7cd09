/*
 * Shows the discovery screen as three square tiles for work, housing and weather. onCreateView
 * binds the tiles and routes their clicks to onClick. onActivityCreated then applies the icon
 * font, sizes the tiles and fetches the shared request queue. The work and housing tiles first
 * need a logged-in user and a network connection before they open their activities. The weather
 * tile only shows a notice. onResume and onPause report page views to the analytics SDK.
 */
package com.talrivio.talrivio.discovery;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;

/**
 * 发现
 *
 */
public class DiscoveryFragment extends Fragment implements View.OnClickListener
{
    private LinearLayout work;
    private LinearLayout house;
    private LinearLayout weather;
    /**
     * Reused for whichever activity a tile click launches; it is only kept for the latest click.
     */
    private Intent intent;
    private TextView icon_house;
    private TextView icon_weather;
    private TextView icon_work;
    /**
     * Set in onActivityCreated and handed to Utils.login when a tile is tapped without a logged-in
     * user.
     */
    private RequestQueue mRequestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dt_discovery, container, false);

        work = (LinearLayout)view.findViewById(R.id.ll_workauthentication);
        house = (LinearLayout)view.findViewById(R.id.ll_house);
        weather = (LinearLayout)view.findViewById(R.id.ll_weather);
        icon_house = (TextView) view.findViewById(R.id.icon_house);
        icon_weather = (TextView) view.findViewById(R.id.icon_weather);
        icon_work = (TextView) view.findViewById(R.id.icon_workauthentication);

        work.setOnClickListener(this);
        house.setOnClickListener(this);
        weather.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initData();
        // Set after initData; onClick passes this queue to Utils.login, so it is meant to be ready
        // before the first tile tap.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_workauthentication:
                // A uid of "0" is treated as "not logged in": the user gets a toast and the login
                // flow instead of the work page.
                if (App.getUid().equals("0")){
                    Toast.makeText(getActivity(),getString(R.string.loginTip),Toast.LENGTH_SHORT).show();
                    Utils.login(getActivity(), mRequestQueue);
                }else{
                    // The network check runs only for logged-in users, so a logged-out user is
                    // sent to login even when offline.
                    if (!Utils.isNetWork(getContext())){
                        Utils.NetWorkError(getContext());
                    }else{
                        intent = new Intent(getActivity(),WorkActivity.class);
                        startActivity(intent);
                    }
                }

                break;
            case R.id.ll_house:
                // Same login-then-network gate as the work tile, leading to HouseActivity.
                if (App.getUid().equals("0")){
                    Toast.makeText(getActivity(),getString(R.string.loginTip),Toast.LENGTH_SHORT).show();
                    Utils.login(getActivity(), mRequestQueue);
                }else{
                    if (!Utils.isNetWork(getContext())){
                        Utils.NetWorkError(getContext());
                    }else{
                        intent = new Intent(getActivity(),HouseActivity.class);
                        startActivity(intent);
                    }
                }

                break;
            case R.id.ll_weather:
                Toast.makeText(getActivity(),"敬请期待!",Toast.LENGTH_SHORT).show();
                break;

        }
    }

    private void initData()
    {
        // Loads the icon font from assets so the three TextViews can draw glyph icons; it must run
        // after onCreateView has bound those views.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),"iconfont/iconfont.ttf");
        icon_work.setTypeface(typeface);
        icon_house.setTypeface(typeface);
        icon_weather.setTypeface(typeface);
        setWidth(work);
        setWidth(house);
        setWidth(weather);
    }
    private void setWidth(LinearLayout layout)
    {
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Integer division makes every tile a square one third of the screen width, for example
        // 1080 px gives 360 px per side, and 1081 px also gives 360.
        int thirdOfWidth = outMetrics.widthPixels / 3;
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = thirdOfWidth;
        params.height = thirdOfWidth;
        layout.setLayoutParams(params);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The name passed to onPageStart must match the one passed to onPageEnd in onPause, so the
        // visit to this page is counted as one.
        MobclickAgent.onPageStart("发现"); //统计页面
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("发现");
        MobclickAgent.onPause(getContext());
    }
}
