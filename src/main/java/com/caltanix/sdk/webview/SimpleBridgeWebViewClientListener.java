package com.caltanix.sdk.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Page events of a CGSWebView, handed on by its WebViewClient. Each method does what the
 * WebView would do by default; override the ones you need.
 */
public class SimpleBridgeWebViewClientListener {

    /**
     * Returning false lets the WebView load the URL itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    /**
     * This is the older callback, which platforms without the request overload call instead.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * @return true when the listener handled the error (proceeded or cancelled)
     */
    public boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // False leaves the error to the default handling, which cancels the load. A listener
        // returning true must itself call proceed or cancel on the handler.
        return false;
    }
}
