/*
 * Holds one page-requested HTTP request together with the callback that receives its answer.
 */
package com.caltanix.sdk.account.cgid.protocol.network;

import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request that the page asks for through the bridge.
 */
public class CGSWebViewRequestBean {
    public boolean sign;
    public String url;
    public String method;
    /** Seconds. */
    public int timeout;
    public Map<String, String> header = new HashMap<>();
    public Map<String, String> parameters;
    public String parametersStr;
    public CGSWVJBResponseCallback callback;

    @Override
    public String toString() {
        // Only key sets are printed, so header and parameter values, parametersStr and the
        // callback stay out of logs; parameters may be null here, while header starts as an empty
        // map.
        return "CGSWebViewRequestBean{sign=" + sign + ", url=" + url + ", method=" + method
                + ", timeout=" + timeout + ", header=" + header.keySet()
                + ", parameters=" + (parameters == null ? null : parameters.keySet()) + "}";
    }
}
