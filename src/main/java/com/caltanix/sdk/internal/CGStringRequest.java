/*
 * Volley string request that also carries a string body encoded as UTF-8; the shorter constructor
 * fixes the method to POST.
 */
package com.caltanix.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.nio.charset.StandardCharsets;

/**
 * 以字符串为请求体、以字符串为结果的请求
 */
public class CGStringRequest extends StringRequest implements Proguard {

    private final String body;

    public CGStringRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    public CGStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, body, listener, errorListener);
    }

    @Override
    public byte[] getBody() {
        // A null body makes getBody return null, which Volley treats as a request with no body
        // rather than an empty one.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}
