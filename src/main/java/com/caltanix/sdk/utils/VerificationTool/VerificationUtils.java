/*
 * Reports SDK checks to a PC over TCP. Every report becomes a JSON object with module, action, msg
 * and status, written on a fresh socket to HOST on port 9999 by one of five pool threads. Nothing
 * is sent until resetHost sets HOST, which staticCheckStart does from its start string before
 * sending the app's version, signatures and environment. isSdkVerifyCheckStart tells callers
 * whether checking is on, either because HOST is set or because a system property matches the app.
 * The four named senders only fix the module field and pass their first argument on as the action.
 */
package com.caltanix.sdk.utils.VerificationTool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationUtils {
    private static String LOG_TAG = "VerificationUtils";

    /**
     * Static and unset until resetHost; pool threads read it when they connect, so a later
     * resetHost also redirects sends that are still queued.
     */
    private static String HOST = null;
    private static final int TCP_SERVER_PORT = 9999;
    /**
     * The property's value must equal "<packageName>.<gameId>", for example "com.example.game.123"
     * for package com.example.game and game id 123.
     */
    private static String DEBUG_TAG = "debug.cgsdk.app"; // 给adb shell getprop调用的匹配字符串

    /**
     * At most five reports are in flight at once; further submissions wait in the pool's queue.
     */
    private static ExecutorService sendPool = Executors.newFixedThreadPool(5);

    public static boolean isSdkVerifyCheckStart(){
        String gameId = ContextConstantUtils.getGameId();
        Context activeContext = ContextConstantUtils.getActiveContext();
        String packageName = activeContext.getPackageName();
        String debugProperty = SystemUtil.getAdbProperty(DEBUG_TAG);
        String appDebugTag = String.format("%s.%s", packageName, gameId);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("debugProperty:%s, appDebugTag:%s", debugProperty, appDebugTag));
        // A null property simply fails the equals check, which leaves the result depending on HOST
        // alone.
        return !TextUtils.isEmpty(HOST) || appDebugTag.equals(debugProperty) ;
    }

    public static void staticCheckStart(String datastr, Activity activity){
        VerificationUtils.resetHost(datastr.split(":")[1]);
        String sha1Signature = DeviceUtils.getSHA1Signature(activity);
        String sha256Signature = DeviceUtils.getSHA256Signature(activity);
        String md5 = DeviceUtils.getSignMd5Str(activity);

        String targetSdkVersion = String.valueOf(activity.getApplicationInfo().targetSdkVersion);
        JSONObject applicationJson = new JSONObject();
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Version fields and the app name are added only when package info came back; the
            // signature fields below are added regardless.
            if(null != packageInfo){
                applicationJson.put("versionName", packageInfo.versionName);
                applicationJson.put("versionCode", packageInfo.versionCode);
                applicationJson.put("targetSdkVersion", targetSdkVersion);
                applicationJson.put("appName", activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));
            }
            applicationJson.put("sha1", sha1Signature);
            applicationJson.put("sha256", sha256Signature);
            applicationJson.put("md5", md5);

            final ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null and the exception is caught, so
            // the report goes out without an environment field; any exception in this block
            // likewise keeps only the fields put before it.
            String env = applicationInfo.metaData.getBoolean("dd_sdk_environment_production") ?
                    "production" : "sandbox";
            applicationJson.put("environment", env);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Following sendToPc's parameter order, the JSON goes into the action field and the APK
        // path into msg.
        VerificationUtils.sendToPc("static_test_begin", applicationJson.toString(),
                activity.getApplicationContext().getPackageResourcePath(), 1);
    }

    public static void sendToPc(final String module, final String action,final String msg, final int status){
        // Without a host the report is dropped silently rather than queued.
        if(TextUtils.isEmpty(HOST)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String json = "";
                // Closing the socket at the end of the try also closes both wrapped streams.
                try (Socket mSocket = new Socket()) {
                    // Connect waits at most 1000 ms; a failure lands in the IOException handler
                    // below.
                    mSocket.connect(new InetSocketAddress(HOST, TCP_SERVER_PORT), 1000);
                    BufferedReader is = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                    BufferedWriter os = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));

                    JSONObject data = new JSONObject();
                    try {
                        data.put("module", module);
                        data.put("msg", msg);
                        data.put("action", action);
                        data.put("status", status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    json = data.toString();
                    // The JSON is written with no trailing line break and flushed, so it leaves
                    // the buffer before the reply is read.
                    os.write(json);
                    os.flush();

                    // readLine blocks until the PC sends a line or closes; a closed stream gives
                    // null, which becomes the text "null" plus a separator.
                    String result = is.readLine() + System.getProperty("line.separator");
                    // trim drops the appended separator, so only a reply of exactly "fail" logs
                    // the request and the answer.
                    if (result.trim().equals("fail")) {
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sent: " + json);
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "received: " + result);
                    }
                } catch (UnknownHostException e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "UnknownHostException: " + json);
                    e.printStackTrace();
                } catch (IOException e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "IOException: " + json);
                    e.printStackTrace();
                }
            }
        };
        sendPool.submit(runnable);
    }

    /**
     * In this sender and the next three, the first argument lands in the action field; for
     * example, FunctionSendToPc("login", ...) sends module "function" with action "login".
     */
    public static void FunctionSendToPc(String module, String msg, int status) {
        sendToPc("function", module, msg, status);
    }

    public static void BiSendToPc(String eventType, String msg, int status){
        sendToPc("bi", eventType, msg, status);
    }

    public static void RequestUrlSendToPc(String url, String msg, int status){
        sendToPc("RequestUrl", url, msg, status);
    }

    public static void AdjustSendToPc(String eventType, String msg, int status){
        sendToPc("adjust", eventType, msg, status);
    }

    public static void resetHost(String host) {
        HOST = host;
    }

}
