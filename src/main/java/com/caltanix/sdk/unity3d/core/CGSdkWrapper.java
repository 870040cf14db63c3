/*
 * Exposes the SDK to a Unity host as static methods, most of which forward directly to CGSdk or
 * LocalStorageUtils. Asynchronous results go back the other way: install builds a small JSON
 * object naming the Unity-side function to run, and UnitSendMessage hands its string form to the
 * shared internlUnityCallback. That field must be assigned before install's listener fires, or the
 * result is only logged and dropped.
 */
package com.caltanix.sdk.unity3d.core;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSdkWrapper implements Proguard {

    private static String LOG_TAG = "CGWrapperUtils";

    /**
     * Shared receiver for every message this class sends. When it is null, UnitSendMessage only
     * logs.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Logs the message with the current thread name, then hands it to the given callback if there
     * is one. No thread switch happens here, so the callback runs on whichever thread called this
     * method.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String msg) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", msg,
                Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(msg);
        }
    }

    public static void setDebug(boolean isDebug) {
        CGSdk.setDebug(isDebug);
    }

    /**
     * 取值范围Sandbox，Production.
     *
     * @param enviroment 环境类型
     */
    public static void install(String enviroment) {
        // Case-insensitive match against the Production constant's name. "production" or
        // "PRODUCTION" selects production, and any other string, including a misspelling, falls
        // back to sandbox. A null argument throws NullPointerException here.
        boolean isProdEnviromentType = CGSettings.EnviromentType.Production.name()
            .toLowerCase(Locale.getDefault())
            .equals(enviroment.toLowerCase(Locale.getDefault()));
        CGSettings settings = isProdEnviromentType ? CGSettings.productionFactory() : CGSettings.sandboxFactory();
        CGSdk.install(settings, new CGSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                JsonObject result = new JsonObject();
                // On success the payload carries only the callback name. The error path also adds
                // the error, already serialized to a JSON string, under CGWrapperUtils.ERROR, so
                // it arrives as escaped text inside the outer object.
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallSuccess");
                CGSdkWrapper.UnitSendMessage(internlUnityCallback, result.toString());
            }

            @Override
            public void onError(CGError cgError) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallError");
                result.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                CGSdkWrapper.UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static boolean isSdkInstalled() {
        return CGSdk.isSdkInstalled();
    }

    public static void startGameServer() {
        CGSdk.startGameServer();
    }

    @Deprecated
    public static void endGameServer() {
        // Empty
    }

    public static void setPushSmallIcon() {
        // Empty
    }

    public static void setPrivacyAgreementStatus(boolean status) {
        // The context is looked up on each call rather than cached, so the flag goes to the
        // storage of whatever context is active at that moment.
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.setPrivacyAgreementStatus(context, status);
    }

    public static boolean getPrivacyAgreementStatus() {
        Context context = ContextConstantUtils.getActiveContext();
        return LocalStorageUtils.getPrivacyAgreementStatus(context);
    }

    public static void setGameObject(String name) {
        // Empty
    }

    public static void setConfigEndPointBackUp(String backupEndPoint) {
        // TextUtils.isEmpty covers both null and "", so either is rejected before anything reaches
        // CGSdk.
        if (TextUtils.isEmpty(backupEndPoint)) {
            throw new IllegalArgumentException(
                    "error:config endpoint must not be empty,if you use this api");
        }
        CGSdk.setConfigEndpointBackup(backupEndPoint);
    }

    public static int getCnMediaChannelId() {
        return CGSdk.getCnMediaChannelId();
    }

    public static void reportExceptionToCrashlytics(String message, String cause) {
        // The cause string becomes the message of a plain Throwable chained under the reported
        // Exception, so both texts reach the crash report.
        Throwable throwable = new Throwable(cause);
        Exception exception = new Exception(message, throwable);
        CGSdk.reportExceptionToCrashlytics(exception);
    }

    public static void logNewUser(String userId) {
        CGSdk.logNewUser(userId);
    }

    public static void logUserLogin(String userId) {
        CGSdk.logUserLogin(userId);
    }

    public static void logUserLogout() {
        CGSdk.logUserLogout();
    }

    public static void logUserInfoUpdate(String serverId, String serverName, String roleLevel,
            String roleId, String roleName, boolean isSuccess) {
        // A fresh UserInfo is filled from the six values on each call and handed to CGSdk.
        UserInfo userInfo = new UserInfo();
        userInfo.update(serverId, serverName, roleLevel, roleId, roleName, isSuccess);
        CGSdk.logUserInfoUpdate(userInfo);
    }

    public static void logPayment(String CGProductForSale, String localizedDescription,
            String transactionTimeStamp, String additionalParameters) {
    }

    public static void setGameLanguage(int index) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGWrapperConstants", "setGameLanguage language code = " + index);
        // The index is a position in CGLanguage's declared order, so 0 picks the first constant. A
        // negative or too-large index throws ArrayIndexOutOfBoundsException.
        SystemUtil.CGLanguage[] language = SystemUtil.CGLanguage.values();
        CGSdk.setGameLanguage(language[index]);
    }

    public static void traceData(String tkey, String additionalParameters, int eventType) {
        // additional stays null when the string is null, empty or not valid JSON. Parse errors are
        // only printed, so the event is still traced without parameters.
        JSONObject additional = null;
        try {
            if(!TextUtils.isEmpty(additionalParameters)) {
                additional = new JSONObject(additionalParameters);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CGSdk.traceData(tkey, additional, eventType);
    }
}
