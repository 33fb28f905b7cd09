/*
 * Opens a headline ad's link. It shows a toolbar with a back arrow that finishes the activity and
 * a title from a string resource, and a WebView loads the "url" extra.
 */
package com.talrivio.talrivio.headline;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;

/**
 * The headline ad's page: a toolbar with back and a WebView that loads the "url" extra (the ad's link).
 */
public class ADActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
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
        ((TextView) findViewById(R.id.title)).setText(R.string.head_ad_title);

        WebView webView = (WebView) findViewById(R.id.webview);
        Utils.initWebView(webView);
        // A plain WebViewClient keeps links that the ad page opens inside this WebView rather than
        // a browser. This screen sends no analytics.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
