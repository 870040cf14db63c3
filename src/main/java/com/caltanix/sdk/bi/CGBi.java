/*
 * Collects analytics events and sends them to a configured reporting endpoint through one shared
 * singleton. initialize reads the app tag, key, data version, endpoint and timeouts into static
 * fields, then builds the CGBiManager queue, either at once or after a domain connectivity check
 * picks a domain. Most reports (KPI events, custom events, attribution events) are turned into a
 * string prefixed with an event or tag name, pushed onto that queue, and flushed right away when
 * the network is connected. The session flag, the session id from CGSDKBiSession and
 * moduleInitialized decide which lifecycle and login callbacks emit session start/end events.
 * sdkInnerEventReport is the one path that skips the queue and posts a signed request directly
 * through Volley.
 */
package com.caltanix.sdk.bi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiCustomEvent;
import com.caltanix.sdk.bi.events.BiGameInfoEvent;
import com.caltanix.sdk.bi.events.BiKpiDscDataEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionEndEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionStartEvent;
import com.caltanix.sdk.bi.events.BiPaymentFailCustomEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module singleton; its static fields are shared with every caller of the static getters, and its
 * instance state is reached through getInstance.
 */
public class CGBi extends BaseModule implements Proguard {

    protected static final String LOG_TAG = "CGBi [BI_FUN_TAG]";
    /**
     * bi函数埋点通用日志tag
     */
    public static final String FUNCTION_TAG_QA = "[BI_FUN_TAG]";

    private static final long ONE_DAY_MINSECONDS = 24 * 60 * 60 * 1000;
    private static final String URL_PATH = "log";
    private static final int OFFLINE_PACKAGE_COUNT = 20;

    /**
     * Formats the two parts with a dot, giving "7.0.23.0.0"; only written into the startup log
     * line.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(),"%s.%s", "7.0.23.0", 0);

    /**
     * True between a session start in startGameServer and onUserLogout; gates the session events
     * sent from onStart and onStop.
     */
    private static boolean isSessionStarted = false;
    /**
     * Set from the "debug" module parameter during initialize; stays false when that key is
     * absent.
     */
    protected static boolean isTraceBiToRum = false;

    /**
     * Static so the static getters can return it; null until initialize reads the "bi_app_key"
     * parameter.
     */
    private static String appKey;
    private static String appTag;
    private static String dataVersion;

    // we define local endpoint field as we need to concatenate path on it.
    private static String endpoint;
    /**
     * Holds the uid from the last onUserLogin and is reset to an empty string by onUserLogout.
     */
    protected static String mUid = "";

    private String CORE_DEFAULT_TIME_STEMP="2419200000";
    /**
     * Passed to the domain connectivity info in initialize as its check interval, in milliseconds.
     */
    private static final long DOMAIN_CONNECTIVITY_INTERVAL = 5 * 60 * 1000; // 5 min

    public static final String KEY_GOOGLE_PLAY_AD_ID = "CG_BI_GOOGLE_PLAY_AD_ID";
    /**
     * Stays null until the background lookup in initializeGooglePlayAdId finishes successfully.
     */
    private String googlePlayAdId;

    /**
     * Defaults of 14 and 28 stay in effect unless initialize finds the matching timeout keys in
     * the module parameters.
     */
    private int offlineTimeOut = 14;
    private int offlineKpiTimeOut = 28;

    private String installSource ;

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final CGBi instance = new CGBi();
    /**
     * Null until the first initSendManager call; every queueing path checks it and drops its event
     * while it is still null.
     */
    private static CGBiManager sendBiManager;

    public static CGBi getInstance() {
        return instance;
    }


    /**
     * Stored as given; getInstallSource can still return a different value when a media channel is
     * configured.
     */
    public void setInstallSource(String installSource){
        this.installSource = installSource;
    }

    /*
     * 国内媒体渠道时优先返回媒体渠道名
     */
    public String getInstallSource(){
        // The stored value must be a Boolean, since the cast throws for any other type; a null
        // entry skips straight to installSource.
        Object isMediaCN = ContextConstantUtils.getNormalKV("is_media_cn");
        if(isMediaCN != null){
            boolean isMediaCn = (boolean)isMediaCN;
            if(isMediaCn){
                Object mediaChannelName = ContextConstantUtils.getNormalKV("media_channel_name");
                // A blank media channel name falls back to installSource rather than returning an
                // empty string.
                if(mediaChannelName != null && !TextUtils.isEmpty(String.valueOf(mediaChannelName))){
                    return String.valueOf(mediaChannelName);
                }
            }
        }
        return installSource;
    }

    /**
     * Any exception, such as a missing required key, is caught below, so a bad config only logs
     * and leaves moduleInitialized unset.
     */
    @Override
    public void initialize(JSONObject moduleParams) throws Exception {

        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s",
                            LOG_TAG, SUB_MODULE_VERSION)).build());

            // The tag, not the key, is persisted under the storage key bi_app_key.
            appTag = moduleParams.getString("bi_app_tag");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"bi_app_key", appTag);

            // getString throws when bi_app_key or data_version is missing, which ends
            // initialization early through the catch block.
            appKey = moduleParams.getString("bi_app_key");
            dataVersion = moduleParams.getString("data_version");

            // An explicit log_agent_url wins over the domain list, because the domain-list branch
            // only fills endpoint when it is still empty.
            if (moduleParams.has("log_agent_url")) {
                endpoint = moduleParams.getString("log_agent_url");
                initSendManager();
            }

            if (moduleParams.has("offline_timeout")){
                offlineTimeOut = moduleParams.getInt("offline_timeout");
            }

            if(moduleParams.has("debug")){
                isTraceBiToRum = moduleParams.getBoolean("debug");
            }
            // Read after offline_timeout, so when both keys are present offline_custom_timeout is
            // the value that stays.
            if(moduleParams.has("offline_custom_timeout")) {
                offlineTimeOut = moduleParams.getInt("offline_custom_timeout");
            }

            if(moduleParams.has("offline_kpi_timeout")){
                offlineKpiTimeOut = moduleParams.getInt("offline_kpi_timeout");
            }

            // Starts the advertising id lookup early so later getGooglePlayAdId calls are more
            // likely to find a value.
            initializeGooglePlayAdId();

            JSONArray mobileDomainList = null;
            if (moduleParams.has("mobile_domain_list")) {
                mobileDomainList = moduleParams.getJSONArray("mobile_domain_list");
            }

            // With a domain list, moduleInitialized is only set inside the connectivity callback,
            // so named events are rejected until the first check reports back.
            if (mobileDomainList != null && mobileDomainList.length() > 0) {
                List<String> domainList = new ArrayList<>();
                for (int i = 0; i < mobileDomainList.length(); i++) {
                    domainList.add(mobileDomainList.getString(i));
                }

                if (domainList.size() > 0) {
                    // 未配置上报地址时先使用第一个域名
                    if (TextUtils.isEmpty(endpoint)) {
                        // Uses the first domain so the queue can start sending before the check
                        // completes; e.g. a domain entry becomes that domain through
                        // supplementingSlash with "log" appended.
                        endpoint = StringUtils.supplementingSlash(domainList.get(0)) + URL_PATH;
                        initSendManager();
                    }
                    // The callback swaps in the checked domain as the new endpoint and rebuilds
                    // the send manager config.
                    CGDomainConnectivityInfo domainConnectivityInfo = new CGDomainConnectivityInfo(domainList, CGNormalReportLog.BI_MODULE,
                            new CGDomainConnectivityCheckCallback() {
                                @Override
                                public void domainConnectivityCheckCallback(CGError error, String domain, String domainIP) {
                                    if (error != null) {
                                        String errorJson = error.toJsonString();
                                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "BI DomainConnectivityCheck error:" + errorJson);
                                    } else {
                                        if (!TextUtils.isEmpty(domain)) {
                                            // An error or an empty domain keeps the previous
                                            // endpoint, so a failed check still initializes with
                                            // the first domain or log_agent_url.
                                            endpoint = StringUtils.supplementingSlash(domain) + URL_PATH;
                                        }
                                    }
                                    // When no endpoint was ever set, the callback leaves the
                                    // module uninitialized.
                                    if (!TextUtils.isEmpty(endpoint)) {
                                        initSendManager();
                                        moduleInitialized = true;
                                    }
                                }
                            });
                    // Registering hands the info to the checker, which owns the periodic rechecks
                    // from then on.
                    domainConnectivityInfo.setIntervalTime(DOMAIN_CONNECTIVITY_INTERVAL);
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainConnectivityInfo);
                }
            }else{
                // Without a domain list the manager is built with whatever endpoint log_agent_url
                // gave, possibly null, and the module is marked ready at once.
                initSendManager();
                moduleInitialized = true;
            }



        } catch (Exception ex) {
            // Initialization failures are swallowed here; callers only see the effect through
            // moduleInitialized staying false.
            ex.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("BI Module initialize failed").build());
        }

    }

    /**
     * The first call creates the manager with the active context; later calls only replace its
     * config, so queued data survives an endpoint change.
     */
    private void initSendManager(){
        CGBiConfig.Builder configBuilder =  new CGBiConfig.Builder().addAppId(appTag).addAppKey(appKey).addEndPoint(endpoint);
        if (sendBiManager == null) {
            sendBiManager = new CGBiManager(ContextConstantUtils.getActiveContext(), configBuilder.build());
        } else {
            sendBiManager.setConfig(configBuilder.build());
        }
    }

    /**
     * The queue holds plain strings, so the event's tag name is glued directly before its toString
     * output with no separator.
     */
    public void traceEvent(final BiBaseEvent event) {
        if (sendBiManager != null){
            sendBiManager.addQueue(String.format(Locale.getDefault(),"%s%s",event.getEventTag().name(),event.toString()));
            //如果网络正常则发出去
            if(SystemUtil.isNetworkConnected()) {
                // When offline the event only sits in the queue until netWorkConnection or a later
                // report flushes it.
                sendBiManager.sendQueueFirst();
            }
        }
    }

    /**
     * Rejects events before initialization: non-production builds show a toast on the UI thread,
     * production builds only log.
     */
    public void traceEvent(final String eventName, final JSONObject params) {
        if(!moduleInitialized){

            if(!RuntimeConstantsUtils.isProduction()){
                // Can only flash toast on ui thread
                ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextConstantUtils.getCurrentActivity(), "[CaltaNix error] bi module has not initialed", Toast.LENGTH_LONG).show();
                    }
                });
            } else{
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .module(CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("[CaltaNix error] bi module has not initialed").build());
            }

            return;
        }

        // params must be non-null here; onTraceData replaces a null with an empty object before
        // calling in.
        JsonObject jsonParams = new JsonParser().parse(params.toString()).getAsJsonObject();
        // Only "payment" keeps its params under the Core tag; the three KPI names build their own
        // events and ignore params; any other name becomes a Custom event.
        switch (eventName){
            case "payment":
                new BiCustomEvent(eventName,EventTag.Core, jsonParams).trace();
                break;
            case "session_start":
                new BiKpiSessionStartEvent().trace();
                break;
            case "session_end":
                new BiKpiSessionEndEvent().trace();
                break;
            case "new_user":
                new BiKpiNewUserEvent().trace();
                break;
            default:
                new BiCustomEvent(eventName, EventTag.Custom, jsonParams).trace();
                break;
        }
    }

    /**
     * Logs on every call without the new value; only the flag assignment matters to callers.
     */
    public static void setIsSessionStarted(boolean isSessionStarted) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setIsSessionStarted:").build());

        CGBi.isSessionStarted = isSessionStarted;
    }

    /**
     * Read by startGameServer, onUserLogout, onStart and onStop to decide whether session events
     * are due.
     */
    public static boolean isIsSessionStarted() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("isIsSessionStarted:" + isSessionStarted).build());

        return isSessionStarted;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion(){
        return dataVersion;
    }

    public static String getBiServerUrl() {
        return endpoint;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Creates a fresh session id before tracing, so the new-user event carries a session.
     */
    @Override
    public void onNewUser(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onNewUser cgbi session started").build());

        CGSDKBiSession.createSessionId("");

        new BiKpiNewUserEvent().trace();
    }

    /**
     * Runs in order: store uid, new session id, one-time short-link report, then the
     * sdk_collection report for the faid.
     */
    @Override
    public void onUserLogin(final String uid) {
        mUid = uid;

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onUserLogin cgbi session started").build());

        CGSDKBiSession.createSessionId("");

        // 分享落地页SDK-BI上报接口
        String senderId = LocalStorageUtils.retrieve(
                ContextConstantUtils.getActiveContext(),
                "CONTEXT_UTILS_SENDER_ID",
                null);
        String token = LocalStorageUtils.retrieve(
                ContextConstantUtils.getActiveContext(),
                "CONTEXT_UTILS_TOKEN",
                null);
        // Both stored values are needed; with either one missing the short-link report is skipped
        // and nothing is wiped.
        if(!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(token)){

            HashMap<String,Object> infoProperties = new HashMap<>();
            infoProperties.put("sender_id", senderId);
            infoProperties.put("token", token);
            infoProperties.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            infoProperties.put("new_user", ContextConstantUtils.getCurrentUser().isIsNewUser() ? "1" : "0");

            // Cleared right after reading so a later report for this user sends "0" for new_user.
            ContextConstantUtils.getCurrentUser().setIsNewUser(false);

            getInstance().sdkSingleEventReport(BiSingleEventName.login_from_shortlink, infoProperties);
            // Wiping both keys after reporting makes the short-link login report fire only once
            // per stored pair.
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),
                    "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),
                    "CONTEXT_UTILS_TOKEN");
        }

        // faid 相关的SDK-BI上报接口
        String faid = (String) ContextConstantUtils.getNormalKV("cg_faid");
        // An empty or missing faid ends the method here; the short-link report above has already
        // been sent by then.
        if(TextUtils.isEmpty(faid)){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport fail,because faid is null ").build());
            return;
        }
        HashMap<String,Object> refereeProperties = new HashMap<>();
        refereeProperties.put("faid",faid);
        sdkSingleEventReport(BiSingleEventName.sdk_collection, refereeProperties);
    }

    /**
     * Idempotent while a session is running: a second call returns early without duplicate start
     * events.
     */
    public static void startGameServer() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"startGameServer");

        if (isIsSessionStarted()){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("startGameServer return").build());

            return;
        }

        // Creates a session id only when none exists, keeping an id made earlier by login or
        // new-user.
        if (TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            CGSDKBiSession.createSessionId("");
        }

        // Checked again because createSessionId may still leave no id; in that case no session is
        // started.
        if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("startGameServer sessionid!=null").build());

            setIsSessionStarted(true);

            new BiKpiSessionStartEvent().trace();
            new BiGameInfoEvent().trace();

        }
    }

    /**
     * whichDataChannel is a bit set; e.g. 68 has bit 4 set (68 & 4 = 4) and is traced, but as 68
     * is not 64 it skips the self-attribution path.
     */
    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {

        // 4: THINKINGGAME 数据通道位
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "[century game] CGBi onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d", whichDataChannel, (whichDataChannel & 4)))
                .build());

        // -1 is accepted as well as any value with bit 4 set.
        if(whichDataChannel == -1 || ((whichDataChannel & 4) != 0)){
            if (params == null){
                params = new JSONObject();
            }
            
            // BiKpiDscDataEvent is matched by exact name and traced directly, bypassing the
            // moduleInitialized check in traceEvent.
            if("BiKpiDscDataEvent".equals(eventName)){
                new BiKpiDscDataEvent(params).trace();
            }else{
                traceEvent(eventName, params);
            }
        }

        // Exact match only, so 64 combined with other bits never reaches self-attribution
        // reporting.
        if(whichDataChannel == 64){
            sdkSelfAttributionEventReport(eventName, BiSingleEventName.self_attribution_event, params);
        }
    }

    /**
     * Session end is only traced when a session was started; the session id is cleared in every
     * case.
     */
    @Override
    public void onUserLogout() {
        mUid = "";
        if (isIsSessionStarted()){
            new BiKpiSessionEndEvent().trace();
            new BiGameInfoEvent().trace();
            setIsSessionStarted(false);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Session ended").build());

        CGSDKBiSession.clearSessionId();
    }

    /**
     * A null extra means a successful purchase; a non-null extra is reported as a payment failure
     * instead.
     */
    @Override
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        // real_amount, real_currency, title and product_type are required; a missing one throws
        // and the payment event is dropped after logging.
        if(extra==null) {
            try {
                JsonObject paymentProperty = new JsonObject();
                paymentProperty.addProperty("amount", purchaseData.getString("real_amount"));
                paymentProperty.addProperty("currency", purchaseData.getString("real_currency"));
                paymentProperty.addProperty("iap_product_id", productId);
                paymentProperty.addProperty("iap_product_name", purchaseData.getString("title"));
                paymentProperty.addProperty("iap_product_type", purchaseData.getString("product_type"));
                paymentProperty.addProperty("transaction_id", orderId);

                if(purchaseData.has("transaction_id")) {
                    paymentProperty.addProperty("cg_transaction_id", purchaseData.getString("transaction_id"));
                }

                if(purchaseData.has("type")) {
                    paymentProperty.addProperty("payment_processor", purchaseData.getString("type"));
                }

                // Optional fields get an empty string, or 0 for is_test, so the event always has
                // the same set of keys.
                paymentProperty.addProperty("d_currency_received_type", purchaseData.has("virtual_currency") ? purchaseData.getString("virtual_currency"): "");
                paymentProperty.addProperty("m_currency_received", "");
                paymentProperty.addProperty("c_items_received", "");
                paymentProperty.addProperty("order_id", purchaseData.has("orderId") ? purchaseData.getString("orderId") : "");
                paymentProperty.addProperty("is_test", purchaseData.has("is_test") ? purchaseData.getInt("is_test") : 0);

                // orderId is sent as transaction_id, while purchaseData's own transaction_id goes
                // to cg_transaction_id.
                new BiKpiPaymentEvent(paymentProperty).trace();

            } catch (JSONException e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .module(CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Failed to trace payment event").build());

                e.printStackTrace();
            }
        } else {
            // errorStep stays null when extra has no "type" key; the event is still traced.
            String errorStep = null;
            if(extra != null) {
                try {
                    errorStep = extra.getString("type");
                    extra.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The whole extra object is serialized as the last field, so every error detail
            // reaches the report unfiltered.
            BiPaymentFailCustomEvent biPaymentFailCustomEvent = new BiPaymentFailCustomEvent("", "",
                    productId, "", "", orderId,
                    errorStep, "", "", "", extra.toString());
            biPaymentFailCustomEvent.trace();
        }
    }

    /**
     * Resends session start and game info only while a session id exists and the session flag is
     * set.
     */
    @Override
    public void onStart() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"CaltaNix Bi onStart");

        if(CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
            new BiGameInfoEvent().trace();
        }
    }

    /**
     * Mirrors onStart with session end events; the session flag and id are left unchanged.
     */
    @Override
    public void onStop() {
        if(CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            new BiGameInfoEvent().trace();
        }
    }

    /**
     * Unlike onStop, this checks only the session id, not the session flag, and sends no game info
     * event.
     */
    @Override
    public void onDestroy() {
        if(CGSDKBiSession.getSessionId() != null) {
            new BiKpiSessionEndEvent().trace();
        }
    }

    /**
     * 获取 Google play 广告 ID
     */
    private void initializeGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGBi initializeGooglePlayAdId").build());

        // Skipped when an id is already cached or the IS_CHINA flag is set.
        if (this.googlePlayAdId == null && !ContextConstantUtils.IS_CHINA) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called on a worker thread because getAdvertisingIdInfo blocks;
                        // reflection means the class must only be present at runtime, and its
                        // absence lands in the catch block.
                        Object adIdInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo",
                                new Class[]{Context.class},
                                ContextConstantUtils.getCurrentActivity());
                        // A null id is neither stored nor cached in a usable way, so the next
                        // getGooglePlayAdId call starts another lookup.
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adIdInfo, "getId", null);
                        // Persisting the id lets getGooglePlayAdId return it on later launches
                        // before the async lookup finishes.
                        if (googlePlayAdId != null) {
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                        }

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .module(CGNormalReportLog.BI_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Google Play advertising ID: " + googlePlayAdId).build());

                    } catch (Exception e) {
                        e.printStackTrace();

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .module(CGNormalReportLog.BI_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("Failed to retrieve Google Play advertising ID").build());
                    }
                }
            }).start();
        }
    }

    /**
     * Usually returns the stored id on an early call, since the lookup it starts runs
     * asynchronously; returns null when nothing was ever stored.
     */
    public String getGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGBi getGooglePlayAdId").build());

        // Each call while the id is null starts a new background lookup thread.
        if (googlePlayAdId == null) {
            initializeGooglePlayAdId();
        }
        if (googlePlayAdId != null) {
            return googlePlayAdId;
        } else {
            // The local variable shadows the field, so the stored value is returned without being
            // cached in memory.
            String googlePlayAdId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),KEY_GOOGLE_PLAY_AD_ID, null);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("get google play ad id from local = " + googlePlayAdId).build());

            return googlePlayAdId;
        }
    }

    /**
     * Flushes the queue on every connectivity change, whatever the value of connect.
     */
    @Override
    public void netWorkConnection(boolean connect) {
        super.netWorkConnection(connect);
        if (sendBiManager != null) {
            sendBiManager.sendQueueFirst();
        }
    }

    public String getEndpoint(){
        return endpoint;
    }

    /**
     * Builds and posts the request immediately instead of queueing, so an event sent while offline
     * is only logged as a failure and not retried.
     */
    public void sdkInnerEventReport(String event, BiSingleEventName eventName, String properties) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs(String.format(Locale.getDefault()," eventName:%s", eventName.name())).build());

        try {
            JsonObject tempPropertie = new JsonObject();
            // An empty string yields empty properties; invalid JSON throws and is swallowed by the
            // catch below.
            if (!TextUtils.isEmpty(properties)) {
                tempPropertie = JsonParser.parseString(properties).getAsJsonObject();
            }
            BiBaseEvent eventBase = new BiCustomEvent(event, tempPropertie);
            JsonObject jsonObject = eventBase.getAttributes();
            // Falls back to "2.0" when initialize has not set a data version.
            jsonObject.addProperty("data_version", (TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion));
            jsonObject.addProperty("app_id", appTag);

            // The same value is used for ts and for the signed timestamp, so both always match; a
            // value of 0 or less falls back to the wall clock.
            long appLiveTime = SystemUtil.getAppLiveTime();
            if (appLiveTime <= 0){
                appLiveTime = System.currentTimeMillis();
            }
            jsonObject.addProperty("ts", appLiveTime);
            jsonObject.addProperty("event", event);
            // Uses the stored recent user id rather than mUid, and sends "unknown" when none is
            // stored.
            String userId = LocalStorageUtils.retrieve(
                    ContextConstantUtils.getActiveContext(),
                    "CONTEXT_UTILS_RECENTLY_USERID",
                    null);
            jsonObject.addProperty("user_id", (TextUtils.isEmpty(userId) ? "unknown" : userId));
            jsonObject.add("properties", eventBase.getProperties());

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkInnerEventReport = " + jsonObject.toString()).build());

            String tag = eventName.mtag;
            String timeStamp = String.valueOf(appLiveTime);
            // The signature covers tag, timestamp and the enum's key; num=1 marks the single event
            // in the body.
            String sign = EncryptionUtils.makeSignature(tag, timeStamp, eventName.mkey);

            // E.g. tag "t" and timestamp 1700000000000 give endpoint followed by
            // "?tag=t&timestamp=1700000000000&num=1&signature=" and the computed signature.
            String url = endpoint
                    + "?tag=" + tag
                    + "&timestamp=" + timeStamp
                    + "&num=1"
                    + "&signature=" + sign;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkInnerEventReport sdk_collection events params, request url = "
                            + url +
                            " message = : " + jsonObject.toString()).build());

            CGStringRequest request = new CGStringRequest(url, jsonObject.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .module(CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("sdkInnerEventReport sdk_collection  events flushed success, request: " + response).build());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed post asks the checker to recheck domains for this module, which can
                    // change endpoint through the initialize callback.
                    CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .module(CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("sdkInnerEventReport sdk_collection events flushed, error: " + error.toString()).build());
                }
            });

            // Volley delivers the listener callbacks asynchronously; this method returns before
            // the response arrives.
            NetworkUtils.add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Attribution data uses the enum name as its event name; the queued string is that same name
     * followed by the JSON body.
     */
    public void sdkSingleEventReport(BiSingleEventName eventName, HashMap<String,Object> eventProperties) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault()," eventName:%s", eventName.name())).build());

        try {
            // Falls back to the wall clock when app live time is 0 or negative, as in the other
            // report builders.
            long appLiveTime = SystemUtil.getAppLiveTime();
            if (appLiveTime <= 0){
                appLiveTime = System.currentTimeMillis();
            }
            // Any failure while building the message is swallowed by the catch below and the event
            // is dropped.
            JSONObject jsonObject = CGBiDataMsg.getBiAttributionData(eventName.name(),appLiveTime);

            Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            JSONObject propertyObj;
            if(eventProperties == null){
                propertyObj = new JSONObject();
            } else {
                // A null map gives an empty object; sdk_distinct_id is always added on top of the
                // caller's keys.
                propertyObj = new JSONObject(eventProperties);
            }

            propertyObj.put("sdk_distinct_id", DeviceUtils.getDistinctId(currentActivity));
            jsonObject.put("properties", propertyObj);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport = "+jsonObject.toString()).build());

            // Before initSendManager has run the event is silently dropped, with only the debug
            // log line above.
            if (sendBiManager != null){
                String postBiAttributionMessage = String.format(Locale.getDefault(),"%s%s",eventName.name(),jsonObject.toString());

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(postBiAttributionMessage).build());

                sendBiManager.addQueue(postBiAttributionMessage);
                //如果网络正常则发出去
                if(SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two names are passed in: eventname goes into the payload and validity check, while
     * eventName's enum name prefixes the queued string.
     */
    private void sdkSelfAttributionEventReport(String eventname, BiSingleEventName eventName, JSONObject eventProperties) {
        // Names rejected by CGBiDataMsg are logged to RUM as errors and never sent.
        if(!CGBiDataMsg.isAvailableSelfAttributionEventName(eventname)){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format(Locale.getDefault(),"[error] eventName:%s sdkSelfAttributionEventReport fail", eventname)).build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(),"sdkSelfAttributionEventReport eventName:%s", eventname)).build());

        try {
            long appLiveTime = SystemUtil.getAppLiveTime();
            if (appLiveTime <= 0){
                appLiveTime = System.currentTimeMillis();
            }
            JSONObject jsonObject = CGBiDataMsg.getBiAttributionData(eventname,appLiveTime);

            JSONObject properties = new JSONObject();
            Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            String distinctID = DeviceUtils.getDistinctId(currentActivity);
            properties.put("sdk_distinct_id", distinctID);

            if(eventProperties != null) {
                // 只发送允许的参数
                JSONObject availableParams = CGBiDataMsg.getAvailableParams(eventProperties);
                // A size mismatch means some params were filtered out; the warning records both
                // sets for comparison.
                if (eventProperties.length() != availableParams.length()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.w)
                            .logs(String.format(Locale.getDefault(), "[warning] eventName:%s sdkSelfAttributionEventReport lost some params. \n original params:%s.\n send params:%s",
                                    eventname, eventProperties.toString(), availableParams.toString())).build());
                }
                // The param key is only added when at least one allowed param remains.
                if (availableParams != null && availableParams.length() > 0) {
                    properties.put("param", availableParams);
                }
            }

            // ip is always sent as an empty string.
            properties.put("ip", "");
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            // installTs comes from the package's first install time and is the default install_ts.
            long installTs = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());

            String createdTsStr = LocalStorageUtils.retrieve(currentActivity,
                    "created_ts",
                    "");

            // The stored created_ts value is itself JSON holding a string field; a parse failure
            // aborts the whole report through the catch.
            if (!TextUtils.isEmpty(createdTsStr)) {
                JSONObject dataObj = new JSONObject(createdTsStr);
                String createdTsString = dataObj.getString("created_ts");
                long createdTs = Long.parseLong(createdTsString);
                // The earlier of the two times wins; e.g. installTs 1000 and created_ts 900 send
                // 900.
                properties.put("install_ts", Math.min(installTs, createdTs));
            }else{
                properties.put("install_ts", installTs);
            }
            jsonObject.put("properties", properties);
            // The same string is both logged and queued.
            String postBiAttributionMessage = String.format(Locale.getDefault(),"%s%s",eventName.name(),jsonObject.toString());

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport = "+postBiAttributionMessage).build());

            // Dropped without notice when the send manager has not been created yet.
            if (sendBiManager != null){

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(postBiAttributionMessage).build());

                sendBiManager.addQueue(postBiAttributionMessage);
                //如果网络正常则发出去
                if(SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queued path; loginFromShortLink is the same with a different event name.
     */
    public void installedFromShortLink(HashMap<String,Object> properties) {
        sdkSingleEventReport(BiSingleEventName.installed_from_shortlink, properties);
    }

    public void loginFromShortLink(HashMap<String,Object> properties) {
        sdkSingleEventReport(BiSingleEventName.login_from_shortlink, properties);
    }

    /**
     * Direct-post path taking a JSON string; installedFromShortLinkInner is the same for the
     * install event.
     */
    public void loginFromShortLinkInner(String properties){
        sdkInnerEventReport(BiSingleEventName.login_from_shortlink.name(), BiSingleEventName.login_from_shortlink, properties);
    }

    public void installedFromShortLinkInner(String properties){
        sdkInnerEventReport(BiSingleEventName.installed_from_shortlink.name(), BiSingleEventName.installed_from_shortlink, properties);
    }

    /**
     * Merges the base fields into the properties object and returns only that object as a string,
     * or null when the input is not a JSON object.
     */
    public String getBiBaseDataProperties(String properties){
        String floallyBiBaseData = null;

        try {
            JsonObject tempPropertie = new JsonObject();
            if (!TextUtils.isEmpty(properties)) {
                tempPropertie = JsonParser.parseString(properties).getAsJsonObject();
            }
            // An empty event name is used since only the properties and attributes of the built
            // event are read.
            BiBaseEvent eventBase = new BiCustomEvent("", tempPropertie);
            eventBase.getProperties().addProperty("data_version", (TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion));
            eventBase.getProperties().addProperty("app_id", appTag);
            String temUserId = ContextConstantUtils.getUserId();
            eventBase.getProperties().addProperty("user_id", (TextUtils.isEmpty(temUserId) ? "unknown" : temUserId));
            String sessionId = CGSDKBiSession.getSessionId();
            // A missing session id is sent as an empty string rather than omitted.
            eventBase.getProperties().addProperty("session_id",(TextUtils.isEmpty(sessionId) ? "" : sessionId));
            floallyBiBaseData = eventBase.getProperties().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return floallyBiBaseData;
    }

    /**
     * Unlike getBiBaseDataProperties, the base fields go onto the top-level attributes with the
     * properties nested beneath, and no session_id is added.
     */
    public String getBiBaseData(String properties){
        String floallyBiBaseData = null;

        try {
            JsonObject tempPropertie = new JsonObject();
            if (!TextUtils.isEmpty(properties)) {
                tempPropertie = JsonParser.parseString(properties).getAsJsonObject();
            }
            BiBaseEvent eventBase = new BiCustomEvent("", tempPropertie);
            // Returns null on any parse or build failure, so callers must handle a null result.
            JsonObject jsonObject = eventBase.getAttributes();
            jsonObject.addProperty("data_version", (TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion));
            jsonObject.addProperty("app_id", appTag);
            String temUserId = ContextConstantUtils.getUserId();
            jsonObject.addProperty("user_id", (TextUtils.isEmpty(temUserId) ? "unknown" : temUserId));
            // Added last, so the nested properties are the caller's parsed input plus whatever
            // BiCustomEvent placed there.
            jsonObject.add("properties", eventBase.getProperties());
            floallyBiBaseData = jsonObject.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return floallyBiBaseData;
    }
}
