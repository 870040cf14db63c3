/*
 * Checks, for each registered module, whether any of its URLs can be reached, and reports the
 * first reachable one, or an IP fallback, to the module's callback. A module registers once
 * through registerDomainConnectivityInfo, which validates it, stores it by name and runs the first
 * check. networkSwitchingDomainConnectivity and retryCheckModuleDomain rerun checks for stored
 * modules. Each check passes the guards in pingDomainConnectivity and then runs on the thread
 * pool, probing URLs in list order and falling back to connectIP with the ip and port that
 * registerIPList stored for that module. Every outcome is delivered through
 * domainConnectivityCheckCallback and also sent as a log record.
 */
package com.caltanix.sdk.domain;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CGDomainConnectivityChecker {

    /**
     * Says what started a check: first registration, a network switch, or a retry after a failed
     * request. Its name() is sent as the eventParams of every record for that check.
     */
    public enum TriggerTiming{
        InitialVerification,
        NetworkSwitchingVerification,
        NetworkRequestFailed
    }
    /**
     * Port used for every URL probe in pingDomainConnectivity, whatever the URL text contains.
     */
    private static final int PORT = 443;
    /**
     * When true, rumReport tags its records with LogType.rum; when false, they go out with a null
     * log type.
     */
    private boolean MOBILE_DOMAIN_CHECKER_DEBUG = true;
    /**
     * When false, connectIP skips the IP fallback and reports AllDomainConnectivityChecksFailed
     * straight away.
     */
    private boolean MOBILE_OPEN_IP_CHECK = true;
    private static final String LOG_TAG = "CGDomainConnectivityChecker";
    private static final String DOMAIN_CONNECTIVITY = "DomainConnectivity_";
    /**
     * Maps a module name to the IP fallback for it. The map stays null until the first
     * registerIPList call, and connectIP treats null as having no fallback.
     */
    private volatile ConcurrentHashMap<String, CGIpConnectivityInfo> domainIPDetailHashMap = null;

    /**
     * Registered modules keyed by moduleName. Entries are added only by
     * registerDomainConnectivityInfo and are never removed here, so a name can be registered only
     * once.
     */
    private ConcurrentHashMap<String, CGDomainConnectivityInfo> domainInfoHashMap = new ConcurrentHashMap<String, CGDomainConnectivityInfo>();

    private CGDomainConnectivityChecker(){}

    /**
     * Holder class: the JVM creates the instance on the first getInstance call, and class
     * initialisation makes that creation happen only once across threads.
     */
    private static class SingleInstance{
        private static CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();
    }

    public static CGDomainConnectivityChecker getInstance() {
        return SingleInstance.instance;
    }

    public void setMobileDomainCheckerDebug(boolean debug){
        MOBILE_DOMAIN_CHECKER_DEBUG = debug;
    }

    public void setMobileOpenIpCheck(boolean mobileOpenIpCheck){
        MOBILE_OPEN_IP_CHECK = mobileOpenIpCheck;
    }

    private final static int CORE_POOL_SIZE = 0;
    private final static int MAXIMUM_POOL_SIZE = 6;
    /**
     * With zero core threads and an unbounded queue, ThreadPoolExecutor queues each task and
     * starts a worker only when none is running, so checks usually run one after another on a
     * single thread. With a keep-alive of 0, an idle worker ends at once.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());

    private static final long TIME_INTERVAL = 60000;
    private static long networkSwitchingTime;// 网络切换时间

    /**
     * 判断域名是否可用性
     *
     * @param domainConnectivityInfo 域名连通信息
     */
    public void registerDomainConnectivityInfo(final CGDomainConnectivityInfo domainConnectivityInfo) {
        if(domainConnectivityInfo == null) {
            logReport("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }
        logReport("registerDomainConnectivityInfo start :" + domainConnectivityInfo.moduleName);

        // With no callback there is nobody to tell, so the message is only stored as the extra of
        // the shared DomainConnectivityChecksFailed error and logged.
        if (domainConnectivityInfo.checkCallback == null) {
            String message = String.format("ModuleName：%s missing necessary parameters ：checkCallback", domainConnectivityInfo.moduleName);

            CGError.DomainConnectivityChecksFailed.setExtra(message);

            logReport(message);

            return;
        }

        if (TextUtils.isEmpty(domainConnectivityInfo.moduleName)) {
            String message = String.format("ModuleName：%s missing necessary parameters ：moduleName", domainConnectivityInfo.moduleName);

            callbackDomainConnectivityChecksFailed(message,domainConnectivityInfo.checkCallback);
            return;
        }

        if (domainConnectivityInfo.domainList == null || domainConnectivityInfo.domainList.size() == 0) {
            String message = String.format("ModuleName：%s missing necessary parameters ：domainList", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(message,domainConnectivityInfo.checkCallback);
            return;
        }

        // A name that is already registered is refused rather than replaced, and the earlier entry
        // and its callback stay in use.
        if (isInHashMap(domainConnectivityInfo.moduleName)) {
            String message = String.format("ModuleName：%s Already exists", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(message,domainConnectivityInfo.checkCallback);
            return;
        }

        // Stored before the first check, so a retry or network switch can find the module even
        // when this first check is refused by a guard.
        domainInfoHashMap.put(domainConnectivityInfo.moduleName, domainConnectivityInfo);
        pingDomainConnectivity(domainConnectivityInfo, TriggerTiming.InitialVerification);

    }

    public void networkSwitchingDomainConnectivity() {
        logReport("networkSwitchingDomainConnectivity start");
        if (domainInfoHashMap != null && domainInfoHashMap.size() > 0) {
            for (String key : domainInfoHashMap.keySet()) {
                CGDomainConnectivityInfo domainConnectivityInfo = domainInfoHashMap.get(key);
                // Modules named "fpcs" are not rechecked on a network switch, but they are still
                // checked at registration and by retryCheckModuleDomain.
                if (domainConnectivityInfo == null || "fpcs".equals(domainConnectivityInfo.moduleName)){
                    continue;
                }
                pingDomainConnectivity(domainConnectivityInfo, TriggerTiming.NetworkSwitchingVerification);
            }
        } else {
            logReport("networkSwitchingDomainConnectivity error: domainInfoHashMap is empty");
        }
    }

    private void rumReport(String moduleName,String triggeringTiming,String rumEventType,String domain, String log, CGError cgError){
        CGLog.LogType logType;
        if(MOBILE_DOMAIN_CHECKER_DEBUG){
            logType = CGLog.LogType.rum;
        }else {
            logType = null;
        }

        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.DOMAIN_CONNECTIVITY_MODULE)
                .logType(logType)
                .logLevel(CGLog.LogLevel.d)
                .eTag(moduleName)
                .eventParams(triggeringTiming)
                .logs(String.format("[DomainConnectivityChecker] %s", log));

        // Each optional field is set only when present. The domain becomes the record's HTTP URL,
        // rumEventType ("success" or "fail") becomes its current state, and the error code is
        // added only when a CGError is given.
        if(!TextUtils.isEmpty(domain)) builder.setHttpUrl(domain);
        if (!TextUtils.isEmpty(moduleName)) builder.eTag(moduleName);
        if (!TextUtils.isEmpty(triggeringTiming)) builder.eventParams(triggeringTiming);
        if (!TextUtils.isEmpty(rumEventType)) builder.currentState(rumEventType);
        if (cgError != null) builder.errorCode(cgError.getErrCode());

        LogUtil.terminal(builder.build());
    }

    private void logReport(String log) {
        logReport(log, CGLog.LogLevel.d);
    }

    private void logReport(String log, CGLog.LogLevel logLevel){
        // Plain diagnostic lines go to the tools module with no RUM log type, so they stay apart
        // from the records rumReport builds.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(logLevel)
                .logs(String.format("[DomainConnectivityChecker] %s", log))
                .build());
    }

    private void callbackDomainConnectivityChecksFailed(String message, CGDomainConnectivityCheckCallback checkCallback){
        // The message is written into the shared error instance before the callback, so the
        // callback can read it as that error's extra.
        CGError cgError = CGError.DomainConnectivityChecksFailed;
        cgError.setExtra(message);
        domainConnectivityCheckCallback(checkCallback,cgError,null,null);
        logReport(message);
    }

    /**
     * The guards run in order: a null module, no network, a check already running, and then the
     * interval. The interval guard comes after the flag is taken, so it must clear the flag itself
     * before returning. Each rejection reports DomainConnectivityChecksFailed to the callback.
     */
    private void pingDomainConnectivity(final CGDomainConnectivityInfo domainConnectivityInfo, final TriggerTiming triggerTiming) {
        if(domainConnectivityInfo == null) {
            logReport("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }
        // 判断是否有网，无网直接return
        if (!SystemUtil.isNetWorkAvailable) {
            String message = String.format("ModuleName：%s Network is not available", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(message,domainConnectivityInfo.checkCallback);
            return;
        }
        if (!domainConnectivityInfo.isChecking.compareAndSet(false, true)) {
            String message = String.format("ModuleName：%s is being verified", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(message,domainConnectivityInfo.checkCallback);
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // For example, with intervalTime 30000 and a last attempt 10000 ms ago, 10000 < 30000 and
        // the check is refused. The timestamp records the start of the last attempt whatever its
        // result, so a failed check also starts the wait.
        if ((currentTimeMillis - domainConnectivityInfo.timestampInteger) < domainConnectivityInfo.intervalTime) {
            domainConnectivityInfo.isChecking.set(false);
            String message = String.format("ModuleName：%s Under time limit", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(message, domainConnectivityInfo.checkCallback);
            return;
        } else {
            // The isChecking flag is taken atomically above and the timestamp set before the task
            // is queued, so a second call arriving while this one checks or waits in the pool is
            // refused as "is being verified".
            domainConnectivityInfo.timestampInteger = currentTimeMillis;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),null,null,String.format("Domain name connectivity verification started,Module:%s ，triggerTiming:%s", domainConnectivityInfo.moduleName, triggerTiming),null);

                    // Works on a copy, so changes to the module's list while the check runs do not
                    // affect this loop.
                    List<String> domainList = new ArrayList<>(domainConnectivityInfo.domainList);

                    boolean isConnect = false;
                    for (int i = 0; i < domainList.size(); i++) {
                        String domain = domainList.get(i);

                        if (!TextUtils.isEmpty(domain)) {

                            try {
                                String[] array = domain.split("/");
                                // array[2] 为 URL 中的主机部分
                                if(array.length > 2){
                                    String host = array[2];
                                    // Every domain is probed on port 443 unless the URL names
                                    // its own port.
                                    isConnect = SystemUtil.checkDomainConnectivity(host, PORT, domainConnectivityInfo.maximumTime);
                                }


                                // The first reachable URL ends the check: the callback gets that
                                // whole URL string, and later entries are not probed. The finally
                                // block still clears isChecking.
                                if (isConnect) {
                                    String log = String.format("Single domain connectivity verification result Module:%s,isConnect:true,triggerTiming:%s,domain:%s", domainConnectivityInfo.moduleName, triggerTiming, domain);
                                    // 成功拿到一个链接 成功回调
                                    rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),"success",domain,log,null);
                                    domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, null,  domain,null);
                                    return;
                                }else {
                                    // This per-URL failure record carries no error code; the error
                                    // appears only inside the log text.
                                    CGError cgError = CGError.SingleDomainConnectivityChecksFailed;
                                    String log = String.format("Single domain connectivity verification result Module:%s,isConnect:false,triggerTiming:%s,domain:%s,cgError:%s", domainConnectivityInfo.moduleName, triggerTiming, domain, cgError.toJsonString());
                                    rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),"fail",domain,log,null);
                                }
                            } catch (Exception e) {
                                logReport( "pingDomainConnectivity Exception："+e.getMessage());
                            }
                        }
                    }

                    // 没找到一个可用域名 尝试去连接IP
                    if (!isConnect){
                        // Reached only when no URL connected. All the URLs are joined with commas
                        // into one record before the IP fallback is tried.
                        String domains = TextUtils.join(",", domainList);
                        CGError cgError = CGError.AllDomainConnectivityChecksFailed;
                        String log = String.format("Single domain connectivity verification result Module:%s,isConnect:false,triggerTiming:%s,domain:%s,cgError:%s", domainConnectivityInfo.moduleName, triggerTiming, domains,cgError.toJsonString());
                        rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),"fail",domains,log,null);
                        connectIP(domainConnectivityInfo,triggerTiming);
                    }
                }finally {
                    domainConnectivityInfo.isChecking.set(false);
                }
            }
        });
    }

    /**
     * Runs on the pool thread of the failed check, before isChecking is cleared. There are three
     * outcomes: the fallback connects, the fallback fails, or there is no fallback (the flag is
     * off, the map is null, or the module has no entry). Each outcome triggers exactly one
     * callback.
     */
    private void connectIP(CGDomainConnectivityInfo domainConnectivityInfo, TriggerTiming triggerTiming){
        if (MOBILE_OPEN_IP_CHECK && domainIPDetailHashMap != null){
            logReport(String.format("start connectIP , moduleName:%s",domainConnectivityInfo.moduleName));
            CGIpConnectivityInfo cgIpConnectivityInfo = domainIPDetailHashMap.get(domainConnectivityInfo.moduleName);
            CGError cgError;
            String ipStr = null;
            if (cgIpConnectivityInfo != null){
                String ip = cgIpConnectivityInfo.ip;
                int port = cgIpConnectivityInfo.port;
                boolean isConnect = SystemUtil.checkDomainConnectivity(ip, port, domainConnectivityInfo.maximumTime);

                if (isConnect){
                    cgError = null;
                    // For ip "h" and port 8443 the callback receives "h:8443/" as ipPort, with a
                    // null domain and a null error.
                    ipStr = ip +":" + port +"/";
                }else {
                    cgError = CGError.DomainConnectivityCheckIPFailed;
                }
                rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),isConnect ? "success" : "fail",null,String.format("connectIP moduleName:%s,isConnect:%s", domainConnectivityInfo.moduleName, isConnect),cgError);
                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, cgError,  null,ipStr);
            }else {
                cgError = CGError.AllDomainConnectivityChecksFailed;
                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, cgError,  null,null);
                String log = "AllDomainConnectivityChecksFailed:" + domainConnectivityInfo.moduleName;
                rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),"fail",null,log,cgError);
            }
        }else {
            domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, CGError.AllDomainConnectivityChecksFailed,  null,null);
            rumReport(domainConnectivityInfo.moduleName,triggerTiming.name(),"fail",null,"AllDomainConnectivityChecksFailed",CGError.AllDomainConnectivityChecksFailed);
        }
    }

    /**
     * Every result reaches the module through this method. Success by URL gives (null, url, null),
     * success by IP gives (null, null, "ip:port/"), and any failure gives (error, null, null). A
     * null callback is only logged.
     */
    private void domainConnectivityCheckCallback(final CGDomainConnectivityCheckCallback domainConnectivityCheckCallback, final CGError cgError,  final String domain, final String ipPort){
        logReport(String.format("domainConnectivityCheckCallback host:%s,cgError:%s", domain, cgError != null ? cgError.toJsonString():"null"));
        if (domainConnectivityCheckCallback != null){
            domainConnectivityCheckCallback.domainConnectivityCheckCallback(cgError,domain,ipPort);
        }
    }


    /**
     * ConcurrentHashMap.containsKey is used; registration checks for an empty name before calling
     * this, so it never receives null from there.
     */
    private boolean isInHashMap(String moduleName) {
        boolean isContai = false;

        if (domainInfoHashMap != null && domainInfoHashMap.containsKey(moduleName)) {
            isContai = true;
        }
        return isContai;
    }

    private boolean isInRunningHashMap(String moduleName) {
        boolean isRunning = false;
        if (domainInfoHashMap != null && domainInfoHashMap.get(moduleName) != null) {
            isRunning = domainInfoHashMap.get(moduleName).isChecking.get();
        }
        return isRunning;
    }

    /**
     * For a name that was never registered, get returns null and pingDomainConnectivity only logs
     * it. A null name makes ConcurrentHashMap.get throw.
     */
    public void retryCheckModuleDomain(String moduleName) {
        logReport("retryCheckModuleDomain moduleName:" + moduleName);

        if (domainInfoHashMap != null) {
            pingDomainConnectivity(domainInfoHashMap.get(moduleName), TriggerTiming.NetworkRequestFailed);
        }
    }

    /**
     * Expects an object whose keys are module names and whose values hold "ip" and "port", such as
     * {"m": {"ip": "h", "port": 8443}}. Keys are matched against moduleName in connectIP.
     */
    public void registerIPList(JsonObject jsonObject){
        logReport("registerIPList registerIPList:" + jsonObject);
        if (domainIPDetailHashMap == null){
            domainIPDetailHashMap = new ConcurrentHashMap<>();
        }
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry: entries){
            String key = entry.getKey();
            // A value that is not an object, or that lacks "ip" or "port", makes Gson throw here.
            // Entries stored before it stay in the map.
            JsonObject value = entry.getValue().getAsJsonObject();
            String ip = value.get("ip").getAsString();
            int port = value.get("port").getAsInt();

            CGIpConnectivityInfo cgIpConnectivityInfo = new CGIpConnectivityInfo();
            cgIpConnectivityInfo.ip = ip;
            cgIpConnectivityInfo.port = port;

            // A later call with the same key replaces the earlier fallback. Keys absent from a
            // later call keep their old values.
            domainIPDetailHashMap.put(key,cgIpConnectivityInfo);
        }
    }

}
