/*
 * Reads the install channel from the app's manifest meta-data.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 安装渠道（子渠道）：取自 manifest 的 meta-data dd_sdk_channel
 */
public class ChannelUtil {

    /**
     * 渠道名；没有配置时为空字符串
     */
    public static String getChannel(Context context) {
        // Any failure, including a null context or an unknown package, gives "" instead of an
        // exception, as does a manifest with no meta-data bundle.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : StringUtils.convertNullToEmpty(info.metaData.getString("dd_sdk_channel"));
        } catch (Exception e) {
            return "";
        }
    }
}
