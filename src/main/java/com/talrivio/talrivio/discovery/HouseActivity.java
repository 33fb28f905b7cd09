/*
 * Shows the server's house list page in a WebView and turns the page's own links into native
 * screens. initToolBar sets a back arrow and title, and initWebView enables JavaScript and DOM
 * storage before loading Urls.findHouse. MyWebClient intercepts every navigation. Links carrying a
 * method marker are parsed into a detail URL and opened in HouseDetailActivity, while the WebView
 * itself never follows a link.
 */
package com.talrivio.talrivio.discovery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;

public class HouseActivity extends BaseFragmentActivity
{
    private static final String TAG = HouseActivity.class.getName();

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

    /**
     * 初始化Toolbar
     */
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
                // The back arrow simply closes this activity.
                finish();
            }
        });
        title = (TextView)findViewById(R.id.title);
        title.setText("找房子");
    }

    /**
     * 初始化WebView
     */
    private void initWebView()
    {

        mWebView = (WebView)findViewById(R.id.webview);
        // 获得webSettings 对象
        WebSettings webSettings = mWebView.getSettings();
        // 关闭水平\竖直滚动条
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // 允许javaScript 执行，否则js脚本不起任何作用
        webSettings.setJavaScriptEnabled(true);
        // 允许使用DOM存储
        webSettings.setDomStorageEnabled(true);

        // 不保存表单数据
        webSettings.setSaveFormData(false);

        mWebView.setWebViewClient(new MyWebClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.loadUrl(Urls.findHouse);
    }

    /**
     * Adds no overrides, so the WebView gets the default chrome behaviour.
     */
    final class MyWebChromeClient extends WebChromeClient
    {

    }

    final class MyWebClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.e(TAG, "shouldOverrideUrlLoading " + url);

            // Only URLs with this marker are handled; any other URL is just logged, and the true
            // return below drops it.
            if (url.contains("http://talrivio/?method="))
            {
                String[] urlParts = url.split("\\?");
                String[] queryParts = urlParts[1].split("&");
                String[] method = queryParts[0].split("=");
                String[] pids = queryParts[1].split("=");

                String detailUrl = null;
                Intent intent = new Intent(HouseActivity.this, HouseDetailActivity.class);
                if (method[1].equals("house-new"))
                {
                    detailUrl = String.format(Urls.newhouseDetail, pids[1]);
                    intent.putExtra("method", "house-new");
                }
                else if (method[1].equals("house-old"))
                {
                    detailUrl = String.format(Urls.oldDetail, pids[1]);
                    intent.putExtra("method", "house-old");
                } else if (method[1].equals("house-rent")){
                    detailUrl = String.format(Urls.rentDetail, pids[1]);
                    intent.putExtra("method", "house-rent");
                }
                intent.putExtra("url",detailUrl);
                // An unrecognised method leaves detailUrl null, so no activity starts; the "url"
                // extra would have been null.
                if (detailUrl != null)
                {
                    startActivity(intent);
                }
            }
            // Returning true on every path means the WebView never loads a clicked URL itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            //在网页加载的时候，设置禁止加载网络图片
            view.getSettings().setBlockNetworkImage(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            //再将加载图片属性恢复为false
            view.getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart("找房子"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("找房子");
        MobclickAgent.onPause(this);
    }
}
