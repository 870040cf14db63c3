package com.caltanix.sdk.webview;

/**
 * Answer to one bridge call: to the page's callback, or from the page to a native callHandler.
 */
public interface CallBackFunction {
    /**
     * Data is null when the answer carried no responseData.
     */
    void onCallBack(String data);
}
