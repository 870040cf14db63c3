package com.caltanix.sdk.protocol.impl;

/**
 * Network calls that a page makes through the CGSWebView bridge; the handler names are the method
 * names and the data is the call's JSON parameters.
 */
public interface CGSWebViewBridgeNetworkProtocol {
    /**
     * Each method name is also its handler name on the page, so renaming a method breaks the
     * page's call.
     */
    void requestWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback);

    void downloadFileWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback);

    void uploadFileWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback);

    void cipherRequestWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback);

    void downloadImageToAlbumWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback);
}
