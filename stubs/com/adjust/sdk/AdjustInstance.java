/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: keeps
 * what the code hands it where a test can read it, logs it and sends nothing. The adid and the
 * attribution come only from what a test sets.
 */
package com.adjust.sdk;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustInstance {
    static final String TAG = "AdjustStandIn";
    static final String SDK_VERSION = "android4-stand-in";

    public final List<AdjustAdRevenue> adRevenues = Collections.synchronizedList(new ArrayList<>());
    /** Ad revenue handed over as a source and its JSON payload. */
    public final List<JSONObject> adRevenuePayloads = Collections.synchronizedList(new ArrayList<>());
    public final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<>());
    public final List<AdjustThirdPartySharing> thirdPartySharings = Collections.synchronizedList(new ArrayList<>());
    public final List<Uri> openedUrls = Collections.synchronizedList(new ArrayList<>());

    public volatile AdjustConfig config;
    public volatile String pushToken;
    public volatile boolean offlineMode;
    public volatile boolean resumed;

    private volatile String adid;
    private volatile AdjustAttribution attribution;

    void onCreate(AdjustConfig config) {
        this.config = config;
        Log.i(TAG, "onCreate " + config);
    }

    public void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
        Log.i(TAG, "trackAdRevenue " + adRevenue);
    }

    void trackAdRevenue(String source, JSONObject payload) {
        try {
            JSONObject kept = new JSONObject(payload.toString());
            kept.put("source", source);
            adRevenuePayloads.add(kept);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Log.i(TAG, "trackAdRevenue " + source + " " + payload);
    }

    void trackEvent(AdjustEvent event) {
        events.add(event);
        Log.i(TAG, "trackEvent " + event);
    }

    void trackThirdPartySharing(AdjustThirdPartySharing thirdPartySharing) {
        thirdPartySharings.add(thirdPartySharing);
        Log.i(TAG, "trackThirdPartySharing " + thirdPartySharing);
    }

    void setPushToken(String token) {
        pushToken = token;
        Log.i(TAG, "setPushToken " + token);
    }

    void setOfflineMode(boolean enabled) {
        offlineMode = enabled;
        Log.i(TAG, "setOfflineMode " + enabled);
    }

    void onResume() {
        resumed = true;
        Log.i(TAG, "onResume");
    }

    void onPause() {
        resumed = false;
        Log.i(TAG, "onPause");
    }

    void appWillOpenUrl(Uri url) {
        openedUrls.add(url);
        Log.i(TAG, "appWillOpenUrl " + url);
    }

    public String getAdid() {
        return adid;
    }

    public AdjustAttribution getAttribution() {
        return attribution;
    }

    /** Sets the device's adid, as the attribution server would give it. */
    public void setAdid(String adid) {
        this.adid = adid;
    }

    /**
     * Sets the device's attribution, as the attribution server would give it, and tells the
     * config's attribution listener as the SDK does on a change.
     */
    public void setAttribution(AdjustAttribution attribution) {
        this.attribution = attribution;
        Log.i(TAG, "attribution " + attribution);
        AdjustConfig current = config;
        if (current != null && current.onAttributionChangedListener != null) {
            current.onAttributionChangedListener.onAttributionChanged(attribution);
        }
    }
}
