/*
 * Switch for bridge logging: d forwards to LogUtil.terminal only after setIsDebug(true) and is
 * silent by default.
 */
package com.caltanix.sdk.webviewutil;

import com.caltanix.sdk.utils.LogUtil;

/**
 * Logs the bridge's traffic when debugging is on.
 */
public class CGSWebViewLogUtil {
    private static boolean isDebug = false;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            LogUtil.terminal(LogUtil.LogType.d, null, tag, msg);
        }
    }
}
