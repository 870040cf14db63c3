/*
 * Builds the shared pieces of BI payloads and checks custom names. One builder fills a Gson object
 * with app, OS, device, ad id, language, install and user-agent attributes. Another fills an
 * org.json header with data version, session, app tag, timestamp, event name and user id. Regex
 * checks accept custom event names event_1 to event_30 and parameter names param_1 to param_10,
 * and getAvailableParams keeps only valid parameters. Both builders catch every exception and
 * return whatever was filled so far, so a failing lookup drops later fields instead of throwing.
 */
package com.caltanix.sdk.bi.data;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CGBiDataMsg implements Proguard {
    public static final String CG_BI_DATA_TAG = "bi_data";


    /**
     * All fields are added in a fixed order inside one try, so an exception, for instance from
     * getAndroidId, leaves every later key absent from the result.
     */
    public static JsonObject getSelfAttributionBaseData() {
        JsonObject data = new JsonObject();

        try {
            final Activity activity = ContextConstantUtils.getCurrentActivity();
            String sessionId = CGSDKBiSession.getSessionId();
            // The session_id key is omitted entirely, not sent as null, when no session exists.
            if (!TextUtils.isEmpty(sessionId)) {
                data.addProperty("session_id", sessionId);
            }
            //<editor-fold desc="====> App信息 ">
            data.addProperty("app_version", DeviceUtils.getGameVersionName(activity) + "." +
                    DeviceUtils.getGameVersionCode(activity));
            //</editor-fold>

            //<editor-fold desc="====> 系统信息 ">
            data.addProperty("os", DeviceUtils.getOsName());
            data.addProperty("os_version", DeviceUtils.getOsVersion());
            //</editor-fold>
            //<editor-fold desc="====> 设备   ">
            data.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            data.addProperty("device", DeviceUtils.getDeviceName());
            //</editor-fold>
            //<editor-fold desc="====> 广告 ID  OAID">
            if (ContextConstantUtils.IS_CHINA) {
                // In China builds only the locally stored OAID is sent; gaid is never added in
                // this branch.
                String ddOaid = LocalStorageUtils.retrieve(activity, "dd_oaid_tag", null);
                if (!TextUtils.isEmpty(ddOaid)) {
                    data.addProperty("oaid", ddOaid);
                }
            } else {
                // Outside China both gaid and a stored oaid can be sent together; each is omitted
                // when empty.
                String gaid = CGBi.getInstance().getGooglePlayAdId();
                if (!TextUtils.isEmpty(gaid)) {
                    data.addProperty("gaid", gaid);
                }

                String huaweiOaid = LocalStorageUtils.retrieve(activity, "huawei_oaid", null);
                if (!TextUtils.isEmpty(huaweiOaid)) {
                    data.addProperty("oaid", huaweiOaid);
                }
            }

            //</editor-fold>

            //<editor-fold desc="====> 语言 ">
            String gameLanguageCode = LanguageResourceUtils.getGameLanguageCode();
            // The game's chosen language wins; the system language is used only when the game sets
            // none.
            if (!TextUtils.isEmpty(gameLanguageCode)) {
                data.addProperty("lang", gameLanguageCode);
            } else {
                data.addProperty("lang", SystemUtil.getLanguageCode());
            }
            //</editor-fold>

            //<editor-fold desc="====> 安装相关的 ">
            final String bindInstallSource = CGBi.getInstance().getInstallSource();
            // Install source precedence: the CGBi value, else the stored network source, else the
            // key is left out.
            if (!TextUtils.isEmpty(bindInstallSource)) {
                data.addProperty("install_source", bindInstallSource);
            }else {
                //将network_source作为installSource上传
                String networkSource = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
                if (!TextUtils.isEmpty(networkSource)) {
                    data.addProperty("install_source", networkSource);
                }
            }
            // The install timestamp is added whenever this step is reached, with no emptiness
            // check.
            data.addProperty("install_ts", SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity()));
            //</editor-fold>

            //<editor-fold desc="====> SDK distinct id ">
            data.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            //</editor-fold>

            //<editor-fold desc="====> User agent ">
            data.addProperty("ua",SystemUtil.getWebAgent());
            //</editor-fold>


        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Header for a BI event; eventSendTime is passed through unchanged as ts.
     */
    public static JSONObject getBiAttributionData(String eventName, long eventSendTime) {
        JSONObject data = new JSONObject();
        try {

            String dataVersion = CGBi.getDataVersion();
            // An empty data version from CGBi falls back to "2.0".
            if (TextUtils.isEmpty(dataVersion)) {
                dataVersion = "2.0";
            }
            data.put("data_version", dataVersion);
            // When there is no session id, org.json's put with a null value removes the key rather
            // than storing null.
            data.put("session_id", CGSDKBiSession.getSessionId());
            data.put("app_id", CGBi.getAppTag());
            data.put("ts", eventSendTime);
            data.put("event", eventName);
            // The user id comes from the stored recent user id, not from
            // ContextConstantUtils.getUserId, and becomes "unknown" when absent.
            String userId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            data.put("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 自定义事件名称支持以event_为标识 + [1，30] 的数字
     * @param evenName 自定义事件
     * @return true 支持按照key 支持
     */
    public static boolean isAvailableSelfAttributionEventName(String evenName) {
        // Leading zeros and out-of-range numbers fail: "event_7" and "event_30" match, but
        // "event_0", "event_07" and "event_31" do not.
        String regex = "^event_(?:[1-9]|[12]\\d|30)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(evenName);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * 自定义参数名称支持以param_为标识 + [1，10] 的数字
     * @param paramName 自定义参数名称
     * @return true 支持按照key 支持
     */
    public static boolean isAvailableSelfAttributionParamName(String paramName) {
        // "param_1" to "param_10" match; "param_0", "param_01" and "param_11" do not.
        String regex = "^param_(?:[1-9]|10)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(paramName);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * 过滤参数获取只保存符合协议的参数
     * @param params 原始参数
     * @return 只含合法参数名的新对象，值转为字符串；params为null时返回null
     */
    public static JSONObject getAvailableParams(JSONObject params) {
        // Null input gives null, and an empty object gives an empty one.
        if (params == null) return null;
        JSONObject json = new JSONObject();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                if (isAvailableSelfAttributionParamName(key)) {
                    // Values are stringified, so number 3 becomes "3" and JSONObject.NULL becomes
                    // "null"; a failure on one key is caught and the loop goes on to the next.
                    json.put(key, String.valueOf(params.get(key)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
