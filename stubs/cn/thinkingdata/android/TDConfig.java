/*
 * Small replacement for the ThinkingData analytics SDK 2.8.3 (cn.thinkingdata.android), which is
 * not served here: the settings of one project (app id, receiver URL, time zone), one per app id.
 */
package cn.thinkingdata.android;

import android.content.Context;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class TDConfig {
    private static final Map<String, TDConfig> configs = new ConcurrentHashMap<>();

    public final String appId;
    public final String serverUrl;
    private volatile TimeZone defaultTimeZone = TimeZone.getDefault();

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return configs.computeIfAbsent(appId, id -> new TDConfig(id, serverUrl));
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        defaultTimeZone = timeZone;
    }

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }
}
