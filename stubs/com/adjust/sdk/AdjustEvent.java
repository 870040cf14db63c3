/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: an
 * event record that only keeps what the code hands it.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    public final String eventToken;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    @Override
    public String toString() {
        return "AdjustEvent{token=" + eventToken + ", callbackParameters=" + callbackParameters + "}";
    }
}
