package com.caltanix.sdk.webview;

/**
 * Native handler of one message name that the page sends through the bridge.
 */
public interface BridgeHandler {
    /**
     * @param data     the message's data as the page sent it
     * @param function answers the page's callback
     */
    void handler(String data, CallBackFunction function);
}
