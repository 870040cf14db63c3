/*
 * Collects real-user-monitoring events and hands them to a persistent send queue, and also reports
 * recent ANR exits read from the platform's process exit history. A single eager instance
 * registers itself with the RUM proxy when the class loads. initialize() must run first: it stores
 * the app identity, then builds the RumStorageSmart queue either at once or, when a mobile domain
 * list is given, only after a domain connectivity check picks an endpoint. Until that queue
 * exists, the trace methods drop events silently. Every event path ends in traceEvent() or
 * sendEventAction(), which prefix the event with its RumType name, enqueue it, and flush when the
 * network is up.
 */
package com.caltanix.sdk.rum;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGAnrReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGRum extends BaseModule implements Proguard, CGRumImpl {
    private static final String LOG_TAG = CGRum.class.getSimpleName();
    /**
     * Module name shared by the static logger below and the log builders.
     */
    private static final String moduleName = "rum";
    /**
     * 5 * 60 * 1000 = 300000 ms, so the registered domain check repeats every five minutes.
     */
    private static final long DOMAIN_CONNECTIVITY_INTERVAL = 5 * 60 * 1000;

    private static final String URL_PATH = "log";

    private boolean traceAnrEnable = false;
    private boolean traceAnrGzipEnable = false;

    /**
     * Static, so it exists before the singleton below is constructed.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil(moduleName, LOG_TAG);

    /**
     * Network type seen at the last connect or at initialize(); netWorkConnection() reports it as
     * the source state of the next switch.
     */
    private String oldNetWorkState = null;
    /**
     * 100 * 1024 = 102400 bytes of UTF-8 event text; overSize() rejects sizes at or above this.
     */
    private static int MAX_BODY_SIZE = 100 * 1024;

    /**
     * Created once by initStorageSmart() and then only given a new config; while it is null, every
     * trace call is dropped.
     */
    private RumStorageSmart storageSmart;
    private String endpoint;
    private String appId;
    private String appVersion;
    private String appTag;
    private String appKey;

    /**
     * The payment and ANR tags and keys are optional config entries and stay null when their keys
     * are absent.
     */
    private String paymentAppTag;
    private String paymentAppKey;

    private String anrAppTag;
    private String anrAppKey;

    /**
     * Event names used by the lifecycle, crash, network and service-monitoring traces below.
     */
    public class RumEventType {
        public static final String FOREGRAOUND_EVENT = "app_foreground";
        public static final String BACKGRAOUND_EVENT = "app_background";
        public static final String CRASH_EVENT = "app_crash_event";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String SERVER_MONITORIN_EVENT = "service_monitoring";
    }

    /**
     * Built when the class loads, so the proxy registration in the constructor happens before
     * getInstance() first returns.
     */
    private static final CGRum instance = new CGRum();

    private CGRum() {
        CGRumProxy.getInstance().setCGRum(this);
    }

    public static CGRum getInstance() {
        return instance;
    }

    /*
     * Initialize RUM module from the module config, resolving the log endpoint from the mobile domain list if given
     */
    @Override
    public synchronized void initialize(JSONObject rumParams) throws Exception {
        // A missing rum_app_id, rum_app_tag, rum_app_key or rum_version makes getString throw. The
        // catch below only logs it, so the module stays uninitialized and nothing is thrown to the
        // caller.
        try {
            // keys are left out of the logged config
            JSONObject loggedParams = new JSONObject(rumParams.toString());
            loggedParams.remove("rum_app_key");
            loggedParams.remove("rum_payment_app_key");
            loggedParams.remove("rum_anr_app_key");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                    .logs("rum Config:" + loggedParams.toString()).build());
            String rumAppid = rumParams.getString("rum_app_id");
            String rumAppTag = rumParams.getString("rum_app_tag");
            String rumAppkey = rumParams.getString("rum_app_key");
            String rumVersion = rumParams.getString("rum_version");

            appId = rumAppid;
            appVersion = rumVersion;
            appTag = rumAppTag;
            appKey = rumAppkey;

            // An explicit log_agent_url takes priority: the domain list below only fills endpoint
            // when it is still empty.
            if (rumParams.has("log_agent_url")) {
                endpoint = rumParams.getString("log_agent_url");
            }

            if (rumParams.has("cache_threshold")) {
                rumParams.getInt("cache_threshold");
            }

            if (rumParams.has("rum_payment_app_tag")) {
                paymentAppTag = rumParams.getString("rum_payment_app_tag");

            }

            if (rumParams.has("rum_payment_app_key")) {
                paymentAppKey = rumParams.getString("rum_payment_app_key");

            }

            // The ANR tag, key and gzip flag are read only when trace_anr_enable is present at
            // all.
            if (rumParams.has("trace_anr_enable")) {
                traceAnrEnable = rumParams.getBoolean("trace_anr_enable");
                if (rumParams.has("rum_anr_app_tag")) {
                    anrAppTag = rumParams.getString("rum_anr_app_tag");

                }

                if (rumParams.has("rum_anr_app_key")) {
                    anrAppKey = rumParams.getString("rum_anr_app_key");

                }

                if (rumParams.has("trace_anr_gzip_enable")) {
                    traceAnrGzipEnable = rumParams.getBoolean("trace_anr_gzip_enable");
                }
            }

            JSONObject samplingJsonObject = rumParams.optJSONObject("sampling");
            RumSampler.getInstance().initialize(samplingJsonObject);

            JSONArray mobileDomainJsonArray = rumParams.has("mobile_domain_list") ? rumParams.getJSONArray("mobile_domain_list") : null;

            // With a non-empty domain list, moduleInitialized is set later from the check
            // callback, not here.
            if (mobileDomainJsonArray != null && mobileDomainJsonArray.length() > 0) {
                List<String> domainList = new ArrayList<>();
                for (int i = 0; i < mobileDomainJsonArray.length(); i++) {
                    String url = mobileDomainJsonArray.getString(i);
                    domainList.add(url);
                }

                if (domainList.size() > 0) {
                    if (TextUtils.isEmpty(endpoint)) {
                        // Fallback so an endpoint exists before any check result arrives: the
                        // first listed domain, run through supplementingSlash, followed by "log".
                        endpoint = StringUtils.supplementingSlash(domainList.get(0)) + URL_PATH;
                    }
                    CGDomainConnectivityInfo domainConnectivityInfo = new CGDomainConnectivityInfo(domainList, CGNormalReportLog.RUM_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError cgError, String domain, String ip) {
                            // On error, the endpoint chosen earlier is kept. On success, a
                            // non-empty domain replaces it.
                            if (cgError != null) {
                                String errorStr = cgError.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Rum DomainConnectivityCheck error:" + errorStr);
                            } else {
                                if (!TextUtils.isEmpty(domain)) {
                                    endpoint = StringUtils.supplementingSlash(domain) + URL_PATH;
                                }
                            }

                            // The callback can run on every five-minute check, so
                            // initStorageSmart() can run many times. It reuses the same queue and
                            // only swaps its config, and it starts traceAnr() again each time ANR
                            // tracing is on.
                            if (!TextUtils.isEmpty(endpoint)) {
                                initStorageSmart();
                                moduleInitialized = true;
                            }
                        }
                    });
                    domainConnectivityInfo.setIntervalTime(DOMAIN_CONNECTIVITY_INTERVAL);
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainConnectivityInfo);
                }
            } else {
                initStorageSmart();
                moduleInitialized = true;
            }

            oldNetWorkState = SystemUtil.getNetworkType(ContextConstantUtils.getActiveContext());

        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("RUM module initialize failed").build());
        }
    }

    /**
     * Builds the config from the current fields and installs it on the single queue, creating the
     * queue on first use.
     */
    private void initStorageSmart() {
        RumConfig config = new RumConfig.Builder()
                .addAppId(appTag)
                .addAppKey(appKey)
                .addEndPoint(endpoint)
                .addPaymentAppId(paymentAppTag)
                .addPaymentAppKey(paymentAppKey)
                .build();
        // The ANR tag, key and flag go into the config only when tracing is on and both the tag
        // and the key are non-empty; otherwise the plain config is used.
        if (traceAnrEnable && !TextUtils.isEmpty(anrAppKey) && !TextUtils.isEmpty(anrAppTag)) {
            config = new RumConfig.Builder()
                    .addAppId(appTag)
                    .addAppKey(appKey)
                    .addEndPoint(endpoint)
                    .addPaymentAppId(paymentAppTag)
                    .addPaymentAppKey(paymentAppKey)
                    .addAnrAppId(anrAppTag)
                    .addAnrAppKey(anrAppKey)
                    .addAnrTraceEnable(traceAnrEnable)
                    .build();
        }

        if (storageSmart == null) {
            storageSmart = new RumStorageSmart(ContextConstantUtils.getActiveContext(), config);
        }

        storageSmart.setmRumConfig(config);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                .logs("rum Config traceAnrEnable :" + traceAnrEnable).build());

        // Follows the raw flag, so the ANR scan starts even when the config above left out the ANR
        // key or tag.
        if (traceAnrEnable) {
            traceAnr();
        }
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject eventBody, RumType type) {
        RumTraceNormalEvent event = new RumTraceNormalEvent(eventName, eventBody, type);
        traceEvent(event, type);
    }

    @Override
    public void tracePaymentEvent(JsonObject eventBody) {
        // Payment events skip sampling and the size check and go straight to the payment queue
        // path.
        String messageElement = eventBody.toString();
        sendEventAction(messageElement, RumChannel.Payment);
    }

    /**
     * Shorthand for traceEvent with RumType.RUM_NORMAL.
     */
    public void traceEvent(RumBaseEvent event) {
        traceEvent(event, RumType.RUM_NORMAL);
    }

    public void traceEvent(RumBaseEvent event, RumType type) {
        // Events named "server_log" are always kept. All others go through the sampler. Sampling
        // is decided before the size check, but both must pass for the event to be queued.
        boolean isShouldBeSent = true;
        if (!event.eventName.equals("server_log")) {
            isShouldBeSent = RumSampler.getInstance().isEventShouldBeSent(event);
        }
        int originSize = event.toString().getBytes(StandardCharsets.UTF_8).length;
        // An "anr_log" event is queued at any size. Any other event at 102400 bytes or more is
        // logged and dropped, for example one of exactly 102400 bytes.
        if (overSize(originSize)) {
            if (!event.eventName.equals("anr_log")) {
                Log.e("CGRum", String.format("oversize 100kb error, eventname(%s),origin size(%d)", event.eventName, originSize));
                return;
            } //anr可以超100kb
        }
        if (null != storageSmart && isShouldBeSent) {
            // The queued entry is the type's name directly followed by the event text, with no
            // separator.
            storageSmart.addQueue(String.format(Locale.getDefault(), "%s%s", type.name(), event.toString()));
            // When offline, the entry waits in the queue until a later flush.
            if (SystemUtil.isNetworkConnected()) {
                storageSmart.sendQueueFirst();
            }
        }
    }

    @Override
    public void traceAnr() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                .logs("traceAnr start").build());
        // 在子线程中读取reason为ANR的traces
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取ANR
                Context context = ContextConstantUtils.getActiveContext();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // 获取exitReasons:
                    List<ApplicationExitInfo> anrlist = new ArrayList<>(3);
                    // Timestamp of the newest ANR already reported, stored on the device; 0 means
                    // none yet.
                    long lastReportTs = LocalStorageUtils.retrieveLong(context, "last_report_anr_ts", 0);
                    // Package name with pid 0 and max 0 asks the platform for all recorded exits
                    // of this app, newest first.
                    List<ApplicationExitInfo> exitReasons = activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
                    if (exitReasons != null && exitReasons.size() > 0) {

                        for (ApplicationExitInfo info : exitReasons) { // reverse to ascending order
                            if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                                final long occurTs = info.getTimestamp();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                                        .logs("traceAnr occurTs:" + occurTs).build());
                                // ANRs at or before the stored timestamp were already sent and are
                                // skipped.
                                if (lastReportTs >= occurTs) {
                                    continue;
                                }
                                anrlist.add(0, info);
                            }
                        }

                        try {
                            int total = anrlist.size();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                                    .logs("original anrlist.size:" + anrlist.size()).build());
                            // 最多取最新的3条ANR记录
                            if (total > 3) {
                                // After the prepend above, the list is oldest first, so this keeps
                                // the newest three; for example, with five new ANRs t1..t5,
                                // subList(2, 5) keeps t3, t4 and t5.
                                anrlist = anrlist.subList(total - 3, total);
                            }
                        } catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                                    .logs("anrlist.e:" + e.getMessage()).build());
                        }

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                                .logs("anrlist.size:" + anrlist.size()).build());
                        for (ApplicationExitInfo info : anrlist) {
                            final long occurTs = info.getTimestamp();
                            if (lastReportTs >= occurTs) {
                                continue;
                            }

                            // 上报新的ANR，保存时间戳信息
                            LocalStorageUtils.save(context, "last_report_anr_ts", info.getTimestamp());

                            try (InputStream traceInputStream = info.getTraceInputStream()) {
                                ByteArrayOutputStream result = new ByteArrayOutputStream();
                                int b;
                                // Reads one byte at a time until end of stream; toString() then
                                // decodes the bytes with the platform default charset.
                                while ((b = traceInputStream.read()) != -1) {
                                    result.write(b);
                                }
                                String logs = result.toString();
                                if (traceAnrGzipEnable) {
                                    byte[] data = gzip(logs);
                                    // ISO-8859-1 maps each byte to exactly one char, so the gzip
                                    // bytes survive unchanged inside a String.
                                    logs = new String(data,"iso-8859-1");
                                }
                                CGAnrReportLog cgAnrReportLog = new CGAnrReportLog.Builder()
                                        .logType(CGLog.LogType.rum)
                                        .occurTs(occurTs)
                                        .reason(info.getDescription())
                                        .logs(logs).build();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, LOG_TAG).logLevel(CGLog.LogLevel.d)
                                        .logs(cgAnrReportLog.getParamsJson()).build());

                                // The ANR report goes out through the terminal logger, not through
                                // traceEvent() or the RUM queue.
                                LogUtil.terminal(cgAnrReportLog);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "ApplicationExitInfo copyStreamToFile: ", e);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Also logs each size it checks at debug level.
     */
    private boolean overSize(int originSize) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGRum.class.getSimpleName()).logLevel(CGLog.LogLevel.d)
                .logs("overSize:" + originSize).build());
        return originSize >= MAX_BODY_SIZE;
    }

    @Override
    public void traceServiceMonitoring(String serviceName, String httpUrl, String status, int latencyMs, int requestSize, int responseSize) {
        JsonObject eventBody = new JsonObject();
        eventBody.addProperty("service_name", serviceName);
        eventBody.addProperty("http_url", httpUrl);
        eventBody.addProperty("http_status", status);
        eventBody.addProperty("http_latency", latencyMs);
        eventBody.addProperty("request_size", requestSize);
        eventBody.addProperty("response_size", responseSize);
        // Network type at the time of the call, not at the time of the request.
        eventBody.addProperty("current_state", SystemUtil.getNetworkType(ContextConstantUtils.getActiveContext()));
        RumTraceNormalEvent eventMoni = new RumTraceNormalEvent(RumEventType.SERVER_MONITORIN_EVENT, eventBody);
        eventMoni.trace();
    }

    @Override
    public void traceServiceMonitoring(String serviceName, String httpUrl, String status, int latencyMs,
                                       int requestSize, int responseSize,
                                       String targetUserId, String reqId, String gameserverId,
                                       long requestTs, long receivedTs, String respJsonObject) {
        JsonObject eventBody = new JsonObject();
        eventBody.addProperty("service_name", serviceName);
        eventBody.addProperty("http_url", httpUrl);
        eventBody.addProperty("http_status", status);
        eventBody.addProperty("http_latency", latencyMs);
        eventBody.addProperty("request_size", requestSize);
        eventBody.addProperty("response_size", responseSize);
        eventBody.addProperty("current_state", SystemUtil.getNetworkType(ContextConstantUtils.getActiveContext()));
        eventBody.addProperty("target_user_id", targetUserId);
        eventBody.addProperty("req_id", reqId);
        eventBody.addProperty("gameserver_id", gameserverId);
        eventBody.addProperty("request_ts", requestTs);
        eventBody.addProperty("received_ts", receivedTs);
        // The response body is attached as "log" only when it is non-empty. serviceName must be
        // non-null here, and "request_config" responses are never attached.
        if (!TextUtils.isEmpty(respJsonObject)) {
            if (!serviceName.equals("request_config")) {
                eventBody.addProperty("log", respJsonObject);
            }
        }
        // Passes the same body to the verification tool before it is traced.
        VerificationUtils.RequestUrlSendToPc(eventBody.toString(), httpUrl, 1);
        RumTraceNormalEvent eventMoni = new RumTraceNormalEvent(RumEventType.SERVER_MONITORIN_EVENT, eventBody);
        eventMoni.trace();
    }

    @Override
    public void traceServiceMonitoring(CGServiceMonitoringLog serviceMonitoringLog) {
        // Unlike the other overloads, this goes straight to traceEvent() with RUM_NORMAL, so
        // sampling and the size limit apply directly.
        RumTraceNormalEvent eventMonitoring = new RumTraceNormalEvent(RumEventType.SERVER_MONITORIN_EVENT, serviceMonitoringLog.mJsonObject);
        traceEvent(eventMonitoring);
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // Disconnects and events before initialization are ignored and leave oldNetWorkState
        // unchanged.
        if (isConnect && moduleInitialized) {
            String currentState = SystemUtil.getNetworkType(ContextConstantUtils.getActiveContext());
            final String sourceState = oldNetWorkState;
            // Updated before the event is built, so the next switch reports this state as its
            // source.
            oldNetWorkState = currentState;

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("Network changed: " + sourceState + "-->" + currentState).build());

            JsonObject eventBody = new JsonObject();
            eventBody.addProperty("source_state", sourceState);
            eventBody.addProperty("current_state", currentState);

            RumTraceNormalEvent eventMoni = new RumTraceNormalEvent(RumEventType.NETWORK_EVENT, eventBody);
            eventMoni.trace();

        }
    }


    @Override
    public void onStop() {
    }

    @Override
    public void appForeGround() {

        // These two methods only construct the event and never call trace(), while onPause and
        // onResume do both.
        new RumTraceNormalEvent(RumEventType.FOREGRAOUND_EVENT);

    }

    @Override
    public void appBackGround() {
        new RumTraceNormalEvent(RumEventType.BACKGRAOUND_EVENT);
    }

    @Override
    public void appCrashEvent(JsonObject eventBody) {
        new RumTraceNormalEvent(RumEventType.CRASH_EVENT, eventBody).trace();
    }

    @Override
    public void onPause() {
        // In China mode, lifecycle events are suppressed until the user has accepted the privacy
        // agreement.
        if (ContextConstantUtils.IS_CHINA) {
            boolean privacyStatus = LocalStorageUtils.getPrivacyAgreementStatus(ContextConstantUtils.getActiveContext());
            if (!privacyStatus)
                return;
        }
        RumTraceNormalEvent eventBack = new RumTraceNormalEvent(RumEventType.BACKGRAOUND_EVENT);
        eventBack.trace();
    }

    @Override
    public void onResume() {
        if (ContextConstantUtils.IS_CHINA) {
            boolean privacyStatus = LocalStorageUtils.getPrivacyAgreementStatus(ContextConstantUtils.getActiveContext());
            if (!privacyStatus)
                return;
        }
        RumTraceNormalEvent eventFor = new RumTraceNormalEvent(RumEventType.FOREGRAOUND_EVENT);
        eventFor.trace();
    }

    @Override
    public void onDestroy() {
        // Releases the queue but keeps the reference, so later trace calls still reach the
        // released instance.
        if (storageSmart != null) {
            storageSmart.release();
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject extralProperties, int whichDataChannel) {
        // -1: all channels, bit 8: thinking game channel
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(),"[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d",
                        whichDataChannel, (whichDataChannel & 8))).build());

        // -1 accepts every channel; otherwise only the value 8 flag counts, so 12 (8 + 4) is
        // traced and 4 is skipped.
        if (whichDataChannel == -1 ||
            (whichDataChannel & 8) != 0) {
            if (extralProperties == null) {
                traceEvent(new RumTraceNormalEvent(eventName), RumType.RUM_NORMAL);
            } else {
                // Converts the org.json object to a Gson JsonObject through its string form,
                // because the event takes a Gson body.
                JsonParser parser = new JsonParser();
                JsonObject eventBody = parser.parse(extralProperties.toString()).getAsJsonObject();
                traceEvent(new RumTraceNormalEvent(eventName, eventBody), RumType.RUM_NORMAL);
            }
        }
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getAppTag() {
        return appTag;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getPaymentAppTag() {
        return paymentAppTag;
    }

    @Override
    public String getPaymentAppKey() {
        return paymentAppKey;
    }

    /**
     * Copies optString results into a new list; a null array gives null, not an empty list.
     */
    private List<String> getJsonList(JSONArray jsonArray) {
        if (null != jsonArray) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                String str = jsonArray.optString(i);
                if (str != null) {
                    list.add(str);
                }
            }
            return list;
        }
        return null;
    }

    public void sendEventAction(String eventActionMessageElement, RumChannel channel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .module(CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendEventAction")
                .className(LOG_TAG)
                .logs(String.format(Locale.getDefault(), "PAYMENT RUM element flushed, request : %s", eventActionMessageElement))
                .build());

        if (null != storageSmart) {
            // The payment type is prefixed with no separator, in the same entry format that
            // traceEvent() uses.
            storageSmart.addQueue(String.format(Locale.getDefault(), "%s%s", RumType.RUM_PAYMENT, eventActionMessageElement));
            if (SystemUtil.isNetworkConnected()) {
                storageSmart.sendQueueFirst();
            }
        }
    }

    /**
     * Decompresses the bytes and decodes them with the platform default charset, 1024 chars at a
     * time.
     */
    private String ungzip(byte[] data) throws Exception {
        InputStream in = new ByteArrayInputStream(data);
        GZIPInputStream ungzip = new GZIPInputStream(in);

        InputStreamReader reader = new InputStreamReader(ungzip);
        StringWriter writer = new StringWriter();
        int base = 0, length = 1024;
        char[] temp = new char[length];

        while ((base = reader.read(temp)) > 0) {
            writer.write(temp, 0, base);
        }
        in.close();
        ungzip.close();
        reader.close();
        writer.close();
        return writer.toString();
    }

    /**
     * Compresses the string's platform-default-charset bytes.
     */
    private byte[] gzip(String data) throws Exception {
        byte[] b;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(bos);
             OutputStreamWriter writer = new OutputStreamWriter(gzip);) {
            writer.write(data);
            // Closing the writer and gzip stream before toByteArray() flushes the data and writes
            // the gzip trailer; without it the bytes would be cut short.
            writer.close();
            gzip.close();
            b = bos.toByteArray();
            bos.close();
        }

        return b;
    }
}
