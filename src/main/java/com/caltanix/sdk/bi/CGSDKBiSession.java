/*
 * Keeps one BI session in static state: an id plus start and end times taken from
 * SystemClock.elapsedRealtime(), in milliseconds since boot. createSessionId builds the id only
 * when none exists. It uses a server-supplied value, or else composes game id, user id and start
 * time; in offline mode with no user id, the Android ID stands in for the user id. clearSessionId
 * resets only the id, so that createSessionId can build a fresh one. getSessionLength stamps the
 * end time, so it is meaningful only after createSessionId has set the start.
 */
package com.caltanix.sdk.bi;

import android.os.SystemClock;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Locale;

public class CGSDKBiSession implements Proguard {
    private final static String LOG_TAG = "CGSDKBiSession";
    /**
     * Null until createSessionId or setSessionId fills it; set back to null only by
     * clearSessionId.
     */
    private static String sessionId;
    /**
     * Set only in the two id-building branches of createSessionId; stays 0 until then and is not
     * reset by clearSessionId.
     */
    private static long sessionStartTs;
    /**
     * Written only by getSessionLength.
     */
    private static long sessionEndTs;

    public static String getSessionId() {
        return sessionId;
    }
    public static long getSessionStartTs() {
        return sessionStartTs;
    }
    public static long getSessionEndTs() {
        return sessionEndTs;
    }
    /**
     * Each call overwrites sessionEndTs with the current time, so getSessionEndTs reports the
     * moment of the last length query. With no start set, the error is logged and the result is
     * simply time since boot. Example: start 5000, now 65000 gives 60000.
     */
    public static long getSessionLength() {
        sessionEndTs = SystemClock.elapsedRealtime();
        if (sessionStartTs == 0) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[Error] sessionStartTs is null");
        }
        return sessionEndTs - sessionStartTs;
    }

    //~~~~~~~~~~~~~~~ SessionId Operation ~~~~~~~~~~~~~~~//
    public static void createSessionId(String sessionIdFromServer) {
        // An existing id always wins: a second call only logs and changes neither the id nor the
        // start time, so clearSessionId must run first.
        if (!TextUtils.isEmpty(sessionId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("sessionId:has exist")
                    .build());
        } else if (ContextConstantUtils.isOffLineMode()
                && TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            //game id  ,左侧补0，长度=6
            String gameId = String.format(Locale.getDefault(), "%6s", ContextConstantUtils.gameId).replace(' ', '0');
            //离线模式下用android id代替user id ,左侧补0，长度=12
            String userId = String.format(Locale.getDefault(), "%12s", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext())).replace(' ', '0');
            //client start time ,开机后经过的毫秒数
            sessionStartTs = SystemClock.elapsedRealtime();
            // Example: game id "42" pads to "000042", user "abc" to "000000000abc", start 123456,
            // giving "a000042000000000abc123456"; %6s and %12s only pad, so longer values keep
            // full length. A non-empty server id replaces this, but the start time is still set.
            sessionId = TextUtils.isEmpty(sessionIdFromServer) ? String.format(Locale.ROOT, "a%s%s%d", gameId, userId, sessionStartTs) : sessionIdFromServer;
        } else if (TextUtils.isEmpty(ContextConstantUtils.getUserId())){
            //session id 的组成规则 =【game id】+【user id】＋【client start time】，没有user id时不生成
            return;
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Session id created")
                    .build());
            //game id  ,左侧补0，长度=6
            String gameId = String.format(Locale.getDefault(), "%6s", ContextConstantUtils.gameId).replace(' ', '0');
            //user id  ,左侧补0，长度=12
            String userId = String.format(Locale.getDefault(), "%12s", ContextConstantUtils.getUserId()).replace(' ', '0');
            //client start time ,开机后经过的毫秒数
            sessionStartTs = SystemClock.elapsedRealtime();
            // Same composition as the offline branch, but with the real user id; this path is
            // reached only when a user id exists.
            sessionId = TextUtils.isEmpty(sessionIdFromServer) ? String.format(Locale.ROOT, "a%s%s%d", gameId, userId, sessionStartTs) : sessionIdFromServer;
        }
    }

    /**
     * Adopts the given id only when none is set; the log line is written even when the value is
     * ignored.
     */
    private static void setSessionId(String sessionId_) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setSessionId:" + sessionId_)
                .build());
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = sessionId_;
        }
    }

    /**
     * Timestamps are left untouched, so getSessionLength after a clear still measures from the
     * previous start.
     */
    public static void clearSessionId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Session id cleared")
                .build());
        sessionId = null;
    }
}
