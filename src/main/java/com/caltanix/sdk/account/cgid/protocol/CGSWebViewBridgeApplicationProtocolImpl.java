package com.caltanix.sdk.account.cgid.protocol;

import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeApplicationProtocol;

/**
 * The CGID page's application protocol: it has no application calls.
 */
public class CGSWebViewBridgeApplicationProtocolImpl implements CGSWebViewBridgeApplicationProtocol {
}
