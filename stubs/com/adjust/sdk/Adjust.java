/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: the
 * static front over one AdjustInstance.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class Adjust {
    private static final AdjustInstance defaultInstance = new AdjustInstance();

    public static AdjustInstance getDefaultInstance() {
        return defaultInstance;
    }

    public static String getSdkVersion() {
        return AdjustInstance.SDK_VERSION;
    }

    public static void onCreate(AdjustConfig config) {
        defaultInstance.onCreate(config);
    }

    public static void setOfflineMode(boolean enabled) {
        defaultInstance.setOfflineMode(enabled);
    }

    /**
     * This stub ignores the context; the Adjust SDK uses it to keep the token when the SDK has not
     * started yet.
     */
    public static void setPushToken(String token, Context context) {
        defaultInstance.setPushToken(token);
    }

    public static String getAdid() {
        return defaultInstance.getAdid();
    }

    public static AdjustAttribution getAttribution() {
        return defaultInstance.getAttribution();
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        defaultInstance.trackAdRevenue(adRevenue);
    }

    public static void trackAdRevenue(String source, JSONObject payload) {
        defaultInstance.trackAdRevenue(source, payload);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing thirdPartySharing) {
        defaultInstance.trackThirdPartySharing(thirdPartySharing);
    }

    public static void trackEvent(AdjustEvent event) {
        defaultInstance.trackEvent(event);
    }

    public static void onResume() {
        defaultInstance.onResume();
    }

    public static void onPause() {
        defaultInstance.onPause();
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        defaultInstance.appWillOpenUrl(url);
    }
}
