package com.caltanix.sdk.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 字符串工具
 */
public class StringUtils {

    public static String convertNullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * JSON 中 key 的字符串值；不存在或为 null 时返回空字符串
     */
    public static String getStringFromJsonObject(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * 保证地址以 "/" 结尾
     */
    public static String supplementingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
