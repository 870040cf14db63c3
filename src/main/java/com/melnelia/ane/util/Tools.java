/*
 * Static helpers for an Android app: file copy, write and read routines, JSON-to-Map and
 * JSON-to-Bundle conversion, package, version and signature queries, process checks, device
 * identifiers, user-agent parsing and unit conversions. Most methods swallow failures and return a
 * fallback such as false, -1, "" or null instead of throwing. Three static caches (isDebug, UUId,
 * GAID) keep results for the life of the process. requestAdvertisingId falls back to getDeviceId,
 * whose UUID is persisted in shared preferences so it survives restarts.
 */
package com.melnelia.ane.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Tools {

    /**
     * Coarse bucket of the system font scale, produced by getFontSize.
     */
    public enum GameFontSize {
        FONT_SMALL,
        FONT_NORMAL,
        FONT_LARGE
    }

    // 校验某应用是否存在
    public static boolean checkApkExist(Context context, String packageName) {
        // An empty or null name returns false without asking the package manager.
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            // Only the outcome of the lookup matters: NameNotFoundException is the "not present"
            // signal, and the flag also lets a package removed with its data kept count as
            // present.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 判断是否有对应权限
    public static boolean checkPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 判断是否是debug模式
    private static int isDebug = -1;

    /**
     * Reads FLAG_DEBUGGABLE once and caches it in isDebug, where -1 means not read yet, 0 means
     * debuggable and 1 means not debuggable.
     */
    public static boolean isApkInDebug(Context context) {
        if (isDebug == -1) {
            try {
                ApplicationInfo info = context.getApplicationInfo();
                isDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 0 : 1;
            } catch (Exception e) {
                // A failure is not cached, so a later call reads the flag again.
                return false;
            }
            return isDebug == 0;
        } else {
            return isDebug == 0;
        }
    }

    // 拷贝文件
    public static boolean copyFile(String oriPath, String targetPath) {
        try {
            // The source must exist, be a regular file and be readable; otherwise the method
            // returns false and the target is not touched.
            if (new File(oriPath).exists() && new File(oriPath).isFile() && new File(oriPath).canRead()) {
                // Opening the output creates or truncates the target, and try-with-resources
                // closes both streams even when a read or write throws.
                try (FileInputStream inStream = new FileInputStream(oriPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(targetPath)) {
                    // The copy works in 1 KB chunks and stops when read returns -1 at end of
                    // stream.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, length);
                    }
                    fs.flush();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 将Base64数据解码后写入文件
    public static boolean write2File(String oriData, String targetPath) {
        boolean success = true;
        try {
            File file = new File(targetPath);
            // Any existing file at targetPath is overwritten.
            FileOutputStream fs = new FileOutputStream(file);
            // Only IOException is turned into false; a malformed Base64 string makes decode throw
            // out of this method.
            fs.write(Base64.decode(oriData, Base64.DEFAULT));
            fs.close();
        } catch (IOException ioe) {
            LogCenter.e("File write failed: " + ioe.toString());
            success = false;
        }
        return success;
    }

    // 读入数据流，写入文件
    public static boolean write2FileUTF8(String oriData, String targetPath) {
        boolean success;
        try {
            File file = new File(targetPath);
            FileOutputStream fs = new FileOutputStream(file);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            fs.write(oriData.getBytes());
            fs.close();
            success = true;
        } catch (IOException ioe) {
            LogCenter.e("File write failed: " + ioe.toString());
            success = false;
        }
        return success;
    }

    public static boolean write2File(File originFile, String targetPath) {
        boolean success = true;
        try {
            File targetFile = new File(targetPath);
            // Copies originFile into targetPath in 8 KB chunks and overwrites the target; both
            // streams are closed automatically.
            try (InputStream is = new FileInputStream(originFile);
                 OutputStream os = new FileOutputStream(targetFile)) {
                byte[] buff = new byte[8192];
                int len;
                while ((len = is.read(buff)) != -1) {
                    os.write(buff, 0, len);
                }
            }
        } catch (IOException ioe) {
            LogCenter.e("File write failed: " + ioe.toString());
            success = false;
        }
        return success;
    }

    /**
     * Copies the stream into targetFile and then closes the caller's stream as well as the output,
     * so the caller must not reuse is afterwards; any error propagates.
     */
    public static void inputStream2File(File targetFile, InputStream is) throws Exception {
        byte[] buff = new byte[8192];
        OutputStream os = new FileOutputStream(targetFile);
        int len;
        while ((len = is.read(buff)) != -1) {
            os.write(buff, 0, len);
        }
        is.close();
        os.close();
    }

    /**
     * 将json格式的字符串转成Map
     *
     * @param jsonParams json参数
     */
    @Nullable
    public static Map<String, Object> jsonStringToMap(String jsonParams) {
        // Empty input yields an empty, non-null map; only a parse failure returns null.
        Map<String, Object> params = new HashMap<>();
        if (TextUtils.isEmpty(jsonParams)) {
            return params;
        } else {
            try {
                // The cast needs a top-level object, so an array or scalar throws and also returns
                // null; values keep their org.json types, so a nested object stays a JSONObject.
                JSONObject jsonObject = (JSONObject) new JSONTokener(jsonParams).nextValue();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    params.put(key, value);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return params;
    }

    /**
     * 判断字符串能否解析为json
     *
     * @param jsonParams json参数
     */
    public static boolean isJsonObject(String jsonParams) {
        try {
            // Any input that fastjson parses to a non-null value counts, so arrays and scalars
            // pass as well as objects.
            Object json = JSON.parse(jsonParams);
            if (json != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 将json格式的字符串转成bundle对象
     *
     * @param jsonParams json参数
     */
    @Nullable
    public static Bundle jsonString2Bundle(String jsonParams) {
        // Null or empty input gives null, while a parse error further on still returns the Bundle,
        // empty or partly filled.
        if (jsonParams == null || jsonParams.isEmpty()) {
            return null;
        }
        Bundle params = new Bundle();
        try {
            Map<String, Object> map = JSON.parseObject(jsonParams);
            for (String key : map.keySet()) {
                Object object = map.get(key);
                // JSON null values are dropped rather than stored.
                if (null == object) {
                    continue;
                }
                // Example: {"a":1,"b":5000000000,"c":true} stores a with putInt, b with putLong
                // because it exceeds int range, and c as the string "true"; nested objects and
                // arrays are likewise stored as their JSON text.
                if (object instanceof Integer) {
                    params.putInt(key, Integer.valueOf(object.toString()));
                } else if (object instanceof Long) {
                    params.putLong(key, Long.valueOf(object.toString()));
                } else if (object instanceof Float) {
                    params.putFloat(key, Float.valueOf(object.toString()));
                } else if (object instanceof Double) {
                    params.putDouble(key, Double.valueOf(object.toString()));
                } else if (object instanceof BigDecimal) {
                    // Decimal numbers that arrive as BigDecimal are narrowed to double.
                    params.putDouble(key, ((BigDecimal) object).doubleValue());
                } else {
                    params.putString(key, object.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return params;
    }

    public static long getAppVersionCode(Context context) {
        // -1 is returned when the package lookup fails.
        long vCode = -1;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long code also carries the major version in its upper 32 bits;
            // earlier releases only offer the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                vCode = packageInfo.getLongVersionCode();
            } else {
                vCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vCode;
    }

    public static String getAppVersionName(Context context) {
        String vName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            vName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vName;
    }

    /**
     * 读取文件数据
     */
    @SuppressWarnings("unused")
    public static byte[] readFile(File source) {
        // Returns null when source is not a regular file or reading fails; otherwise it returns
        // the whole content, gathered in 1 KB chunks.
        if (source.isFile()) {
            try (FileInputStream inputStream = new FileInputStream(source)) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            } catch (IOException r) {
                r.printStackTrace();
            }
        } else {
            System.out.println("文件不存在！");
        }
        return null;
    }

    public static String readFile(String fileName) {
        String res = "";
        try {
            FileInputStream in = new FileInputStream(fileName);
            // The buffer is sized from available() and filled with a single read, then decoded as
            // UTF-8; any failure leaves "" as the result.
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            res = new String(buffer, "UTF-8");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 获取指定时间的时间戳
     *
     * @param hour        时
     * @param min         分
     * @param sec         秒
     * @param diffDay     相差天数
     *                    早于当前时间时，返回为null
     */
    @Nullable
    public static Date getTargetTime(int hour, int min, int sec, int diffDay) {
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();
        // The clock fields are set on today's date and diffDay then shifts the day, while
        // milliseconds keep their current value. Example at 15:00: (10,0,0,0) is earlier than now
        // and returns null, while (10,0,0,1) returns tomorrow at 10:00.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        calendar.add(Calendar.DATE, diffDay);
        if (currentTime.after(calendar.getTime())) {
            return null;
        }
        return calendar.getTime();
    }

    // 根据进程号获取进程名
    public static String getProcessNameByPID(Context context, int pid) {
        // "" is returned when the service is missing or no running process has that pid.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null == manager)
            return "";
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (null == processInfo)
                continue;
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    // 判断是否运行在主进程中
    public static boolean isAppMainProcess(Context context, String targetPackageName) {
        // Defaults to true, so a failed lookup or an empty process name is treated as the main
        // process; the name comparison ignores case.
        boolean inMain = true;
        try {
            String pkg = getProcessNameByPID(context, android.os.Process.myPid());
            inMain = TextUtils.isEmpty(pkg) || targetPackageName.equalsIgnoreCase(pkg);
        } catch (Exception ignored) {
        }
        return inMain;
    }

    // 判断文件是否存在
    public static boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }


    /**
     * In-memory copy of the persisted device id; empty means it has not been loaded yet.
     */
    private static String UUId = "";

    // 获得设备id
    public synchronized static String getDeviceId(Context context) {
        // Synchronized, so concurrent first calls cannot create two different ids. The lookup
        // order is the memory cache, then the "d_id" entry in the "app_data" preferences, then a
        // fresh random UUID that is saved for later launches.
        if (context == null) {
            return "";
        }
        if (TextUtils.isEmpty(UUId)) {
            SharedPreferencesUtils sp = new SharedPreferencesUtils(context, "app_data");
            UUId = sp.get("d_id", "");
            if (TextUtils.isEmpty(UUId)) {
                UUId = UUID.randomUUID().toString();
                sp.put("d_id", UUId).apply();
            }
        }
        return UUId;
    }


    private static String LocalUserId = "";

    /**
     * Cached advertising id; empty until a lookup has stored a value.
     */
    private static String GAID = "";

    /**
     * 获取GAID
     */
    public static void requestAdvertisingId(final Context context, final EventListener callback) {
        if (context == null) {
            return;
        }
        // The Play services lookup must not run on the main thread, so it runs on a new thread;
        // the callback is invoked on that worker thread, not on the caller's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A cached id is delivered at once without another lookup.
                if (!TextUtils.isEmpty(GAID) ) {
                	if ( callback != null ) {
                    	callback.callback(GAID);
                    }
                    return;
                }
                try {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (advertisingIdInfo != null) {
                        GAID = advertisingIdInfo.getId();
                    } else {
                        // When no info object comes back, the persisted device id is used instead.
                        GAID = getDeviceId(context);
                    }
                    LogCenter.eTest("GAID = " + GAID);
                } catch (Exception e) {
                    // On an exception GAID keeps its previous value, so the callback can receive
                    // an empty string.
                    e.printStackTrace();
                }
                if (null != callback) {
                	callback.callback(GAID);
                }
            }
        });
        thread.start();
    }

    // 获取WebViewVersion
    public static String getWebviewVersion(Activity context) {
        String ua = WebSettings.getDefaultUserAgent(context);
        return extractValueByWords(ua, "Version/");
    }

    // 获取ChromeVersion
    public static String getChromeVersion(Activity context) {
        String ua = WebSettings.getDefaultUserAgent(context);
        return extractValueByWords(ua, "Chrome/");
    }

    // 提取指定单词后的内容
    private static String extractValueByWords(String ua, String words) {
        if (ua != null && ua.contains(words)) {
            int start = ua.indexOf(words) + words.length();
            int end = ua.indexOf(" ", start);
            // The value must end at a space, so a token at the very end of the string, or one with
            // an empty value, gives "".
            if (end > start) {
                return ua.substring(start, end);
            }
        }
        return "";
    }

    private static String ISOCodeL = "EMPTY";

    // 系统国家代码
    public static String getSysCountry() {
        return Locale.getDefault().getCountry();
    }

    // 查询应用是否已安装
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed;
        try {
            PackageManager pm = context.getPackageManager();
            // Any exception from the lookup counts as not installed.
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    // md5
    public static String getMD5(String info) {
        try {
            // The input bytes come from the platform default charset.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes());
            byte[] encryption = md5.digest();

            StringBuilder strBuf = new StringBuilder();
            for (byte b : encryption) {
                // Java bytes are signed, so adding 256 maps them into 0..255, and values below 16
                // get a leading zero to keep two digits per byte. Example: -1 becomes 255, written
                // "ff", and 10 becomes "0a", giving 32 lowercase hex characters in total.
                int tmp = b;
                if (tmp < 0) {
                    tmp += 256;
                }
                if (tmp < 16) {
                    strBuf.append("0");
                }
                strBuf.append(Integer.toHexString(tmp));
            }
            return strBuf.toString();
        } catch (Exception e) {
            return "";
        }
    }


    // 获取Signature
    public static String getSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed; any failure, including an empty array, returns
            // "".
            Signature sign = signatures[0];        // 取第一个签名
            return getMD5(sign.toCharsString());
        } catch (Exception e) {
        }
        return "";
    }

    // dp2px
    public static int dp2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: at density 2.75, 10 dp
        // gives 27.5 + 0.5, which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, truncated
        // to 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }


    // 获取系统版本号
    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    // 获取手机型号
    public static String getPhoneMode() {
        return Build.MODEL;
    }

    // 获取字体大小
    public static GameFontSize getFontSize(Context context) {
        GameFontSize fontSize = GameFontSize.FONT_NORMAL;
        try {
            float curSize = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
            // A scale of exactly 1.0 stays FONT_NORMAL, and a missing setting also leaves
            // FONT_NORMAL.
            if (curSize > 1.0)
                fontSize = GameFontSize.FONT_LARGE;
            else if (curSize < 1.0)
                fontSize = GameFontSize.FONT_SMALL;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return fontSize;
    }

    // 可用空间
    public static long getFreeStorageSpace() {
        // -1 signals that the size could not be read.
        long freeBytes = -1;
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // Bytes available to this app on the data partition.
            freeBytes = statFs.getAvailableBytes();
        } catch (Throwable t) {
            LogCenter.e(t.getMessage());
        }
        return freeBytes;
    }
}
