package com.caltanix.sdk.webviewutil;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Gson helpers for the JSON that the page sends through the bridge.
 */
public class CGSWebJsonUtils {

    /**
     * The JSON object of the text; null for an empty text. Text that is not a JSON object throws.
     */
    public static JsonObject parserJsonObject(String json) {
        // Both null and "" give null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Whether the object has the key and its value is a JSON object.
     */
    public static boolean gsonHasAndisJsonObject(JsonObject json, String key) {
        // False for a null object, a missing key, JSON null or a non-object value, so callers can
        // then call getAsJsonObject without a throw.
        return json != null && json.has(key) && json.get(key).isJsonObject();
    }
}
