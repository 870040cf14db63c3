package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.reflect.Method;

/**
 * 系统信息工具类：网络、运营商、系统属性、meta-data、时间
 */
public class SystemUtil {

    private static final String LOG_TAG = "SystemUtil";

    /**
     * 服务器时间与本地时间的差值（毫秒），未从服务器获取时为 null
     */
    private static Long serverTsOffset;

    /**
     * 以服务器时间校准后的当前时间（毫秒）；未校准时返回 0，调用方回退到本地时间
     */
    public static long getAppLiveTime() {
        return serverTsOffset == null ? 0L : System.currentTimeMillis() + serverTsOffset;
    }

    /**
     * 读取系统属性（adb shell setprop 设置的值），读取失败返回空字符串
     */
    public static String getAdbProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 运营商名称
     */
    public static String getCarryName() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
    }

    /**
     * 网络类型："wifi"、"mobile"，无网络时为 "none"
     */
    public static String getNetworkType(Context context) {
        switch (getNetworkState(context)) {
            case 0:
                return "none";
            case 1:
                return "wifi";
            default:
                return "mobile";
        }
    }

    /**
     * 网络状态：0 无网络，1 wifi，2 移动网络
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return 0;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 2;
    }

    /**
     * 读取 AndroidManifest 中 application 的 meta-data，不存在时返回 null
     */
    public static String getMetaData(String key) {
        Context context = ContextConstantUtils.getActiveContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            return String.valueOf(info.metaData.get(key));
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .methodName("getMetaData")
                    .logLevel(CGLog.LogLevel.e)
                    .logs("read meta-data " + key + " failed: " + e.getMessage())
                    .build());
            return null;
        }
    }
}
