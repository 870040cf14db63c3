package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Map helpers for the page's request parameters and headers.
 */
public class CGSWebviewUtils {

    /**
     * The object's members as strings: a primitive by its value, anything else as JSON text.
     */
    public static Map<String, String> getMapFromJsonObject(JsonObject json) {
        // For example, {"a":1,"b":"x","c":{"d":2}} gives a="1", b="x" and c="{\"d\":2}". A JSON
        // null gives the text "null". The object must not be null.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }

    /**
     * A copy sorted by key.
     */
    public static Map<String, String> sortHashMap(Map<String, String> map) {
        // A null map gives an empty map.
        return map == null ? new TreeMap<String, String>() : new TreeMap<>(map);
    }
}
