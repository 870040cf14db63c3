/*
 * Defines a Volley request that sends form-encoded parameters, parses the reply body into a Gson
 * JsonElement and reports service-monitoring records through CGRumProxy. The constructors capture
 * the start time, keep the caller's parameter map and copy the shared request headers. The header
 * map stays mutable through getHeaders and setAuth until the request is sent. On a response,
 * parseNetworkResponse records networkTimeMs and sends a monitoring record whose error code comes
 * from getErrorCode, then parses the body. Parse failures and network errors both go through
 * sendFailureServiceMonitoring, which reads the same parameter, start-time and latency fields.
 */
package com.caltanix.sdk.account.cgid.protocol.network.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGSWebJsonRequest extends Request<JsonElement> implements Proguard {

    private static final String TAG = "CGSWebJsonRequest";
    private Response.Listener<JsonElement> listener;
    /**
     * Held by reference, so changes the caller makes to the map before sending reach getParams and
     * getBody.
     */
    private Map<String, String> parameters;
    /**
     * Filled at construction from the shared headers; getHeaders hands out this same map.
     */
    private Map<String, String> headers;
    /**
     * Set only in parseNetworkResponse, so a failure record sent before any response was parsed
     * carries 0 latency.
     */
    private long netWorkTimeMs = 0;
    /**
     * Taken when the request object is built, not when it is sent, and reported as the request
     * timestamp.
     */
    private long requestStartTs = 0;

    /**
     * Sends a POST with a 10000 ms timeout, one retry and a backoff multiplier of 1; a null params
     * map becomes an empty one.
     */
    public CGSWebJsonRequest(String url, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.requestStartTs = System.currentTimeMillis();
        this.listener = listener;

        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<>();
        }

        headers = new HashMap<>();
        // Copying into a new map keeps later setAuth calls and header puts out of the map that
        // ContextConstantUtils returns.
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if (requestHeader != null && requestHeader.size() > 0) {
            headers.putAll(requestHeader);
        }
        this.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
    }

    /**
     * Same as the first constructor, but the timeout in milliseconds comes from the caller.
     */
    public CGSWebJsonRequest(String url, int timeMS, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.requestStartTs = System.currentTimeMillis();
        this.listener = listener;

        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<>();
        }

        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if (requestHeader != null && requestHeader.size() > 0) {
            headers.putAll(requestHeader);
        }
        this.setRetryPolicy(new DefaultRetryPolicy(timeMS, 1, 1.0f));
    }

    /**
     * Takes the HTTP method from the caller and defaults to a 20000 ms timeout, which callers may
     * replace through setRetryPolicy.
     */
    public CGSWebJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.requestStartTs = System.currentTimeMillis();
        this.listener = listener;

        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<>();
        }

        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if (requestHeader != null && requestHeader.size() > 0) {
            headers.putAll(requestHeader);
        }
        this.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    /**
     * Encodes the parameters as key=value pairs joined by '&', in the map's iteration order, with
     * each side URL-encoded as UTF-8. For example, {a="1 2", b="x"} becomes "a=1+2&b=x". An empty
     * map gives an empty body, and the encoding-error path returns null.
     */
    public byte[] getBody() throws AuthFailureError {
        StringBuilder encodeParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodeParams.length() > 0) {
                    encodeParams.append('&');
                }
                encodeParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodeParams.append('=');
                encodeParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // Only parameter names are logged here.
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", parameters.keySet()));
            return encodeParams.toString().getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            // The charset comes from the response's Content-Type header and falls back to UTF-8.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            // For this one fixed endpoint, the raw body is logged and no monitoring record is
            // sent.
            if ("https://devops-ts.example/ts".equals(getUrl())) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", TextUtils.isEmpty(jsonString) ? "null" : jsonString));
            } else {
                try {
                    // A missing service_name reports an empty name here, while the failure path
                    // uses "unknown".
                    String serviceName = getParams().containsKey("service_name") ? getParams().get("service_name") : "";
                    JSONObject reqParams = new JSONObject(getParams());
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data size:%s", TextUtils.isEmpty(jsonString) ? "null" : jsonString.length()));
                    // Only HTTP 200 counts as success. Request size is the length of the
                    // parameters serialized as a JSON object, and the parameter names are sent in
                    // the target user id field.
                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(serviceName)// 接口名称
                            .setHttpUrl(getUrl())// 请求加载的完整地址
                            .setHttpStatus(response.statusCode == HttpURLConnection.HTTP_OK ? "success" : "failure")// 是否成功
                            .setHttpLatency((int) netWorkTimeMs) // 这里采集的是 response.networkTimeMs 从发起请求到收到响应之间的耗时
                            .setRequestSize(reqParams.toString().length()) // 请求参数长度
                            .setResponseSize(jsonString.length()) // 响应参数长度
                            .setTargetUserId(String.valueOf(getParams().keySet())) // 请求参数名
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(this.requestStartTs) // 开始请求接口的时间戳（毫秒）
                            .setReceivedTs(System.currentTimeMillis()); // 收到响应的时间戳（毫秒）

                    // A body-level code of 1 means no error, so only other codes are attached to
                    // the record.
                    int errorCode = getErrorCode(jsonString, response.statusCode);
                    if (errorCode != 1) {
                        builder.errorCode(errorCode);
                    }
                    CGRumProxy.getInstance().traceServiceMonitoring(builder.build());

                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
            }
            // Parsing happens after the monitoring record is sent, so a malformed body on this
            // path yields two records: the one above and the failure record sent from the catch.
            JsonElement data = JsonParser.parseString(jsonString);
            return Response.success(data,
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception e) {
            // json内容解析异常，直接上报
            e.printStackTrace();
            // Any failure in this method, including a malformed body, is passed on to the error
            // listener as a ParseError.
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }


    /**
     * Picks the code to report. A non-zero status in the body wins. With status 0, the first of
     * error, code or data.code that exists wins, or else 0 is used. With no status field, or a
     * body that is not a JSON object, the HTTP status passed in is kept. With HTTP 200,
     * {"status":0,"error":1005} gives 1005, {"status":1} gives 1, and {"ok":true} gives 200.
     */
    private int getErrorCode(String jsonString, int errorCode) {
        int retErrCode = errorCode;
        try {
            JSONObject responseJson = new JSONObject(jsonString);
            if (responseJson.has("status")) {
                // optInt gives 0 when status is not a number, which sends it down the status-zero
                // branch.
                int status = responseJson.optInt("status");
                if (status == 0) {
                    if (responseJson.has("error")) {
                        retErrCode = responseJson.optInt("error");
                    } else if (responseJson.has("code")) {
                        retErrCode = responseJson.optInt("code");
                    } else if (responseJson.has("data")) {
                        JSONObject data = responseJson.optJSONObject("data");
                        if (data != null && data.has("code")) {
                            retErrCode = data.optInt("code");
                        } else {
                            retErrCode = status;
                        }
                    } else {
                        retErrCode = status;
                    }
                } else {
                    retErrCode = status;
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGJsonRequest", String.format("getErrorCode:%s;Error:%s", TextUtils.isEmpty(jsonString) ? "null" : jsonString, e.getMessage()));
        }
        return retErrCode;
    }

    @Override
    protected void deliverResponse(JsonElement response) {
        // A null listener drops the parsed response without notice.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        // Reports the failure before the error is passed on to the error listener.
        sendFailureServiceMonitoring(volleyError);
        //上报后调用父类默认的row网络错误实现
        return super.parseNetworkError(volleyError);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Overwrites any Authorization header copied from the shared headers.
     */
    public void setAuth(String auth) {
        headers.put("Authorization", auth);
    }

    /**
     * Sends one failure record with a response size of 0. Any exception here is caught, so a
     * reporting problem does not change what the listeners receive.
     */
    private void sendFailureServiceMonitoring(Exception volleyError) {
        try {
            JSONObject reqParams = new JSONObject(getParams());
            String serviceName = "unknown";
            if (reqParams.has("service_name")) {
                serviceName = getParams().get("service_name");
            }
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)// 接口名称
                    .setHttpUrl(getUrl())// 请求加载的完整地址
                    .setHttpStatus("failure")// 是否成功
                    .setHttpLatency((int) netWorkTimeMs) // 这里采集的是 response.networkTimeMs 从发起请求到收到响应之间的耗时
                    .setRequestSize(reqParams.toString().length()) // 请求参数长度
                    .setResponseSize(0) // 响应参数长度
                    .setTargetUserId(String.valueOf(getParams().keySet())) // 请求参数名
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(this.requestStartTs) // 开始请求接口的时间戳（毫秒）
                    .setReceivedTs(System.currentTimeMillis()) // 收到响应的时间戳（毫秒）
                    .setResponseData(String.format("parseNetworkError data:%s", volleyError.getMessage())); // 响应内容

            int errorCode;
            // Uses the HTTP status when the server answered. A NoConnectionError without a
            // response maps to the account-server connection code. Anything else, such as a JSON
            // parse exception from parseNetworkResponse, reports 0.
            if (volleyError instanceof VolleyError && ((VolleyError) volleyError).networkResponse != null)  {
                errorCode = ((VolleyError) volleyError).networkResponse.statusCode;
            } else if (volleyError instanceof NoConnectionError) {
                errorCode = CGError.FailedToConnectToAccountServer.getErrCode();
            } else {
                errorCode = 0;
            }
            builder.errorCode(errorCode);
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());

            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("service_name: %s,parseNetworkError data:%s", serviceName, volleyError.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
