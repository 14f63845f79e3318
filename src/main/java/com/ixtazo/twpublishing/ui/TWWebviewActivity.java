/*
 * Loads the URL passed in WEB_URL into a WebView with JavaScript turned on and hides the progress
 * view when a page finishes. Back walks the WebView history before it leaves the activity.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtazo.twpublishing.R;

/**
 * Shows the web page of the WEB_URL extra; its links open in the same view.
 */
public class TWWebviewActivity extends AppCompatActivity {

    public static final String WEB_URL = "WEB_URL";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final View progress = findViewById(R.id.webviewProgress);
        mWebView = findViewById(R.id.webviewPage);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each link itself, so links do not open in
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every page that finishes, later navigations included; the progress
                // view is only hidden here and never shown again.
                progress.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra(WEB_URL));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
