/*
 * Shows a web page for one house. The toolbar title is picked from the "method" extra and the
 * WebView loads the "url" extra. The back arrow finishes the activity. onResume and onPause report
 * the page to analytics under one fixed name, whatever title is shown.
 */
package com.talrivio.talrivio.discovery;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;

/**
 * One house's detail page: the "url" extra in a WebView, titled by the "method" extra
 * (house-new, house-old, house-rent).
 */
public class HouseDetailActivity extends BaseFragmentActivity
{
    private WebView mWebView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        initToolBar();
        mWebView = (WebView)findViewById(R.id.webview);
        Utils.initWebView(mWebView);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void initToolBar()
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        title = (TextView)findViewById(R.id.title);
        title.setText(titleOf(getIntent().getStringExtra("method")));
    }

    /**
     * Maps the three known methods to their titles, and anything else, null included, to the
     * generic detail title: "house-rent" gives 租房, while a missing extra gives 房屋详情.
     */
    private static String titleOf(String method)
    {
        if ("house-new".equals(method))
        {
            return "新房";
        }
        if ("house-old".equals(method))
        {
            return "二手房";
        }
        if ("house-rent".equals(method))
        {
            return "租房";
        }
        return "房屋详情";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Page start and page end are paired across onResume and onPause, so the visit is timed
        // only while the screen is in front.
        MobclickAgent.onPageStart("房屋详情");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("房屋详情");
        MobclickAgent.onPause(this);
    }
}
