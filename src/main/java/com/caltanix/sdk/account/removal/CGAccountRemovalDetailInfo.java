/*
 * Holds the timing details of a pending account deletion. It parses them from a snake_case JSON
 * reply and writes them back out as camelCase JSON. Because the two key sets differ, toJsonString
 * output cannot be read back by createInfoFormString.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGAccountRemovalDetailInfo {
    private static final String LOG_TAG = "CGAccountRemovalDetailI";
    public String applicationTime;
    public String deleteTime;
    public int surplusTime;
    public int delayTime;

    public static CGAccountRemovalDetailInfo createInfoFormString(String result) {
        // Malformed JSON, or a top level that is not an object, throws here outside the try, so
        // the caller sees the exception rather than null.
        JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();
        CGAccountRemovalDetailInfo accountRemovalDetailInfo = null;
        if (jsonObject != null) {
             accountRemovalDetailInfo = new CGAccountRemovalDetailInfo();
            // Fields fill in order, and a missing key makes get return null, so the first absent
            // key stops the rest: without surplus_time, both times are set but surplusTime and
            // delayTime stay 0.
            try {
                accountRemovalDetailInfo.applicationTime = jsonObject.get("application_time").getAsString();
                accountRemovalDetailInfo.deleteTime = jsonObject.get("delete_time").getAsString();
                accountRemovalDetailInfo.surplusTime = jsonObject.get("surplus_time").getAsInt();
                accountRemovalDetailInfo.delayTime = jsonObject.get("delay_time").getAsInt();
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGAccountRemovalDetailInfo createInfoFormString:%s", e.getMessage()));
            }
        }
        return accountRemovalDetailInfo;
    }

    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();

        // Empty or null time strings are left out, while both integers are always written, as 0
        // when never filled.
        if (!TextUtils.isEmpty(applicationTime)) {
            jsonObject.addProperty("applicationTime", applicationTime);
        }
        if (!TextUtils.isEmpty(deleteTime)) {
            jsonObject.addProperty("deleteTime", deleteTime);
        }
        jsonObject.addProperty("surplusTime", surplusTime);
        jsonObject.addProperty("delayTime", delayTime);
        return jsonObject.toString();
    }
}
