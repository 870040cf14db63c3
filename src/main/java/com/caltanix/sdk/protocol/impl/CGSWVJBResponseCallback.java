package com.caltanix.sdk.protocol.impl;

import com.google.gson.JsonElement;

/**
 * Answer of a bridge protocol call to the page.
 */
public interface CGSWVJBResponseCallback {
    void success(JsonElement data);

    void fail(String msg);
}
