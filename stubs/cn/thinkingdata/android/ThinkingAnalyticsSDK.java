/*
 * Small replacement for the ThinkingData analytics SDK 2.8.3 (cn.thinkingdata.android), which is
 * not served here: one instance per project keeps the distinct id, the login (account) id, the
 * user properties (set, setOnce, add) and the tracked events, each stamped with the ids and the
 * time in the project's time zone, and logs each; it sends nothing.
 */
package cn.thinkingdata.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new ConcurrentHashMap<>();
    /** Whether the SDK's own track log is on. */
    public static volatile boolean trackLog;

    /** The automatically tracked events that can be turned on. */
    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    /** One tracked event as it was recorded. */
    public static final class Event {
        public final String name;
        public final JSONObject properties;
        public final String distinctId;
        public final String accountId;
        public final String time;

        Event(String name, JSONObject properties, String distinctId, String accountId, String time) {
            this.name = name;
            this.properties = properties;
            this.distinctId = distinctId;
            this.accountId = accountId;
            this.time = time;
        }
    }

    public final TDConfig config;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final List<AutoTrackEventType> autoTrack = Collections.synchronizedList(new ArrayList<>());
    private final JSONObject userProperties = new JSONObject();
    private volatile String distinctId;
    private volatile String accountId;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        return instances.computeIfAbsent(config.appId, id -> new ThinkingAnalyticsSDK(config));
    }

    public static void enableTrackLog(boolean enabled) {
        trackLog = enabled;
        Log.i(TAG, "enableTrackLog " + enabled);
    }

    public void identify(String identity) {
        distinctId = identity;
        log("identify " + identity);
    }

    /**
     * Gives null until identify is called, where the real SDK gives a generated id instead.
     */
    public String getDistinctId() {
        return distinctId;
    }

    public void login(String loginId) {
        accountId = loginId;
        log("login " + loginId);
    }

    public void logout() {
        accountId = null;
        log("logout");
    }

    public String getLoginId() {
        return accountId;
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        for (AutoTrackEventType type : eventTypes) {
            if (!autoTrack.contains(type)) {
                autoTrack.add(type);
            }
        }
        log("enableAutoTrack " + eventTypes);
    }

    public void track(String eventName, JSONObject properties) {
        JSONObject copy = copy(properties);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
        format.setTimeZone(config.getDefaultTimeZone());
        events.add(new Event(eventName, copy, distinctId, accountId, format.format(new Date())));
        log("track " + eventName + " " + copy);
    }

    /** Super properties are never set through this replacement, so there is nothing to clear. */
    public void clearSuperProperties() {
        log("clearSuperProperties");
    }

    public void user_set(JSONObject properties) {
        synchronized (userProperties) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, properties.opt(key));
            }
        }
        log("user_set " + properties);
    }

    public void user_setOnce(JSONObject properties) {
        synchronized (userProperties) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!userProperties.has(key)) {
                    put(key, properties.opt(key));
                }
            }
        }
        log("user_setOnce " + properties);
    }

    /** Adds each number to the property's number (0 when it has none); other values are refused. */
    public void user_add(JSONObject properties) {
        synchronized (userProperties) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = properties.opt(key);
                if (!(value instanceof Number)) {
                    log("user_add ignores non-numeric " + key);
                    continue;
                }
                Object current = userProperties.opt(key);
                double sum = (current instanceof Number ? ((Number) current).doubleValue() : 0)
                        + ((Number) value).doubleValue();
                // The sum is kept on the device here, where the real SDK sends the increment on;
                // whole sums become long, so 2 + 3 gives 5L and 2 + 0.5 gives 2.5.
                put(key, sum == Math.rint(sum) && Math.abs(sum) < Long.MAX_VALUE ? (Object) (long) sum : sum);
            }
        }
        log("user_add " + properties);
    }

    /** A copy of the user properties as they stand. */
    public JSONObject getUserProperties() {
        synchronized (userProperties) {
            return copy(userProperties);
        }
    }

    private void put(String key, Object value) {
        try {
            userProperties.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject properties) {
        try {
            return properties == null ? new JSONObject() : new JSONObject(properties.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void log(String message) {
        Log.i(TAG, "[" + config.appId + "] " + message);
    }
}
