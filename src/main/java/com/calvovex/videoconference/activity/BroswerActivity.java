/*
 * Hosts a full-screen WebView that loads a fixed home address on create, and again whenever the
 * activity receives a new intent. setupWebView turns on JavaScript, DOM storage and zoom, replaces
 * the user agent, and installs a client that swallows links ending in common file extensions. The
 * back control walks WebView history before closing the activity.
 */
package com.calvovex.videoconference.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.util.Logger;

public class BroswerActivity extends BaseActivity {

    private WebView webView;
    /**
     * Both onCreate and onNewIntent load this address, so a new intent always returns the page to
     * it.
     */
    private String homeUrl = "http://www.portal.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);
        webView = (WebView) findViewById(R.id.webview);
        setupWebView();

        webView.loadUrl(homeUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timers paused when a privacy page closed run again while this page shows.
        webView.resumeTimers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onCreate has normally set webView already. This branch only runs while it is still null;
        // it looks up and configures the view before loading.
        if (webView == null) {
            webView = (WebView) findViewById(R.id.webview);
            setupWebView();
        }

        webView.loadUrl(homeUrl);
    }

    @SuppressLint("setJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webView.setVisibility(View.VISIBLE);
        webSetting.setSupportZoom(true);
        webSetting.setDomStorageEnabled(true);
        webView.requestFocus();
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportZoom(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // The default user agent is logged before it is replaced, so the log shows what the
        // WebView would have sent.
        Logger.info("xxx", webSetting.getUserAgentString());
        webSetting.setUserAgentString("windows");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("protal_wifi_activity", "url = " + url);

                // Returning true for these extensions tells the WebView the load is handled, so
                // such links are not opened in the page and nothing else handles them here. All
                // other URLs fall through to default handling.
                if (url.endsWith(".apk") || url.endsWith(".mp3") || url.endsWith(".zip") || url.endsWith(".rar")
                        || url.endsWith(".mp4") || url.endsWith(".iso") || url.endsWith(".avi") || url.endsWith(".txt")
                        || url.endsWith(".exe") || url.endsWith(".doc") || url.endsWith(".pdf")|| url.endsWith(".rmvb")
                        || url.endsWith(".wav")|| url.endsWith(".flv")|| url.endsWith(".ipa")) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
    }

    /**
     * Steps back one page while WebView history allows it. On the first page it falls back to
     * onClickCloseBtn, which runs the normal back handling.
     */
    public void onClickBackBtn(View view) {
        if (webView.canGoBack()) {
            Log.i("protal_wifi_activity", "onClickBackBtn");
            webView.goBack();
        } else {
            onClickCloseBtn(view);
        }
    }

    public void onClickCloseBtn(View view) {
        onBackPressed();
    }
}
