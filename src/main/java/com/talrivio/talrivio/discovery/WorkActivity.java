/*
 * Shows the job list page from Urls.findWork under a fixed title, with a back arrow that finishes
 * the activity. Every link tapped in the page loads into the same WebView, so detail pages open
 * here and stay in the WebView's own history. Analytics page start and end bracket the time the
 * screen is visible.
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
import com.talrivio.talrivio.config.Urls;

/**
 * 找工作: the job list page; its links (the detail pages) open in the same WebView.
 */
public class WorkActivity extends BaseFragmentActivity
{
    private WebView mWebView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        initToolBar();
        initWebView();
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
        title.setText("找工作");
    }

    private void initWebView()
    {
        mWebView = (WebView)findViewById(R.id.webview);
        Utils.initWebView(mWebView);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.loadUrl(Urls.findWork);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The page name matches the title, and onPause ends the same name.
        MobclickAgent.onPageStart("找工作");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("找工作");
        MobclickAgent.onPause(this);
    }
}
