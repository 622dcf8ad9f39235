/*
 * Shows one of two web pages in a WebView, picked by the string extra "privacy_policy". The value
 * "privacy_policy" loads the privacy policy URL and "user_agreement" loads the user agreement URL,
 * each with its own title. Any other value, or no extra, leaves the title unset and loads nothing.
 * onCreate binds the views, configures the WebView, then loads the page. onResume and onDestroy
 * manage WebView timers and teardown.
 */
package com.calvovex.videoconference.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.api.ApiClient;

public class PrivacyServiceActivity extends BaseActivity {
    private RelativeLayout titleBack;
    private TextView titleText;
    private WebView webView;

    /**
     * Runs from onCreate before loadUrl, so JavaScript, DOM storage and the zoom and viewport
     * settings are in force for the first page load.
     */
    private void configureWebView() {
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        this.webView.setVisibility(View.VISIBLE);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        this.titleBack = findViewById(R.id.iv_title_back);
        // The back area only closes this screen, which then runs onDestroy's WebView cleanup.
        this.titleBack.setOnClickListener(view -> finish());
        this.titleText = findViewById(R.id.tv_title_name);
        this.webView = findViewById(R.id.webview);
        configureWebView();
        // The same string is used as the extra key and as one of the two accepted values. A
        // missing extra gives null, which matches neither branch.
        String action = getIntent().getStringExtra("privacy_policy");
        if ("privacy_policy".equals(action)) {
            this.titleText.setText(R.string.tv_privacy);
            this.webView.loadUrl(ApiClient.PRIVACY_POLICY_URL);
        } else if ("user_agreement".equals(action)) {
            this.titleText.setText(R.string.tv_agreement);
            this.webView.loadUrl(ApiClient.USER_AGREEMENT_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timers paused when an earlier page closed run again while a page shows.
        this.webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check plus nulling the field afterwards makes this cleanup run once.
        // pauseTimers pauses timers for every WebView in the process, not only this one; onResume
        // resumes them.
        if (this.webView != null) {
            // History, cache and memory are cleared and timers paused before destroy, because a
            // WebView must not be called after destroy.
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.freeMemory();
            this.webView.pauseTimers();
            this.webView.destroy();
            this.webView = null;
        }
    }
}
