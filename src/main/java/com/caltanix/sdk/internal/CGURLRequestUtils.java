/*
 * Sends a signed POST through CGJsonRequest and turns the server's JSON envelope into a success
 * callback or a CGError callback. A status of 1 passes the data object to onSuccess. Any other
 * status is mapped through the error field, using the data message as text. JSON that lacks these
 * fields, and every transport failure, becomes a fixed CGError value.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装 url请求的工具类， 包含异常回调
 */
public class CGURLRequestUtils {

    /**
     * The callback may be null; each branch checks it before calling.
     */
    public static void CGJsonRequest(String url, final Map<String, String> params, final URLRequestCallBack callBack){
        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws when status is missing or not numeric, which leads to the
                    // parse-failure branch below; status 1 also requires a data object.
                    int status = response.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, CGShortLinkManager.LOG_TAG, "json request callback response = " + response.toString());

                        JSONObject json = response.getJSONObject("data");
                        if (callBack != null) {
                            callBack.onSuccess(json);
                        }
                    } else {
                        int error = response.getInt("error");
                        // 9: IP 被锁定
                        if (error == 9) {
                            if (callBack != null) {
                                callBack.onFail(CGError.IpStateLocked);
                            }

                            return;
                        }

                        // Any other error number is wrapped with the message from data.msg, or
                        // with an empty message.
                        CGError err = CGError.createUnKnowError(error, getErrorMsg(response));
                        if (callBack != null) {
                            callBack.onFail(err);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CGError err = CGError.FailedToParseAccountResponse;
                    err.setExtra(e.getLocalizedMessage());
                    if (callBack != null) {
                        callBack.onFail(err);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // Every transport or HTTP failure maps to the same connect-failure error, whatever
                // the status code.
                CGError err = CGError.FailedToConnectToAccountServer;
                if (callBack != null) {
                    callBack.onFail(err);
                }

            }
        });

        // Signing happens after construction because the constructor has already added
        // game_version, domain and sdk_version to a non-null params map, so the signature covers
        // the fields that are actually sent.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        // Replaces the constructor's 10-second policy, giving one retry: 20 s for the first
        // attempt, then 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        NetworkUtils.add(request);
    }

    /**
     * Returns data.msg, or an empty string when data or msg is absent.
     */
    public static String getErrorMsg(JSONObject response) {
        String msg = "";
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            msg = data.optString("msg", "");
        }

        return msg;
    }


}
