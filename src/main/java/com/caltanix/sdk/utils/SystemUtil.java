package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * 系统信息工具类：网络、运营商、系统属性、meta-data、时间
 */
public class SystemUtil {

    private static final String LOG_TAG = "SystemUtil";

    /**
     * 当前是否有网络，由 CGSDKApplication 的网络监听维护
     */
    public static boolean isNetWorkAvailable = true;

    /**
     * 游戏可选语言；Unity 按序号选择
     */
    public enum CGLanguage {
        English, SimplifiedChinese, TraditionalChinese, Portuguese
    }

    /**
     * 语言对应的语言码，中文带地区："zh_CN"、"zh_TW"
     */
    public static String getLanguageCode(CGLanguage language) {
        if (language == null) {
            return null;
        }
        switch (language) {
            case SimplifiedChinese:
                return "zh_CN";
            case TraditionalChinese:
                return "zh_TW";
            case Portuguese:
                return "pt";
            default:
                return "en";
        }
    }

    /**
     * 设备的语言码，中文按地区区分简繁："zh_CN"、"zh_TW"
     */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            return "CN".equals(locale.getCountry()) ? "zh_CN" : "zh_TW";
        }
        return locale.getLanguage();
    }

    public static String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * TCP 连接检测；host 可带端口（"host:port"），带端口时以其为准，否则用 port
     */
    public static boolean checkDomainConnectivity(String host, int port, int timeoutMs) {
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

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
     * 以服务器给出的当前时间（毫秒）校准
     */
    public static void setServerTs(long serverTs) {
        serverTsOffset = serverTs - System.currentTimeMillis();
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
     * 两个按钮的对话框，点按钮即执行对应动作；不可取消，文字大小为 textSizeSp
     */
    public static Dialog buildDialog(Activity activity, String title, String msg, String okText, final Runnable ok,
                                     String cancelText, final Runnable cancel, int textSizeSp) {
        TextView message = new TextView(activity);
        message.setText(msg);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        message.setPadding(padding, padding, padding, 0);
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(message)
                .setCancelable(false)
                .setPositiveButton(okText, (dialog, which) -> ok.run())
                .setNegativeButton(cancelText, (dialog, which) -> cancel.run())
                .create();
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
     * 当前是否联网（CGSDKApplication 维护的网络状态）
     */
    public static boolean isNetworkConnected() {
        return isNetWorkAvailable;
    }

    /**
     * 应用首次安装时间（毫秒），读取失败返回 0
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * 系统 WebView 的 User-Agent，取不到时为 http.agent
     */
    public static String getWebAgent() {
        try {
            return WebSettings.getDefaultUserAgent(ContextConstantUtils.getActiveContext());
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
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
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * 已安装应用的版本名，未安装或不可见时为空字符串
     */
    public static String getAppVersion(String packageName) {
        Context context = ContextConstantUtils.getActiveContext();
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 应用是否已安装
     */
    public static boolean isAppInstall(String packageName) {
        try {
            ContextConstantUtils.getActiveContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否在充电（或已充满）
     */
    public static boolean isCharging() {
        Intent battery = batteryIntent();
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * 电量百分比（0-100），取不到时为 -1
     */
    public static int getBatteryStatus() {
        Intent battery = batteryIntent();
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    private static Intent batteryIntent() {
        Context context = ContextConstantUtils.getActiveContext();
        return context == null ? null : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * 当前窗口的亮度（0-1）；窗口未设置时为系统亮度
     */
    public static float getScreenBrightness() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        if (brightness >= 0) {
            return brightness;
        }
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
    }

    /**
     * 屏幕尺寸（像素）：[0] 宽，[1] 高；取不到时为 null
     */
    public static int[] getDisplay() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * 是否已从服务器取得时间（getAppLiveTime 已校准）
     */
    public static boolean isObtainServerTs() {
        return serverTsOffset != null;
    }

    /**
     * 开机至今的毫秒数（含休眠）
     */
    public static long getBootTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * 音频流（AudioManager.STREAM_*）的当前音量，取不到时为 -1
     */
    public static int getCurrentVolume(int streamType) {
        AudioManager audio = audioManager();
        return audio == null ? -1 : audio.getStreamVolume(streamType);
    }

    /**
     * 是否接了耳机（有线、USB 或蓝牙）
     */
    public static boolean isEarphonePlugin() {
        AudioManager audio = audioManager();
        if (audio == null) {
            return false;
        }
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private static AudioManager audioManager() {
        Context context = ContextConstantUtils.getActiveContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 设置当前窗口的亮度（0-1）
     */
    public static void setScreenBritness(final float brightness) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
        });
    }

    /**
     * 隐藏导航栏与状态栏（沉浸模式，滑动边缘时暂时显示）
     */
    public static void hideBottomUIMenu(final Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
    }

    /**
     * 打开本应用在 Google Play 的商店页
     */
    public static void gotoGooglePlay() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * 结束游戏：关闭全部 Activity 并结束进程
     */
    public static void exitGame() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 在对话框中以 WebView 打开 url，返回键关闭
     */
    public static void showWebViewDialog(final Activity activity, final String url) {
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            dialog.show();
        });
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
