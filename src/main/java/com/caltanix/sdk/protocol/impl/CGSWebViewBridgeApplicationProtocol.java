package com.caltanix.sdk.protocol.impl;

/**
 * Application calls that a page makes through the CGSWebView bridge. The CGID page uses none.
 */
public interface CGSWebViewBridgeApplicationProtocol {
}
