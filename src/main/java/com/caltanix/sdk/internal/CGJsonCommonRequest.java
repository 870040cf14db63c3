/*
 * Volley POST request that sends a string map as a JSON object body and parses the reply as a
 * JSONObject. getBody builds the body from mParameters. Each attempt times out after 10 seconds,
 * with Volley's default retry count and backoff. parseNetworkResponse decodes the reply with the
 * charset from the response headers and records Volley's network time, which deliverResponse adds
 * to the delivered object as "network_time_ms". Server errors have their body logged but are
 * passed on unchanged.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>向API服务器发送http post json请求</p>
 */

public class CGJsonCommonRequest extends Request<JSONObject> implements Proguard {


    /**
     * <p>constructor</p>
     */
    public CGJsonCommonRequest( String url,  Map<String, String> parameters,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mParameters = parameters;

        // The 10000 ms timeout applies to each attempt; Volley's default retry count and backoff
        // multiplier decide how many retries follow and how the timeout grows on each.
        setRetryPolicy(new DefaultRetryPolicy(JSON_REQUEST_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returned for Volley's use, but getBody is overridden, so the body is JSON rather than
        // form-encoded pairs.
        return mParameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JSONObject requestJson = new JSONObject(mParameters);
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // charset declared in getBodyContentType.
        return requestJson.toString().getBytes();
    }


    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Parsing here only feeds the logs; a failure is printed, and the original error always
        // goes to super unchanged.
        JSONObject jsonObject = null;
        NetworkResponse response = volleyError.networkResponse;
        try {
            // Only ServerError instances that carry a response are logged; other errors such as
            // timeouts pass through without logging.
            if (volleyError instanceof ServerError && response != null) {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, "CGJsonCommonRequest",
                        String.format(Locale.getDefault(), "response.data:%s,response.headers:%s,response.code:%d", response.data, response.headers,response.statusCode));
                jsonObject = new JSONObject(json);
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum,  "CGJsonCommonRequest",
                        "parseNetworkError jsonObject:" + jsonObject.toString(4));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject result = null;
        try {
            // Stored while Volley parses the response and read later in deliverResponse, which
            // Volley calls on its delivery thread.
            netWorkTimeMs = response.networkTimeMs;

            String url = getUrl();
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, "CGJsonRequest", String.format(Locale.getDefault(), "report original url:%s", TextUtils.isEmpty(url) ? "null" : url));

            // Charset comes from response headers (UTF-8 when none is given); a body that is not a
            // JSON object becomes a ParseError for the error listener.
            String jsonData = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum,  "CGJsonCommonRequest", String.format(Locale.getDefault(), "report original data:%s", !TextUtils.isEmpty(jsonData) ? jsonData : "null"));
            result = new JSONObject(jsonData);

            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // Zero means no network time was recorded, so the key is added only for a positive
            // value; the listener's object may therefore carry an extra "network_time_ms" key.
            if (netWorkTimeMs > 0) {
                response.put("network_time_ms", netWorkTimeMs);
            }
            mListener.onResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // If put fails, the listener still gets the response, just without the time key.
            mListener.onResponse(response);
        }

    }

    @Override
    public String getBodyContentType() {
        // Yields "application/json; charset=utf-8".
        return String.format(Locale.getDefault(), "application/json; charset=%s", "utf-8");
    }

    /**
     * 真正发送请求监听
     */
    private Response.Listener<JSONObject> mListener;
    /**
     * post方式的post数据
     */
    private Map<String, String> mParameters;
    /**
     * 默认10s超时时间
     */
    private static final int JSON_REQUEST_TIMEOUT_MS = 10000;

    /**
     * 网络连接用时
     */
    private long netWorkTimeMs = 0;//ms

}
