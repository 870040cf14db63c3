/*
 * Singleton forwarder for the CGRumImpl interface: callers use getInstance(), and every call is
 * passed to the delegate installed by setCGRum. Until a delegate is set, or after null is set,
 * trace and lifecycle calls do nothing and every getter returns null. The order of setup relative
 * to early calls therefore decides whether events are dropped.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

public class CGRumProxy implements CGRumImpl {

    private CGRumImpl cgRum;
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    private static final CGRumProxy instance = new CGRumProxy();

    private CGRumProxy() {
    }

    public static CGRumProxy getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier delegate; later calls go to the newest one, and passing null turns
     * forwarding off.
     */
    public void setCGRum(CGRumImpl cgRum) {
        this.cgRum = cgRum;
    }

    @Override
    public void traceAnr() {
        // Each method checks the delegate before forwarding; events sent while it is unset are
        // discarded, not queued.
        if (null != cgRum) {
            cgRum.traceAnr();
        }
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject extralProperties, RumType type) {
        if (null != cgRum) {
            cgRum.traceJosnEvent(eventName, extralProperties, type);
        }
    }
    @Override
    public void tracePaymentEvent(JsonObject extralProperties) {
        if (null != cgRum) {
            cgRum.tracePaymentEvent(extralProperties);
        }
    }

    @Override
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus,
                                       int httpLatency, int requestSize, int responseSize) {
        if (null != cgRum) {
            cgRum.traceServiceMonitoring(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize);
        }
    }
    @Override
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus,
                                       int httpLatency, int requestSize, int responseSize, String targetUserId,
                                       String requestId, String gameserverId, long requestTs, long receivedTs, String resposedata) {
        // All twelve arguments are passed through unchanged, in the same order.
        if (null != cgRum) {
            cgRum.traceServiceMonitoring(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize, targetUserId, requestId, gameserverId, requestTs, receivedTs, resposedata);
        }
    }

    @Override
    public void traceServiceMonitoring(CGServiceMonitoringLog serviceMonitoring) {
        if (null != cgRum) {
            cgRum.traceServiceMonitoring(serviceMonitoring);
        }
    }

    /**
     * Foreground and background notices are also dropped while no delegate is set, so the delegate
     * sees only transitions that happen after setCGRum.
     */
    @Override
    public void appForeGround() {
        if (null != cgRum) {
            cgRum.appForeGround();
        }
    }

    @Override
    public void appBackGround() {
        if (null != cgRum) {
            cgRum.appBackGround();
        }
    }

    @Override
    public void appCrashEvent(JsonObject propertis) {
        if (null != cgRum) {
            cgRum.appCrashEvent(propertis);
        }
    }

    @Override
    public String getAppId() {
        // Getters return null rather than a default while no delegate is set, so callers must
        // handle null.
        if (null != cgRum) {
            return cgRum.getAppId();
        }
        return null;
    }

    @Override
    public String getAppVersion() {
        if (null != cgRum) {
            return cgRum.getAppVersion();
        }
        return null;
    }

    @Override
    public String getAppTag() {
        if (null != cgRum) {
            return cgRum.getAppTag();
        }
        return null;
    }

    @Override
    public String getAppKey() {
        if (null != cgRum) {
            return cgRum.getAppKey();
        }
        return null;
    }

    @Override
    public String getEndpoint() {
        if (null != cgRum) {
            return cgRum.getEndpoint();
        }
        return null;
    }

    @Override
    public String getPaymentAppTag() {
        if (null != cgRum) {
            return cgRum.getPaymentAppTag();
        }
        return null;
    }

    @Override
    public String getPaymentAppKey() {
        if (null != cgRum) {
            return cgRum.getPaymentAppKey();
        }
        return null;
    }
}
