/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: the
 * start settings, kept as given.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public final String appToken;
    public final String environment;
    public LogLevel logLevel;
    public Boolean eventBufferingEnabled;
    public Boolean sendInBackground;
    public String fbAppId;
    public String defaultTracker;
    public long[] appSecret;
    public Boolean needsCost;
    public OnEventTrackingSucceededListener onEventTrackingSucceededListener;
    public OnEventTrackingFailedListener onEventTrackingFailedListener;
    public OnSessionTrackingSucceededListener onSessionTrackingSucceededListener;
    public OnSessionTrackingFailedListener onSessionTrackingFailedListener;
    public OnDeeplinkResponseListener onDeeplinkResponseListener;
    public OnAttributionChangedListener onAttributionChangedListener;

    /**
     * The context is ignored here, unlike the Adjust SDK, which keeps the application context and
     * refuses to start with a config that lacks one.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setEventBufferingEnabled(Boolean enabled) {
        this.eventBufferingEnabled = enabled;
    }

    public void setSendInBackground(boolean enabled) {
        this.sendInBackground = enabled;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[]{secretId, info1, info2, info3, info4};
    }

    public void setNeedsCost(boolean needsCost) {
        this.needsCost = needsCost;
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
        this.onEventTrackingSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        this.onEventTrackingFailedListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        this.onSessionTrackingSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        this.onSessionTrackingFailedListener = listener;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.onDeeplinkResponseListener = listener;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }

    @Override
    public String toString() {
        return "AdjustConfig{appToken=" + appToken + ", environment=" + environment
                + ", defaultTracker=" + defaultTracker + ", fbAppId=" + fbAppId + "}";
    }
}
