/*
 * Turns incoming deep links into payloads for each link type, and builds short links through a
 * signed server request. onResume reads the link that opened the current activity and picks a
 * parser by the cg_type query value. Each parser stores the link's code, URI or decoded payload in
 * per-type maps and clears the Intent so the link is not handled again. A payload is either read
 * from the link itself or fetched from a per-type request URL using the stored code, then cached
 * and passed to the handler registered for that type. setDelegateMonitorPayloadWithConfig replays
 * or fetches payloads for links that arrived before a handler was registered, reporting goes
 * through reflective calls into a separate BI class, and onDestroy empties all per-type state.
 */
package com.caltanix.sdk.shortlink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every map here is keyed by CGBuildShortLinkType, and the TextUtils.isEmpty checks treat a
 * missing entry and an entry holding "" the same way.
 */
public class CGInnerPeresenter implements IPeresenter {
    /**
     * Holds the last handler registered for each type, including null; a null entry makes the
     * payload methods log and stop as though no handler were registered.
     */
    private HashMap<CGBuildShortLinkType, ICGPayLoadResultHandler> handlerHashMap = new HashMap<>(4);

    /**
     * Cache of payloads already found. Entries are only written when non-empty, and each parser
     * that accepts a new link for a type removes the old entry first, so a payload from an earlier
     * link is not handed out for a new one.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> payloadHashMap = new ConcurrentHashMap<>(4);
    /**
     * Payload fetch URL for each type. It is written only from a non-empty config value, so a
     * later config with an empty URL keeps the earlier one.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> requestPayloadUrlHashMap = new ConcurrentHashMap<>(4);
    /**
     * Link code for each type. Only the CGBuildShortLinkTypeFacebook and
     * CGBuildShortLinkTypeAdjust parsers write here, and the Adjust parser stores "" when the link
     * has no code.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> codeHashMap = new ConcurrentHashMap<>(4);
    /**
     * Only the Adjust parser writes here. It keeps the whole link so that the link's own payload
     * query value can stand in when no code is present or the fetch fails.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, Uri> uriHashMap = new ConcurrentHashMap<>(4);

    /**
     * Host a link must have, together with exactly one path segment, for that segment to be taken
     * as a code in ParseFbPayload.
     */
    private static final String SCHEME_HOST = "links.studio.example";
    private static final String PAYLOAD = "payload";
    private static final String ENCODING = "UTF-8";

    protected CGInnerPeresenter() {
    }

    /**
     * Registers the handler and request URL for the config's type, then delivers anything already
     * known. A cached payload is replayed at once with no error. Otherwise, for
     * CGBuildShortLinkTypeFacebook and CGBuildShortLinkTypeAdjust, a stored code plus a known URL
     * starts a network fetch. This lets a link parsed in onResume before registration still reach
     * the handler. config must be non-null, as toString() and getType() are called on it.
     */
    @Override
    public void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler handler) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("setDelegateMonitorPayloadWithConfig")
                        .logs(String.format("config:%s,handler is %b", config.toString(), handler != null))
                        .build()
        );
        CGBuildShortLinkType type = config.getType();
        //store the delegate
        handlerHashMap.put(type, handler);
        if (!TextUtils.isEmpty(config.getRequestUrl())) {
            requestPayloadUrlHashMap.put(type, config.getRequestUrl());
        }
        LogUtil.terminal(
                new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("setDelegateMonitorPayloadWithConfig")
                        .logs(String.format("%s is %b", type.name(), handlerHashMap.containsKey(type)))
                        .build()
        );
        if (payloadHashMap.containsKey(type) && !TextUtils.isEmpty(payloadHashMap.get(type))) {
            if (handler != null) {
                handler.OnPayLoadResult(null, payloadHashMap.get(type), type);
            }
        } else if (type == CGBuildShortLinkType.CGBuildShortLinkTypeFacebook || type == CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
            // Needs both a code from an earlier link and a URL, which may come from this very
            // config. If either is missing nothing is delivered now, and a later link will start
            // the fetch through its parser.
            if (!TextUtils.isEmpty(codeHashMap.get(type)) && !TextUtils.isEmpty(requestPayloadUrlHashMap.get(type))) {
                //request payload
                getPayloadWithNetWork(type, handler);
            }
        }
    }

    /**
     * Checks the config with isAvailable, which fills missingParams. If the check fails, the
     * handler gets MissingRequiredParams with that text as its extra and a null link, and no
     * request is sent. If it passes, the config's JSON body is flattened to a string map and
     * posted to the config's request URL.
     */
    @Override
    public void buildShortLinkWithConfig(CGShortLinkBaseConfig config, ICGBuildShortLinkResultHandler handler) {
        StringBuilder missingParams = new StringBuilder();
        boolean available = config.isAvailable(missingParams);
        if (available) {
            String requestUrl = config.getRequestUrl();
            // Parameter values must be JSON primitives, since transformJsonToMap reads each one
            // with getAsString.
            Map<String, String> params = transformJsonToMap(config.mJsonObject);
            requestBuildShortLink(requestUrl, params, handler);
        } else {
            CGError error = CGError.MissingRequiredParams;
            error.setExtra(missingParams.toString());
            handler.OnBuildShortLinkResult(error, null);
        }
    }

    /**
     * Adds bi_data to the caller's map, changing that map in place, then signs the full map and
     * hands a Volley JSON request to NetworkUtils.add. The result reaches the handler later,
     * through ParseData or through the error listener.
     */
    private void requestBuildShortLink(String requestUrl, final Map<String, String> finalParams, final ICGBuildShortLinkResultHandler handler) {
        String biData = getBiBaseDataProperties("");
        // bi_data is added only when the reflective lookup returns non-empty text. It is added
        // before signing, so the signature covers it.
        if (!TextUtils.isEmpty(biData))
            finalParams.put("bi_data", biData);
        LogUtil.terminal(LogUtil.LogType.d,
                null,
                CGShortLinkManager.LOG_TAG,
                String.format("BuildShortLink Request URL: %s \n Request parameters: %s",
                        requestUrl, finalParams));

        CGJsonRequest request = new CGJsonRequest(requestUrl, finalParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ParseData(response, finalParams, handler);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGError requestError = CGError.FailedToConnectToAccountServer;
                requestError.setExtra(error.getLocalizedMessage());
                // Transport failures report an empty string as the link, not null.
                handler.OnBuildShortLinkResult(requestError, "");
            }
        });
        // The signature is computed from the map as it stands at this point, so a parameter added
        // after this line would not be covered by it.
        request.setAuth(EncryptionUtils.makeSignatureV3(finalParams));
        // Volley retry settings: a 20 s timeout, one retry and a backoff multiplier of 1.0, so the
        // retry's timeout grows to 20 + 20 × 1.0 = 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
        NetworkUtils.add(request);
    }

    /**
     * Maps the server's status field to a result. Status 1 delivers data.shortlink with no error,
     * 9 gives IpStateLocked, and any other number goes through CGError.fromCode; error results
     * carry an empty link. A missing status, data object or shortlink string raises JSONException,
     * which yields FailedToParseAccountResponse with the exception message as its extra.
     */
    public void ParseData(JSONObject response, final Map<String, String> finalParams, ICGBuildShortLinkResultHandler handler) {
        try {
            int status = response.getInt("status");
            if (status == 1) {  // success
                LogUtil.terminal(LogUtil.LogType.d,
                        null,
                        CGShortLinkManager.LOG_TAG,
                        "json request callback response = " + response.toString());

                String shortLink = response.getJSONObject("data").getString("shortlink");
                handler.OnBuildShortLinkResult(null, shortLink);
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("requestBuildShortLink")
                                .eTag("onSuccess")
                                .eventParams(finalParams.toString())
                                .logs("requestBuildShortLink success:" + shortLink).build()
                );
            } else if (status == 9) { //locked
                handler.OnBuildShortLinkResult(CGError.IpStateLocked, "");
            } else {
                handler.OnBuildShortLinkResult(CGError.fromCode(status), "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CGError parseError = CGError.FailedToParseAccountResponse;
            parseError.setExtra(e.getLocalizedMessage());
            handler.OnBuildShortLinkResult(parseError, "");
        }
    }

    /**
     * Sends a payload for the type to its registered handler. A cached non-empty payload is
     * returned at once. Otherwise only CGBuildShortLinkTypeFacebook goes on: it fetches from the
     * server when a code is stored and answers with an empty payload when none is. For any other
     * type without a cached payload the handler is not called at all, and with no handler
     * registered the method only logs.
     */
    @Override
    public void getPayloadWithType(CGBuildShortLinkType type) {
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(type)) {
            handler = handlerHashMap.get(type);
        }
        if (handler == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("getPayloadWithType")
                            .logs("getPayload handler is null").build()
            );
            return;
        }
        if (payloadHashMap.containsKey(type) && !TextUtils.isEmpty(payloadHashMap.get(type))) {
            //直接返回缓存payload
            handler.OnPayLoadResult(null, payloadHashMap.get(type), type);
            return;
        }
        // For CGBuildShortLinkTypeFacebook this is the code from the latest link accepted by
        // ParseFbPayload; onDestroy clears it.
        String code = codeHashMap.get(type);
        if (CGBuildShortLinkType.CGBuildShortLinkTypeFacebook == type) {
            if (!TextUtils.isEmpty(code)) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("get_payload")
                                .logs("Is Active get_payload:code= " + code)
                                .build()
                );
                getPayloadWithNetWork(type, handler);
            } else {
                // No code means no link has been accepted since the last onDestroy, so the caller
                // gets an empty, error-free result rather than no answer.
                handler.OnPayLoadResult(null, "", type);
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("get_payload")
                                .logs("Is Active get_payload:code= null")
                                .build()
                );
            }
        }
    }

    /**
     * Never uses the network. The registered handler always gets the cached payload, or "" when
     * nothing is cached, with no error. Unlike getPayloadWithType, this answers for every type.
     */
    @Override
    public void getPayloadWithCache(CGBuildShortLinkType type) {
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(type)) {
            handler = handlerHashMap.get(type);
        }
        if (handler == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("getPayloadWithType")
                            .logs("getPayload handler is null").build()
            );
            return;
        }
        String payload = "";
        if (payloadHashMap.containsKey(type) && !TextUtils.isEmpty(payloadHashMap.get(type))) {
            //直接返回缓存payload
            payload = payloadHashMap.get(type);
        }
        handler.OnPayLoadResult(null, payload, type);
    }

    /**
     * If an Adjust code exists, the payload comes from the server. Otherwise the link's own
     * payload query value is used, and it is cached and delivered only when non-empty. Without a
     * registered handler a link with a code is left to setDelegateMonitorPayloadWithConfig, which
     * fetches later from the stored code; a link's own payload is still cached for it to replay.
     */
    private void handlePayloadAdjust() {
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust)) {
            handler = handlerHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
        }
        if (handler == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("getPayloadWithType")
                            .logs("getPayload handler is null").build()
            );
            if (!TextUtils.isEmpty(codeHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust))) {
                return;
            }
        }
        String code = codeHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
        if (!TextUtils.isEmpty(code)) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "adjust")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("adjust_get_payload")
                            .logs("adjust Is Active get_payload:code= " + code)
                            .build()
            );
            // handler is non-null here, because a null handler with a non-empty code has already
            // returned above.
            getPayloadWithNetWork(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, handler);
        } else {
            try {
                //直接使用Adjust uri 解析payload
                Uri uriAdjust = uriHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
                if (uriAdjust != null) {
                    // getEncodingParams decodes the value a second time after Uri's own decoding.
                    // It gives "" when the parameter is absent or cannot be decoded, so such a
                    // link delivers nothing.
                    String payload = getEncodingParams(uriAdjust, "payload");
                    if (!TextUtils.isEmpty(payload)) {
                        payloadHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, payload);
                        if (handler != null) {
                            handler.OnPayLoadResult(null, payload, CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("getPayloadWithFb")
                                .logs("CGBuildShortLinkTypeAdjust  uriAdjust.getQueryParameter(payload) error " + ex.getMessage())
                                .build()
                );
            }
            // This log runs whenever the link had no code, whether or not a payload was found.
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "adjust")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("adjust_get_payload")
                            .logs("adjust Is Active get_payload:code is error：" + code)
                            .build()
            );
        }
    }

    /**
     * Posts the stored code for the type, together with type "app" and bi_data when available, to
     * the request URL registered for that type, and passes the JSON reply to
     * ParseResponseCodeTOPayload. Without a URL the handler gets FacebookGetPayloadFailed at once,
     * whichever type was asked for. handler is used on the failure paths and in the reply parser,
     * so it must be non-null.
     */
    private void getPayloadWithNetWork(final CGBuildShortLinkType type, final ICGPayLoadResultHandler handler) {
        String payloadUrl = requestPayloadUrlHashMap.get(type);
        final String code = codeHashMap.get(type);
        if (TextUtils.isEmpty(payloadUrl)) {
            CGError error = CGError.FacebookGetPayloadFailed;
            error.setExtra("get wrong requestUrl from fpcs config!");
            handler.OnPayLoadResult(error, "", type);
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("getPayloadWithFb")
                            .logs(error.toJsonString())
                            .build()
            );
            return;
        }
        final Map<String, String> params = new HashMap<>();
        // Each caller in this class checks that the code is non-empty before calling this method.
        params.put("code", code);
        params.put("type", "app");
        String biData = getBiBaseDataProperties("");
        if (!TextUtils.isEmpty(biData)) {
            params.put("bi_data", biData);
        }
        LogUtil.terminal(LogUtil.LogType.d,
                null,
                CGShortLinkManager.LOG_TAG,
                String.format("Request URL: %s \n Request parameters: %s",
                        payloadUrl, params));
        CGURLRequestUtils.CGJsonRequest(payloadUrl, params, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                ParseResponseCodeTOPayload(data, params, type, handler);
            }

            @Override
            public void onFail(CGError error) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("getPayloadWithFb")
                                .logs("uriAdjust.getQueryParameter(payload) onFail " + error.toJsonString())
                                .build()
                );
                // For CGBuildShortLinkTypeAdjust, a failed request falls back to the payload
                // carried in the stored link. When a stored link exists the method returns here
                // even if that payload is empty, and in that case the handler hears nothing.
                if (type == CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                    //解析adjust link 本身的payload 作为后备
                    try {
                        //直接使用Adjust uri 解析payload
                        Uri uriAdjust = uriHashMap.get(type);
                        if (uriAdjust != null) {
                            String payload = getEncodingParams(uriAdjust, "payload");
                            if (!TextUtils.isEmpty(payload)) {
                                payloadHashMap.put(type, payload);
                                handler.OnPayLoadResult(null, payload, type);
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("getPayloadWithFb")
                                        .logs("CGBuildShortLinkTypeAdjust  uriAdjust.getQueryParameter(payload) error " + ex.getMessage())
                                        .build()
                        );
                    }
                }
                // Other types get the request error with a null payload. An Adjust request whose
                // fallback could not run, because no link was stored or an exception was thrown,
                // ends with no callback.
                if (type != CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                    handler.OnPayLoadResult(error, null, type);
                }
            }
        });
    }

    /**
     * Reads param.payload from the fetch reply and uses it as sent, without the URL decoding
     * applied to payloads taken from links. A non-empty payload is cached and delivered. Otherwise
     * the cache entry is dropped, and every type except CGBuildShortLinkTypeAdjust gets an empty,
     * error-free result. Example: {"param":{"payload":"x"}} delivers "x", while {"param":{}} or a
     * reply with no param object delivers "".
     */
    public void ParseResponseCodeTOPayload(JSONObject data, final Map<String, String> params, CGBuildShortLinkType type, final ICGPayLoadResultHandler handler) {
        String payload = null;
        JSONObject paramJson = data.optJSONObject("param");
        if (paramJson != null) {
            if (paramJson.has("payload")) {
                payload = paramJson.optString("payload");
            }
        }
        if (!TextUtils.isEmpty(payload)) {
            payloadHashMap.put(type, payload);
            handler.OnPayLoadResult(null, payload, type);
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("get_payload")
                            .eTag("onSuccess")
                            .eventParams(params.toString())
                            .logs("get image short link success:payload= " + payload)
                            .build()
            );
        } else {
            payloadHashMap.remove(type);
            if (type != CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                handler.OnPayLoadResult(null, "", type);
            }
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("get_payload")
                            .eTag("onSuccess")
                            .eventParams(params.toString())
                            .logs("get image short link error: payload is null")
                            .build()
            );
        }
    }

    /**
     * Handles a link passed in by the caller instead of one read from the Intent. Only links with
     * cg_type "adjust" are processed; others are ignored without a log. A current activity with an
     * Intent is still required, because the Adjust parser clears that Intent's data and
     * al_applink_data extra. Any exception is logged and swallowed.
     */
    @Override
    public void parseDelayDeeplinkPayload(Uri uri) {
        try {
            if (uri == null) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("parse_url")
                                .logs("parseDelayDeeplinkPayload uri is null")
                                .build()
                );
                return;
            }
            Activity activity = ContextConstantUtils.getCurrentActivity();
            if (activity == null || activity.getIntent() == null) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("parse_url")
                                .logs("parseDelayDeeplinkPayload activity or Intent is null")
                                .build()
                );
                return;
            }
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("parse_url")
                            .logs("parseDelayDeeplinkPayload uri：" + uri)
                            .build()
            );
            Intent payloadIntent = activity.getIntent();
            // Unlike onResume, this path does not call appWillOpenUrl or
            // sendEventFromShortLinkAdjust, so the link is parsed but not reported.
            String cg_type = uri.getQueryParameter("cg_type");
            if ("adjust".equals(cg_type)) {
                //处理原生adjust的打开方式
                ParseAdjustPayload(uri, payloadIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("ParseDelayDeeplinkPayload")
                            .eTag("error")
                            .logs("Parse Delay Deeplink Payload error: " + e.getMessage())
                            .build()
            );
        }
    }

    /**
     * Reads the link that opened the current activity: the Intent's data URI or, when that is
     * null, the target_url string inside the al_applink_data bundle extra. It then branches on
     * cg_type. "adjust" reports the link and parses it, "firebase" goes to ParseFirebasePayload,
     * and any other value, including no cg_type at all, goes to ParseFbPayload. A link rejected by
     * ParseFbPayload stays in the Intent and is examined again on the next resume.
     */
    @Override
    public void onResume() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null || activity.getIntent() == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("parse_url")
                            .logs("activity or Intent is null")
                            .build()
            );
            return;
        }
        Intent payloadIntent = activity.getIntent();
        Uri uri = payloadIntent.getData();
        if (uri == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("al_applink_data")
                            .logs("uri is null ，get al_applink_data extra ")
                            .build()
            );
            try {
                // Reading the extras has its own try block, so a failure here only logs and leaves
                // uri null, which ends the method.
                Bundle extras = payloadIntent.getExtras();
                if (extras != null) {
                    Bundle bundle = extras.getBundle("al_applink_data");
                    if (bundle != null) {
                        String sTargetUrl = bundle.getString("target_url");
                        if (!TextUtils.isEmpty(sTargetUrl)) {
                            uri = Uri.parse(sTargetUrl);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("al_applink_data")
                                .logs("al_applink_data extra Exception：" + e.toString())
                                .build()
                );
            }
        }
        if (uri == null) {
            return;
        }
        try {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("parse_url")
                            .logs("get url:" + uri)
                            .build()
            );
            String cg_type = uri.getQueryParameter("cg_type");
            if ("adjust".equals(cg_type)) {
                //发送appWillOpenUrl
                appWillOpenUrl(uri);
                // Both reporting calls work from uri and run before ParseAdjustPayload, which
                // clears the Intent and starts payload delivery.
                sendEventFromShortLinkAdjust(uri);
                //解析adjust链接
                ParseAdjustPayload(uri, payloadIntent);
            } else if ("firebase".equals(cg_type)) {
                ParseFirebasePayload(uri, payloadIntent);
            } else {
                ParseFbPayload(uri, payloadIntent);
            }
        } catch (Exception e) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("applink_cg_type")
                            .logs("applink_cg_type extra Exception：" + e.toString())
                            .build()
            );
        }
    }

    /**
     * Accepts a link only when code is a non-empty run of lowercase letters and sender_id is
     * present. An accepted link is reported through sendEventFromShortlink, with code as the
     * token. The link's own payload query value is then decoded, cached and delivered; for this
     * type there is no server fetch and no code is stored. Unlike the other parsers it removes no
     * earlier cached payload, so a link without a payload leaves any earlier one in place.
     */
    private void ParseFirebasePayload(Uri uri, Intent payloadIntent) {
        CGBuildShortLinkType type = CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(type)) {
            handler = handlerHashMap.get(type);
        }
        if (uri != null) {
            String cg_type = uri.getQueryParameter("cg_type");
            if ("firebase".equals(cg_type)) {
                // The Intent data and link extra are cleared before validation, so even a rejected
                // Firebase link is not processed again on the next resume.
                payloadIntent.setData(null);
                if (payloadIntent.getExtras() != null) {
                    payloadIntent.removeExtra("al_applink_data");
                }
                String senderId = uri.getQueryParameter("sender_id");
                String code = uri.getQueryParameter("code");
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("requestPayload_fail")
                                .logs(String.format("requestPayload: code %s,sender_id:%s", code, senderId))
                                .build()
                );
                // Example: code "abc" with sender_id "7" passes, while code "Abc", code "ab1" or a
                // missing sender_id stops here.
                if (!isCode(code) || TextUtils.isEmpty(senderId)) {
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("requestPayload_fail")
                                    .logs("requestPayload: code or senderId dismatch. link:" + uri)
                                    .build()
                    );
                    return;
                }
                //上报sender_id
                sendEventFromShortlink(senderId, code);
                // An absent value, or one that cannot be decoded, ends the method here with
                // nothing cached, although the report has already been sent.
                String payload = getEncodingParams(uri, PAYLOAD);
                if (TextUtils.isEmpty(payload)) {
                    return;
                }
                //缓存payload
                payloadHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase, payload);
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("requestPayload_success")
                                .logs("requestPayload: firebase analysis payload is " + payload)
                                .build()
                );
                // With no handler registered the payload stays cached, for
                // setDelegateMonitorPayloadWithConfig to replay or getPayloadWithCache to read.
                if (handler != null) {
                    handler.OnPayLoadResult(null, payload, CGBuildShortLinkType.CGBuildShortLinkTypeFirebase);
                }
            }
        }
    }

    /**
     * Takes the code from the code query value when cg_type is "fbshare", or else from the last
     * path segment of a link on SCHEME_HOST that has exactly one segment. Only a code made of
     * lowercase letters is accepted. An accepted code replaces the stored code for
     * CGBuildShortLinkTypeFacebook, drops the cached payload, clears the Intent and asks for the
     * payload through getPayloadWithType.
     */
    private void ParseFbPayload(Uri uri, Intent payloadIntent) {
        if (uri == null) {
            return;
        }
        try {
            String url = uri.toString();
            if (!TextUtils.isEmpty(url)) {
                String cg_path = null;
                String urlPath = url.split("\\?")[0];
                String[] urlParts = urlPath.split("/");
                String cg_type = uri.getQueryParameter("cg_type");
                if ("fbshare".equals(cg_type)) {
                    cg_path = uri.getQueryParameter("code");
                } else if (urlParts.length == 4 && SCHEME_HOST.equals(uri.getHost())) {
                    cg_path = urlParts[urlParts.length - 1];
                }
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("fbshare")
                                .logs("path is " + cg_path)
                                .build()
                );
                if (!isCode(cg_path)) {
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("ParseFbPayload")
                                    .logs("code Mismatch: uri" + uri)
                                    .build()
                    );
                    return;
                }
                payloadHashMap.remove(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);//取消缓存，避免串单
                codeHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook, cg_path);
                //清空intent中已处理的data
                payloadIntent.setData(null);
                if (payloadIntent.getExtras() != null) {
                    payloadIntent.removeExtra("al_applink_data");
                }
                // getPayloadWithType now finds no cache and a new code, so with a registered
                // handler it fetches from the server. Without a handler it only logs, and
                // setDelegateMonitorPayloadWithConfig fetches later from the stored code.
                getPayloadWithType(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("ParseFbPayload")
                            .eTag("error")
                            .logs("get image short link error: " + e.getMessage())
                            .build()
            );
        }
    }

    /**
     * Unlike the other parsers, this one accepts any code value without the lowercase check, and
     * stores a missing code as "" so that handlePayloadAdjust reads the payload from the link
     * instead of the server. The link is kept in uriHashMap for that case and for the fallback in
     * getPayloadWithNetWork. payloadIntent may be null.
     */
    private void ParseAdjustPayload(Uri uri, Intent payloadIntent) {
        if (uri == null) {
            return;
        }
        try {
            String url = uri.toString();
            if (!TextUtils.isEmpty(url)) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("adjust_deeplink")
                                .logs("url is " + url)
                                .build()
                );
                String cg_path = uri.getQueryParameter("code");
                codeHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, TextUtils.isEmpty(cg_path) ? "" : cg_path);
                uriHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, uri);
                payloadHashMap.remove(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);//取消缓存，避免串单
                //清空intent中已处理的data
                if (payloadIntent != null) {
                    payloadIntent.setData(null);
                    if (payloadIntent.getExtras() != null) {
                        payloadIntent.removeExtra("al_applink_data");
                    }
                }
                // Called only after the maps are updated, because handlePayloadAdjust reads the
                // code and the link from them.
                handlePayloadAdjust();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("ParseFbPayload")
                            .eTag("error")
                            .logs("get image short link error: " + e.getMessage())
                            .build()
            );
        }
    }

    /**
     * Drops all handlers, cached payloads, codes, request URLs and stored links. Handlers and
     * request URLs must be registered again through setDelegateMonitorPayloadWithConfig before
     * payloads can be delivered or fetched.
     */
    @Override
    public void onDestroy() {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("setDelegateMonitorPayloadWithConfig")
                        .logs(String.format("onDestroy"))
                        .build()
        );
        if (handlerHashMap != null) {
            handlerHashMap.clear();
        }
        if (payloadHashMap != null) {
            payloadHashMap.clear();
        }
        if (codeHashMap != null) {
            codeHashMap.clear();
        }
        if (requestPayloadUrlHashMap != null) {
            requestPayloadUrlHashMap.clear();
        }
        if (uriHashMap != null) {
            uriHashMap.clear();
        }
    }

    /**
     * Flattens a Gson object one level into a string map, reading each value with getAsString. A
     * number becomes its text, such as 3 becoming "3", while a nested object makes Gson throw. A
     * null object gives null, not an empty map.
     */
    public Map<String, String> transformJsonToMap(JsonObject object) {
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(object.size());
        for (String key : object.keySet()) {
            map.put(key, object.get(key).getAsString());
        }
        return map;
    }

    /**
     * True only for one or more lowercase ASCII letters. matches() must cover the whole string,
     * and the empty case is rejected first because "[a-z]*" on its own would accept it. Example:
     * "abc" is true, while "ab1" and "ABC" are false.
     */
    private boolean isCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[a-z]*");
        Matcher matcher = pattern.matcher(code);
        return matcher.matches();
    }

    /**
     * Decodes url once while keeping stray characters literal. A % not followed by two hex digits
     * becomes %25, and every + becomes %2B, so URLDecoder neither rejects the input nor turns +
     * into a space. Example: "50%+off" becomes "50%25%2Boff" and decodes back to "50%+off".
     * Returns "" for empty input or on any failure.
     */
    private String decodeUrl(String url) {
        String result = "";
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        try {
            String checkedURL = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            String newURL = checkedURL.replaceAll("\\+", "%2B");
            result = URLDecoder.decode(newURL, ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable ex) {
        }
        return result;
    }

    /**
     * Reports an install from a link by calling installedFromShortLink on the CGBi instance found
     * by reflection, then saves sender_id and token in local storage. When the current user has a
     * uid, the same map gains receiver_id and new_user "0", loginFromShortLink is called and the
     * stored pair is wiped, so the pair stays stored only while no uid is present. Reflection
     * failures are printed and skipped, and the storage steps still run.
     */
    private void sendEventFromShortlink(String sender_id, String token) {
        if (TextUtils.isEmpty(sender_id) || TextUtils.isEmpty(token)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("sender_id", sender_id);
        params.put("token", token);
        Object biObj = null;
        try {
            biObj = ReflectionUtils.invokeStaticMethod(
                    "com.caltanix.sdk.bi.CGBi",
                    "getInstance",
                    null
            );
            if (biObj != null) {
                ReflectionUtils.invokeInstanceMethod(biObj,
                        "installedFromShortLink",
                        new Class[]{HashMap.class},
                        params
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID", sender_id);
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN", token);

        // params is changed after the install call, so the login call sees the original keys plus
        // the receiver fields.
        if (!TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
            params.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            params.put("new_user", "0");
            if (biObj != null) {
                try {
                    ReflectionUtils.invokeInstanceMethod(biObj,
                            "loginFromShortLink",
                            new Class[]{HashMap.class},
                            params
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
        }
    }

    /**
     * Passes the link to appWillOpenUrl on the named helper class through ReflectionUtils. Any
     * exception is printed and swallowed, so link parsing continues.
     */
    private void appWillOpenUrl(Uri uri) {
        try {
            ReflectionUtils.invokeInstanceMethod(
                    "com.caltanix.sdk.marketing.adjust.CGAdjustHelper"
                    , "appWillOpenUrl"
                    , new Class[]{Uri.class}
                    , new Object[]{uri}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uri.getQueryParameter already returns a percent-decoded value, and urlDecode decodes it
     * again, which also turns + into a space. Example: "payload=a%2520b" reads as "a%20b" and
     * comes back as "a b". Returns "" for a null uri, an empty key, an absent value or a value
     * URLDecoder rejects.
     */
    public static String getEncodingParams(Uri uri, String key) {
        String decodeStr = "";
        if (uri == null)
            return decodeStr;
        if (key == null || key.isEmpty())
            return decodeStr;
        String queryStr = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(queryStr))
            return decodeStr;
        decodeStr = urlDecode(queryStr);
        return decodeStr;
    }

    /**
     * One URLDecoder pass in UTF-8. A malformed escape such as "%zz" makes URLDecoder throw; the
     * exception is swallowed and the result is "", the same as for empty input.
     */
    public static String urlDecode(String encodedValue) {
        try {
            if (TextUtils.isEmpty(encodedValue))
                return "";
            return URLDecoder.decode(encodedValue, ENCODING);
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Counterpart of sendEventFromShortlink for cg_type "adjust". It builds the report with
     * parseJsonObject and sends it as a JSON string to installedFromShortLinkInner; nothing is
     * reported or stored unless the link has both code and sender_id. The pair is then saved. With
     * a current uid, the object gains receiver_id and new_user "0", is sent to
     * loginFromShortLinkInner, and the saved pair is wiped.
     */
    private void sendEventFromShortLinkAdjust(Uri uri) {
        if (uri == null) {
            return;
        }
        String token = getEncodingParams(uri, "code");
        String sender_id = getEncodingParams(uri, "sender_id");
        JsonObject object = parseJsonObject(uri);
        if (object == null) {
            return;
        }
        try {
            ReflectionUtils.invokeInstanceMethod(
                    "com.caltanix.sdk.bi.CGBi"
                    , "installedFromShortLinkInner"
                    , new Class[]{String.class}
                    , new Object[]{object.toString()}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID", sender_id);
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN", token);

        if (!TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
            object.addProperty("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            object.addProperty("new_user", "0");
            try {
                ReflectionUtils.invokeInstanceMethod(
                        "com.caltanix.sdk.bi.CGBi"
                        , "loginFromShortLinkInner"
                        , new Class[]{String.class}
                        , new Object[]{object.toString()}
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
        }
    }

    /**
     * Builds the report object from the link's query values, with code sent under the key "token".
     * Example: "?code=abc&sender_id=42&scene=x" gives scene "x", adgroup "", campaign "", creative
     * "", sender_id "42" and token "abc". Returns null when sender_id or code is missing.
     */
    private JsonObject parseJsonObject(Uri uri) {
        if (uri == null)
            return null;
        String scene_value = getEncodingParams(uri, "scene");
        String campaign_value = getEncodingParams(uri, "campaign");
        String creative_value = getEncodingParams(uri, "creative");
        String adgroup_value = getEncodingParams(uri, "adgroup");
        String code_value = getEncodingParams(uri, "code");
        String sender_id_value = getEncodingParams(uri, "sender_id");
        if (TextUtils.isEmpty(sender_id_value) || TextUtils.isEmpty(code_value)) {
            return null;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("scene", scene_value == null ? "" : scene_value);
        jsonObject.addProperty("adgroup", adgroup_value == null ? "" : adgroup_value);
        jsonObject.addProperty("campaign", campaign_value == null ? "" : campaign_value);
        jsonObject.addProperty("creative", creative_value == null ? "" : creative_value);
        if (!TextUtils.isEmpty(sender_id_value)) {
            jsonObject.addProperty("sender_id", sender_id_value);
        }
        if (!TextUtils.isEmpty(code_value)) {
            jsonObject.addProperty("token", code_value);
        }
        return jsonObject;
    }

    /**
     * Asks the CGBi class, by reflection, for its base properties string. Any exception leaves the
     * result null, and both request paths add bi_data only when the result is non-empty. Every
     * caller in this class passes an empty string.
     */
    public String getBiBaseDataProperties(String params) {
        String biData = null;
        try {
            biData = (String) ReflectionUtils.invokeInstanceMethod(
                    "com.caltanix.sdk.bi.CGBi"
                    , "getBiBaseDataProperties"
                    , new Class[]{String.class}
                    , new Object[]{params}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return biData;
    }
}
