/*
 * Static helpers that read device and app facts: identifiers, OS, locale and screen details,
 * memory and disk space, app version and signing-certificate digests. Also holds MD5 and
 * HMAC-SHA256 helpers, system settings shortcuts, ringer mode, notification state and a server
 * query for a device performance level. Several getters return "", null or 0 instead of throwing
 * when the information is missing. The memory, screen-type, audio and settings methods expect a
 * non-null Context or Activity.
 */
package com.caltanix.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 设备信息工具类：设备标识、系统版本、签名摘要
 */
public class DeviceUtils {

    public static String getAndroidId(Context context) {
        // A null context or an absent setting both give "", so callers get a string either way.
        if (context == null) {
            return "";
        }
        @SuppressLint("HardwareIds")
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * IMEI；Android 10 起应用无法读取，没有 READ_PHONE_STATE 权限时也返回 null
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        // A null context also gives null; checks short-circuit left to right, so on Android 10 and
        // later the permission is never looked up.
        if (context == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives null rather than an exception.
        return telephonyManager == null ? null : telephonyManager.getDeviceId();
    }

    /**
     * Wi-Fi MAC 地址；Android 6 起应用读到的只是固定值，此时返回 null
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        // A null context also gives null, and the version check runs before any system service is
        // touched.
        if (context == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * SDK 的设备唯一标识：由 android id 生成并保存的 guid
     */
    public static String getDistinctId(Context context) {
        // A null context passes a null android id along; how the guid is created and kept is up to
        // LocalStorageUtils.retrieveOrCreateGuid.
        return LocalStorageUtils.retrieveOrCreateGuid(context, context == null ? null : getAndroidId(context));
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        // digest gets an empty separator, so the result is lowercase hex with no separators; text
        // is encoded with the platform default charset.
        return digest("MD5", text.getBytes(), "");
    }

    public static String getGameVersionName(Context context) {
        try {
            // Any failure, including a null context, gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 上报地址的签名：tag、时间戳与 key 拼接后的 MD5
     */
    public static String makeSignature(String tag, String timestamp, String key) {
        // Plain concatenation with no separators, e.g. tag "a", timestamp "12" and key "k" hash
        // the string "a12k".
        return md5(tag + timestamp + key);
    }

    /**
     * HMAC-SHA256 签名，小写十六进制
     */
    public static String encryptHmacSha256(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Both key and data are encoded as UTF-8 before signing.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff", so
            // every byte gives exactly two digits.
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static int getGameVersionCode(Context context) {
        try {
            // Any failure, including a null context, gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getCurrentTimeZone() {
        // The ID of the default time zone at call time, such as "Europe/Paris".
        return TimeZone.getDefault().getID();
    }

    public static String getLanguage(Locale locale) {
        // Both locale getters read the locale passed in rather than the device default, e.g. "en"
        // and "US"; the country can be "".
        return locale.getLanguage();
    }

    public static String getCountry(Locale locale) {
        return locale.getCountry();
    }

    /**
     * 总内存（字节数）
     */
    public static String getTotalMemory(Context context) {
        // totalMem and availMem each come from a separate MemoryInfo filled on that call, so the
        // two values can come from different moments.
        return String.valueOf(memoryInfo(context).totalMem);
    }

    /**
     * 可用内存（字节数）
     */
    public static String getAvailableMemory(Context context) {
        return String.valueOf(memoryInfo(context).availMem);
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /**
     * 最短边不小于 600dp 为 "tablet"，否则为 "phone"
     */
    public static String getDeviceType(Activity activity) {
        // The smallest width does not change with rotation; e.g. 411dp gives "phone" and 800dp
        // gives "tablet".
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    /**
     * 当前屏幕布局按 mask（Configuration.SCREENLAYOUT_SIZE_MASK）取出的尺寸档："small"、"normal"、"large"、"xlarge"，
     * 其它为 "undefined"
     */
    public static String getScreenSize(int mask) {
        // The caller's mask selects the bits; with no active context the layout is 0, which
        // matches none of the size constants and gives "undefined".
        switch (currentScreenLayout() & mask) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * 当前屏幕布局按 mask（Configuration.SCREENLAYOUT_LONG_MASK）取出的长宽类型："long"、"notlong"，其它为 "undefined"
     */
    public static String getScreenOrientation(int mask) {
        // A layout of 0 from a missing active context matches neither constant and gives
        // "undefined".
        switch (currentScreenLayout() & mask) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                return "long";
            case Configuration.SCREENLAYOUT_LONG_NO:
                return "notlong";
            default:
                return "undefined";
        }
    }

    /**
     * Reads the active context's configuration at call time rather than a stored one, so results
     * follow configuration changes.
     */
    private static int currentScreenLayout() {
        Context context = ContextConstantUtils.getActiveContext();
        return context == null ? 0 : context.getResources().getConfiguration().screenLayout;
    }

    /**
     * The density and the pixel width and height are read from whatever metrics the caller passes,
     * so they follow that object's orientation.
     */
    public static String getScreenDensity(DisplayMetrics metrics) {
        return String.valueOf(metrics.densityDpi);
    }

    public static String getDisplayWidth(DisplayMetrics metrics) {
        return String.valueOf(metrics.widthPixels);
    }

    public static String getDisplayHeight(DisplayMetrics metrics) {
        return String.valueOf(metrics.heightPixels);
    }

    /**
     * 内部存储（应用 files 目录所在分区）或外部存储的可用字节数；外部存储不可用时为 0
     */
    public static long getFreeDiskSpaceBytes(Context context, boolean isInternalStorage) {
        // getExternalFilesDir gives null when external storage is not available, which yields 0;
        // the count is for the partition holding that directory.
        File dir = isInternalStorage ? context.getFilesDir() : context.getExternalFilesDir(null);
        return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes();
    }

    /**
     * Each settings shortcut starts a system screen from the given activity; the app page is
     * chosen by a "package:" URI built from the package name.
     */
    public static void openSystemSettingsHome(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public static void openSystemSettingsStorage(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
    }

    public static void openSystemSettingsApp(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * 播放声音的情形，即铃声模式：0 静音，1 振动，2 正常（AudioManager.RINGER_MODE_*）
     */
    public static int getPLayAudioType(Activity activity) {
        // Reads the ringer mode through AudioManager, not the media volume.
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    /**
     * 设备性能档位的查询结果
     */
    public interface OnQueryDeviceLevel {
        void onQuerySuccess(JSONObject result);

        void onQueryFail();
    }

    /**
     * 按游戏名与设备参数向服务端（配置地址同域的 device/level）查询设备性能档位；
     * status 为 1 时回调 data，否则或请求失败时回调失败
     */
    public static void queryDeviceLevel(String gameName, DeviceInfo deviceInfo, final OnQueryDeviceLevel callback) {
        // Removes every "config" in the configured endpoint and appends "device/level", e.g.
        // ".../v1/config" becomes ".../v1/device/level"; a "config" elsewhere in the URL would be
        // removed as well.
        String url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).replace("config", "") + "device/level";
        Map<String, String> params = new HashMap<>();
        // Device fields with null values are left out, and the fixed keys set after this loop
        // override any device field with the same name.
        for (Map.Entry<String, String> entry : deviceInfo.toMap().entrySet()) {
            if (entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("game_name", gameName);
        params.put("service_name", "device/level");
        // device_id is the active context's android id, or "" when there is no active context.
        params.put("device_id", getAndroidId(ContextConstantUtils.getActiveContext()));
        // Success needs status 1 and a data object; another status, missing data or a failed
        // request calls onQueryFail, so each response ends in one callback.
        CGJsonRequest request = new CGJsonRequest(url, params, response -> {
            JSONObject data = response.optJSONObject("data");
            if (response.optInt("status") == 1 && data != null) {
                callback.onQuerySuccess(data);
            } else {
                callback.onQueryFail();
            }
        }, error -> callback.onQueryFail());
        // The signature is computed over the finished params map, so it has to follow every put
        // above.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    /**
     * The SHA1, SHA256 and MD5 variants all go through signatureDigest, differing only in the
     * algorithm name.
     */
    public static String getSHA1Signature(Activity activity) {
        return signatureDigest(activity, "SHA1");
    }

    public static String getSHA256Signature(Activity activity) {
        return signatureDigest(activity, "SHA256");
    }

    public static String getSignMd5Str(Activity activity) {
        return signatureDigest(activity, "MD5");
    }

    /**
     * 第一个签名证书的摘要，字节间以冒号分隔的大写十六进制；取不到时返回空字符串
     */
    private static String signatureDigest(Activity activity, String algorithm) {
        try {
            // Only the first certificate is digested; any further signing certificates are not
            // used.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // digest gives lowercase pairs joined by ":", then uppercased, e.g. bytes 0x0a and
            // 0xff give "0A:FF".
            return digest(algorithm, signatures[0].toByteArray(), ":").toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hex-encodes the digest of data as two lowercase digits per byte; an unknown algorithm gives
     * "" instead of an exception.
     */
    private static String digest(String algorithm, byte[] data, String separator) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // The separator goes only between bytes, so there is none at the start or end,
                // e.g. "aa:bb:cc".
                if (i > 0) {
                    builder.append(separator);
                }
                builder.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 内部存储或外部存储的总字节数；外部存储不可用时为 0
     */
    public static long getTotalDiskSpaceBytes(Context context, boolean isInternalStorage) {
        File dir = isInternalStorage ? context.getFilesDir() : context.getExternalFilesDir(null);
        // Same directory choice as getFreeDiskSpaceBytes, but gives the partition's total size.
        return dir == null ? 0 : new StatFs(dir.getPath()).getTotalBytes();
    }

    /**
     * 应用的通知是否打开
     */
    public static boolean isNotificationEnabled(Context context) {
        // Reports the app-wide notification switch as NotificationManagerCompat reads it.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
