/*
 * Shows one web page full screen in a WebView built in code, with JavaScript on, taking the URL
 * and an optional window title from the starting intent. Back steps through the page's history
 * before leaving the activity.
 */
package com.melnelia.ane.util;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 应用内网页：显示 extra my_webview_url，标题为 my_webview_title
 */
public class MyWebViewActivity extends Activity {
  private WebView mWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String url = getIntent().getStringExtra("my_webview_url");
    String title = getIntent().getStringExtra("my_webview_title");
    if (title != null) {
      setTitle(title);
    }

    mWebView = new WebView(this);
    mWebView.getSettings().setJavaScriptEnabled(true);
    // Links open inside this page instead of leaving for the browser.
    mWebView.setWebViewClient(new WebViewClient());
    setContentView(mWebView);
    mWebView.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    // With no earlier page in the history, Back falls to the default handling and leaves the
    // activity.
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }
}
