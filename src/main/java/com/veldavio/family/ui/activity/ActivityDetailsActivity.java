/*
 * Opens the URL from the "contentUrl" extra in a WebView with JavaScript enabled, and keeps
 * followed links inside it. Back steps through the page history before leaving the screen. Nothing
 * loads when the extra is missing or empty.
 */
package com.veldavio.family.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

/**
 * 活动详情页，显示活动的网页
 */
public class ActivityDetailsActivity extends BaseActivity {

    private WebView wvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_details);
        setHeadTitle("活动详情");
        showBack(true);

        wvContent = (WebView) findViewById(R.id.wvActivityContent);
        wvContent.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, followed links would leave the app for an external browser.
        wvContent.setWebViewClient(new WebViewClient());

        String contentUrl = getIntent().getStringExtra("contentUrl");
        if (!TextUtils.isEmpty(contentUrl)) {
            wvContent.loadUrl(contentUrl);
        }
    }

    @Override
    public void onBackPressed() {
        if (wvContent.canGoBack()) {
            wvContent.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super so its resources are released with the screen.
        wvContent.destroy();
        super.onDestroy();
    }
}
