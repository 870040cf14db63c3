/*
 * Builds org.json payloads for reporting. Two init methods return a base object of SDK, app,
 * device, user and time-zone fields plus the given path. Two build methods stamp a payment action
 * or an error onto an object, with a created time. The init methods differ only in where appid
 * comes from: the app's own id, or a payment id supplied by the caller.
 */
package com.caltanix.sdk.rum.events;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RumEventModel {

    /**
     * 初始化 并返回 JSONObject 的基本信息
     * @param path 此为上报数据的链接
     */
    public JSONObject initNormalModel(String path) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // A missing user becomes an empty string here rather than an omitted key.
        String uid = userInfo == null ? "" : userInfo.getUid();
        JSONObject result = new JSONObject();
        try {
            result.put("sdk_version", ContextConstantUtils.getSdkVersion());
            result.put("game_version", DeviceUtils.getGameVersionCode(activity));
            result.put("os",DeviceUtils.getOsName());
            result.put("android_id",DeviceUtils.getAndroidId(activity));
            result.put("appid",CGRum.getInstance().getAppId());
            result.put("user",uid);
            result.put("os_version",DeviceUtils.getOsVersion());
            result.put("device",DeviceUtils.getDeviceName());
            // gateway is fixed to "googleiap" in both init methods, payment or not.
            result.put("gateway","googleiap");
            result.put("time_zone",DeviceUtils.getCurrentTimeZone());
            result.put("carrier",SystemUtil.getCarryName());
            result.put("path",path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 添加payment基础数据 并返回基础数据
     * @param path 上报路径
     * @param appId payment 的 appid
     */
    public JSONObject initPaymentModel(String path,String appId) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String uid = userInfo == null ? "" : userInfo.getUid();
        JSONObject result = new JSONObject();
        try {
            result.put("sdk_version", ContextConstantUtils.getSdkVersion());
            result.put("game_version", DeviceUtils.getGameVersionCode(activity));
            result.put("os",DeviceUtils.getOsName());
            result.put("android_id",DeviceUtils.getAndroidId(activity));
            // Unlike initNormalModel, appid comes from the caller, not from CGRum.
            result.put("appid",appId);
            result.put("user",uid);
            result.put("os_version",DeviceUtils.getOsVersion());
            result.put("device",DeviceUtils.getDeviceName());
            result.put("gateway","googleiap");
            result.put("time_zone",DeviceUtils.getCurrentTimeZone());
            result.put("carrier",SystemUtil.getCarryName());
            result.put("path",path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 构建 pay_action 数据
     */
    public JSONObject buildPaymentActions(JSONObject jsonObject,String productId,String throughCargo) {
        try {
            // A null argument yields a fresh object; otherwise the caller's object is modified in
            // place and the same instance is returned.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            // product_id and through_cargo are written only when non-null, so any existing values
            // in a passed object are kept otherwise.
            if (productId != null) {
                jsonObject.put("product_id",productId);
            }
            if (throughCargo != null) {
                jsonObject.put("through_cargo",throughCargo);
            }
            // created is the time of the call in epoch milliseconds and replaces any earlier
            // created value.
            jsonObject.put("created",System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 构建 payment error 数据
     */
    public JSONObject buildPaymentErrors(JSONObject jsonObject ,int errCode,String errMsg) {
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            // The error code and message are written unconditionally, along with a created time in
            // epoch milliseconds. As in buildPaymentActions, the input object is reused when it is
            // non-null.
            jsonObject.put("error_msg",errMsg);
            jsonObject.put("error_code",errCode);
            jsonObject.put("created",System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
