/*
 * Builds Volley requests whose form body carries the caller's parameters plus game version, domain
 * and SDK version, and whose headers start from a shared default header map. When a response
 * arrives, parseNetworkResponse decodes the body and logs it, sends a service-monitoring record
 * for most URLs, and parses the body into a JSONObject. deliverResponse then adds the network time
 * and hands the object to the listener. Transport failures and parse failures both go through
 * sendFailureServiceMonitoring before the error listener hears of them. setAuth writes into the
 * same map that getHeaders returns, so it has to run before the request is queued.
 */
package com.caltanix.sdk.internal;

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
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGJsonRequest extends Request<JSONObject> implements Proguard {

    /**
     * Receives the parsed JSON on success; each constructor sets it, and only deliverResponse
     * calls it.
     */
    private Response.Listener<JSONObject> listener;
    /**
     * Copied from the Volley response in parseNetworkResponse. It stays 0 when no response was
     * parsed, so failure records then report a latency of 0 and deliverResponse skips adding it.
     */
    private long netWorkTimeMs = 0;//网络请求时间
    /**
     * Wall-clock time at construction, sent as the request timestamp in every monitoring record;
     * it includes time spent waiting in the queue as well as time on the network.
     */
    private long requestStartTs = 0;

    //header的数据
    private Map<String, String> headers;
    //请求的参数
    private Map<String, String> parameters = new HashMap<>();

    /**
     * Accepts any Volley method and uses a 20-second timeout. With maxRetries 1 and multiplier
     * 1.0, DefaultRetryPolicy allows one retry whose timeout grows to 20000 + 20000 × 1.0 = 40000
     * ms.
     */
    public CGJsonRequest(int method, String url, Map<String, String> parameters, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        // The three common keys are written into the caller's own map, and that map is then kept,
        // so the caller sees them too and a later signature over that map includes them. A null
        // map leaves parameters as the empty HashMap and adds nothing.
        if (parameters != null) {
            String appVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            // Falls back to 0.0.1 when the version name is empty or fails the LibStringUtil
            // version check, so game_version is never empty.
            if (TextUtils.isEmpty(appVersion) || !LibStringUtil.isMoreDigitVersion(appVersion)) {
                appVersion = "0.0.1";
            }
            parameters.put("game_version", appVersion);
            //domain
            parameters.put("domain", "funsdk");

            //sdk version参数
            parameters.put("sdk_version", ContextConstantUtils.getSdkVersion());
            this.parameters = parameters;
        }

        // Copies the shared headers into a fresh map, so setAuth changes only this request and not
        // the shared map.
        this.headers = new HashMap<>();
        HashMap<String, String> headerHashMap = ContextConstantUtils.getRequestHeader();
        if (headerHashMap != null && headerHashMap.size() > 0) {
            this.headers.putAll(headerHashMap);
        }
        setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
    }

    /**
     * Always POST, with the caller's timeout in milliseconds for the first attempt; otherwise it
     * works like the first constructor.
     */
    public CGJsonRequest(String url, int timeOut, Map<String, String> parameters, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (parameters != null) {
            String appVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            if (TextUtils.isEmpty(appVersion) || !LibStringUtil.isMoreDigitVersion(appVersion)) {
                appVersion = "0.0.1";
            }
            parameters.put("game_version", appVersion);
            //domain
            parameters.put("domain", "funsdk");

            //sdk version参数
            parameters.put("sdk_version", ContextConstantUtils.getSdkVersion());
            this.parameters = parameters;
        }

        this.headers = new HashMap<>();
        HashMap<String, String> headerHashMap = ContextConstantUtils.getRequestHeader();
        if (headerHashMap != null && headerHashMap.size() > 0) {
            this.headers.putAll(headerHashMap);
        }
        setRetryPolicy(new DefaultRetryPolicy(timeOut, 1, 1.0f));
    }

    /**
     * Always POST with a 10-second first attempt; CGURLRequestUtils uses this constructor and then
     * replaces the policy with a 20-second one.
     */
    public CGJsonRequest(String url, Map<String, String> parameters, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (parameters != null) {
            String appVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            if (TextUtils.isEmpty(appVersion) || !LibStringUtil.isMoreDigitVersion(appVersion)) {
                appVersion = "0.0.1";
            }
            parameters.put("game_version", appVersion);
            //domain
            parameters.put("domain", "funsdk");

            //sdk version参数
            parameters.put("sdk_version", ContextConstantUtils.getSdkVersion());
            this.parameters = parameters;
        }

        this.headers = new HashMap<>();
        HashMap<String, String> headerHashMap = ContextConstantUtils.getRequestHeader();
        if (headerHashMap != null && headerHashMap.size() > 0) {
            this.headers.putAll(headerHashMap);
        }
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
    }

    /**
     * Returns the possibly empty parameter map. getBody builds the body itself, but the monitoring
     * code reads service_name and the key set from here.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Builds form-encoded text, for example a=1&b=x+y from {a=1, b=x y}; pairs appear in the
        // map's iteration order.
        StringBuilder encodedBody = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodedBody.length() > 0) {
                    encodedBody.append('&');
                }
                encodedBody.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedBody.append('=');
                encodedBody.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            //发送体
            LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("report getBody:%s",
                    parameters.keySet()));
            // The text is already percent-encoded ASCII, so the default-charset bytes equal the
            // ASCII bytes.
            return encodedBody.toString().getBytes();
        } catch (UnsupportedEncodingException uee) {
            // Java guarantees UTF-8 support, so this branch is not expected to run; if it did, the
            // request would have a null body.
            uee.printStackTrace();
            return null;
        }
    }

    /**
     * 返回数据的结果
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Stored first, so deliverResponse and any failure record see the real latency even
            // when parsing fails later.
            netWorkTimeMs = response.networkTimeMs;
            // Decodes with the charset from the response headers, so the JSON text matches what
            // the server declared; without one, as UTF-8.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Responses from these two tracing endpoints only log the whole text; they skip the
            // monitoring record.
            if ("https://trace-one.example/ts".equals(getUrl()) || "https://trace-two.example/ts".equals(getUrl())) {
                //返回体
                LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("report original data:%s"
                        , TextUtils.isEmpty(jsonString) ? "null" : jsonString));
            } else {
                // Stays empty when the parameters carry no service_name key.
                String serviceName = "";
                try {
                    if (getParams().containsKey("service_name")) {
                        serviceName = getParams().get("service_name");
                    }
                    // Serialized only to measure the request size; {a=1} becomes {"a":"1"}, which
                    // counts as 9 characters.
                    JSONObject requestBody = new JSONObject(getParams());
                    //返回体
                    LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("report original url:%s, data size:%s"
                            , getUrl()
                            , TextUtils.isEmpty(jsonString) ? "null" : jsonString.length()));

                    // The status is recorded as success only for exactly 200, so any other 2xx
                    // code, such as 204, counts as failure.
                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(serviceName)//api
                            .setHttpUrl(getUrl())//接口地址
                            .setHttpStatus(response.statusCode == 200 ? "success" : "failure")//状态码
                            .setHttpLatency((int) netWorkTimeMs)//网络耗时
                            .setRequestSize(requestBody.toString().length())//请求体大小
                            .setResponseSize(jsonString.length())//返回体大小
                            .setTargetUserId(String.valueOf(getParams().keySet()))//上下文信息
                            .setRequestId(DeviceUtils.createUuid())//请求id
                            .setGameserverId("sdk")//游戏服务器col
                            .setRequestTs(requestStartTs)//客户端请求ts
                            .setReceivedTs(System.currentTimeMillis());//客户端收到ts
                    // The server's own code replaces the HTTP status. A value of 1 means success
                    // and is not attached; see getErrorCode for how other codes are chosen.
                    int code = getErrorCode(jsonString, response.statusCode);
                    if (code != 1) {
                        builder.errorCode(code);
                    }
                    CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            }
            // Parsing happens after monitoring, so a body that is not JSON is reported once above
            // with its HTTP status and then again as a failure by the catch below.
            JSONObject jsonObject = new JSONObject(jsonString);
            // Cache headers come from the HTTP response, so Volley's cache can store the entry.
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            // Volley hands the ParseError to the error listener instead of calling
            // deliverResponse.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Starts from the HTTP status and replaces it with the body's status. When that status is 0,
     * it tries error, then code, then data.code. For example, {"status":0,"code":1003} gives 1003
     * and {"status":1} gives 1, while a body with no status key, or one that is not JSON, keeps
     * the HTTP status, such as 200.
     */
    private int getErrorCode(String jsonString, int statusCode) {
        int code = statusCode;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("status")) {
                code = jsonObject.optInt("status");
                if (code == 0) {//失败的情况
                    if (jsonObject.has("error")) {
                        code = jsonObject.optInt("error");
                    } else if (jsonObject.has("code")) {
                        code = jsonObject.optInt("code");
                    } else if (jsonObject.has("data")) {
                        JSONObject errorData = jsonObject.optJSONObject("data");
                        if (errorData != null) {
                            if (errorData.has("code")) {
                                code = errorData.optInt("code");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any parse error it logs and returns the HTTP status unchanged.
            LogUtil.terminal(LogUtil.LogType.e, null, "CGJsonRequest"
                    , String.format("getErrorCode:%s;Error:%s"
                            , TextUtils.isEmpty(jsonString) ? "null" : jsonString
                            , e.getMessage()));
        }
        return code;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // The key is added only when a network time was recorded, so listeners see
            // network_time_ms next to the server's own fields.
            if (netWorkTimeMs > 0) {
                response.put("network_time_ms", netWorkTimeMs);
            }
            listener.onResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // The listener still receives the response if adding the key fails.
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Volley calls this for transport and HTTP errors before the error listener. Monitoring
        // runs first, then the default implementation returns the same error.
        volleyError.printStackTrace();
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    /**
     * Returns the live map, so an Authorization value added by setAuth before sending goes out
     * with the request.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Replaces any Authorization value copied from the shared headers.
     */
    public void setAuth(String signature) {
        headers.put("Authorization", signature);
    }

    /**
     * Builds a failure record with response size 0 and the exception text as response data.
     * Everything is inside a catch, so a monitoring problem never replaces the original error.
     */
    private void sendFailureServiceMonitoring(Exception e) {
        try {
            JSONObject requestBody = new JSONObject(getParams());
            // Defaults to unknown here, whereas the success path uses an empty name.
            String serviceName = "unknown";
            if (requestBody.has("service_name")) {
                serviceName = getParams().get("service_name");
            }
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)//api
                    .setHttpUrl(getUrl())//接口地址
                    .setHttpStatus("failure")//状态码
                    .setHttpLatency((int) netWorkTimeMs)//网络耗时
                    .setRequestSize(requestBody.toString().length())//请求体大小
                    .setResponseSize(0)//返回体大小
                    .setTargetUserId(String.valueOf(getParams().keySet()))//上下文信息
                    .setRequestId(DeviceUtils.createUuid())//请求id
                    .setGameserverId("sdk")//游戏服务器col
                    .setRequestTs(requestStartTs)//客户端请求ts
                    .setReceivedTs(System.currentTimeMillis())//客户端收到ts
                    .setResponseData(String.format("parseNetworkError data:%s", e.toString()));
            // A VolleyError that carries a response gives its HTTP status, such as 500. A
            // NoConnectionError without one gives the SDK's connect-failure code. Anything else
            // stays 0, including the JSON and encoding exceptions passed from
            // parseNetworkResponse.
            int code = 0;
            if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
                code = ((VolleyError) e).networkResponse.statusCode;
            } else if (e instanceof NoConnectionError) {
                code = CGError.FailedToConnectToAccountServer.getErrCode();
            }
            builder.errorCode(code);
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
            LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("service_name: %s,parseNetworkError data:%s"
                    , serviceName
                    , e.toString()));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

}
