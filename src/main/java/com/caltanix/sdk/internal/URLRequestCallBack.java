/*
 * Receives a request's outcome: the data object on success, the error on failure.
 */
package com.caltanix.sdk.internal;

import com.caltanix.sdk.CGError;

import org.json.JSONObject;

/**
 * CGURLRequestUtils 请求的结果：成功时给出 data，失败时给出错误
 */
public interface URLRequestCallBack {
    void onSuccess(JSONObject data);

    void onFail(CGError error);
}
