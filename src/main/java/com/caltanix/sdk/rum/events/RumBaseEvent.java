/*
 * Builds the common payload for a RUM event: the constructor fills attributes with identity and
 * timing fields and properties with app, device and carrier details, taken from the current
 * activity and signed-in user. Subclasses add their own entries to properties, then trace() logs
 * both objects and hands the event, with its mType, to CGRum. toString() merges properties into
 * attributes to produce one JSON string.
 */
package com.caltanix.sdk.rum.events;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

/**
 * description : 投递事件基类
 */
public class RumBaseEvent {
    private static final String LOG_TAG = "RumBaseEvent";
    private static CGLogUtil mLogUtil = new CGLogUtil("rum", LOG_TAG);
    protected JsonObject properties;
    protected JsonObject attributes;
    public String eventName;
    /**
     * Defaults to RUM_NORMAL; subclasses may overwrite it before trace() is called, which passes
     * it along with the event.
     */
    protected CGRumImpl.RumType mType = CGRumImpl.RumType.RUM_NORMAL;

    public RumBaseEvent(String name) {
        this.eventName = name;
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String accountId = userInfo == null ? null : userInfo.getUid();
        String appVersion = DeviceUtils.getGameVersionName(activity);
        int appVersionCode = DeviceUtils.getGameVersionCode(activity);
        attributes = new JsonObject();
        properties = new JsonObject();
        // Without a current activity both objects stay empty (not null), so the event can still be
        // traced but carries no fields.
        if (null == activity) {
            return;
        }
        // Any exception here stops filling at that point; fields added before it are kept and the
        // event is still built.
        try {
            attributes.addProperty("app_id", CGRum.getInstance().getAppId());
            attributes.addProperty("data_version", CGRum.getInstance().getAppVersion());
            attributes.addProperty("event", this.eventName);
            attributes.addProperty("rum_id", DeviceUtils.getAndroidId(activity));
            // note:使用程序运行时长设置 rum ts 字段，取不到时使用当前时间
            long appLiveTime = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("rum ts :" + appLiveTime).build());
            // A non-positive run time falls back to wall-clock milliseconds: 0 gives the current
            // epoch time, while 5230 gives "5230". Either way the value is stored as a string.
            String ts = (appLiveTime <=0 ? System.currentTimeMillis() : appLiveTime) + "";
            attributes.addProperty("ts", ts);
            // session_id and user_id are left out, rather than written empty, when no session or
            // user is available.
            if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
                attributes.addProperty("session_id", CGSDKBiSession.getSessionId());
            }
            if (!TextUtils.isEmpty(accountId)) {
                attributes.addProperty("user_id", accountId);
            }

            properties.addProperty("app_version", appVersion);
            properties.addProperty("app_build_code", appVersionCode);
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            properties.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            properties.addProperty("http_status", "success");

            String carrierName = SystemUtil.getCarryName();
            if (!TextUtils.isEmpty(carrierName)) {
                properties.addProperty("carrier", carrierName);
            }


            //增加SHA-1 签名
            String sign = DeviceUtils.getSHA1Signature(activity);
            properties.addProperty("sha-1", sign);

            // android gps 版本.
            if (!ContextConstantUtils.IS_CHINA) {
                String gps = SystemUtil.getAppVersion("com.android.vending");
                if (!TextUtils.isEmpty(gps)){
                    properties.addProperty("android_gps_version", gps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trace() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                logs("RUM Trace event: " + eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString()).build());
        CGRum.getInstance().traceEvent(this, mType);
    }

    public JsonObject getAttributes() {
        return this.attributes;
    }

    public JsonObject getProperties() {
        return this.properties;
    }


    @Override
    public String toString() {
        try {
            // This writes properties into attributes itself, so after any toString() call
            // getAttributes() also contains a properties member.
            attributes.add("properties",properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when serialization throws.
        return "";
    }
}
