/*
 * Forwards Unity calls for service monitoring and custom events to the CGRum singleton. When
 * trackEvent gets data, it parses that data as a JSON object and sends a RumTraceNormalEvent. With
 * empty data it sends a plain RumBaseEvent instead, and on a parse failure it prints the stack
 * trace and drops the event.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGRumWrapper {
    private static final String LOG_TAG = CGRumWrapper.class.getSimpleName();

    public static void traceServiceMonitoring(String type, String url, String status, int duration, int requestSize, int responseSize) {
        CGRum.getInstance().traceServiceMonitoring(type,url,status,duration,requestSize,responseSize);
    }

    public static void traceServiceMonitoring(String type, String url, String status, int duration, int requestSize, int responseSize, String tgtIngameId,String traceId, String gameServerId, long packageSendTime, long packageReceiveTime) {
        // The extended overload always passes null as the final argument, which callers of this
        // wrapper cannot set.
        CGRum.getInstance().traceServiceMonitoring(type, url, status, duration, requestSize, responseSize, tgtIngameId, traceId, gameServerId, packageSendTime, packageReceiveTime, null);
    }

    public static void trackEvent(String eventName) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum wrapper trace event token = " + eventName);
        RumBaseEvent baseEvent = new RumBaseEvent(eventName);
        CGRum.getInstance().traceEvent(baseEvent);
    }

    public static void trackEvent(String eventName, String data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum wrapper trace event token = " + eventName);
        // TextUtils.isEmpty treats null and "" alike. In both cases a plain event is traced, and
        // the log line above appears twice because trackEvent(eventName) logs again.
        if (TextUtils.isEmpty(data)) {
            trackEvent(eventName);
        } else {
            try {
                // The data must be a JSON object; input such as "[1]" or malformed text throws,
                // and the catch below means nothing is traced.
                JsonObject dataObj = new JsonParser().parse(data).getAsJsonObject();
                RumBaseEvent baseEvent = new RumTraceNormalEvent(eventName, dataObj);
                CGRum.getInstance().traceEvent(baseEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
