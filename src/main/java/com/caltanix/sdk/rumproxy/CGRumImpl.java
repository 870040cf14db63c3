/*
 * RUM operations: tracing ANRs, named JSON events of a given RumType, payment events,
 * service-monitoring records given field by field or as one log object, foreground, background and
 * crash events, and getters for app id, version, tag, key and endpoint, with a separate payment
 * tag and key.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

/**
 * RUM 能力接口，由 CGRum 实现，经 CGRumProxy 转发
 */
public interface CGRumImpl {

    /**
     * These names are also the entry prefixes in RumStorageSmart that choose the signing tag and
     * key; renaming one leaves stored entries unrecognised, and they are dropped.
     */
    enum RumType {
        RUM_NORMAL, RUM_PAYMENT, RUM_ANR
    }

    void traceAnr();

    void traceJosnEvent(String eventName, JsonObject extralProperties, RumType type);

    void tracePaymentEvent(JsonObject extralProperties);

    void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus,
                                int httpLatency, int requestSize, int responseSize);

    void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus,
                                int httpLatency, int requestSize, int responseSize, String targetUserId,
                                String requestId, String gameserverId, long requestTs, long receivedTs, String resposedata);

    void traceServiceMonitoring(CGServiceMonitoringLog serviceMonitoring);

    void appForeGround();

    void appBackGround();

    void appCrashEvent(JsonObject propertis);

    String getAppId();

    String getAppVersion();

    String getAppTag();

    String getAppKey();

    String getEndpoint();

    String getPaymentAppTag();

    String getPaymentAppKey();
}
