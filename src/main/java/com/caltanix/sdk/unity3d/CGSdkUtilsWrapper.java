/*
 * Bridges Unity calls to the SDK's device, permission, photo, country, consent and logging
 * helpers, mostly by forwarding to a static utility with the activity from
 * ContextConstantUtils.getCurrentActivity() as context. Results that arrive later are not
 * returned. Instead, setDelegate stores one shared CGSDKUnityCallBack and registers listeners that
 * wrap each event in a JSON object keyed by callback_function_name and pass its text to
 * UnitSendMessage. The consent view and the device-level query build their own callbacks on each
 * call but send through the same stored callback. setDelegate has to run before these asynchronous
 * features for their results to reach Unity; any message sent while the stored callback is null is
 * only logged.
 */
package com.caltanix.sdk.unity3d;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.consent.CGConsentManager;
import com.caltanix.sdk.consent.ICMPCallback;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSdkUtilsWrapper {
    private final static String LOG_TAG = "CGSdkUtilsWrapper";
    /**
     * Key under which every message to Unity names its event; CGWrapperUtils defines a key with
     * the same text, and quaryDeviceLevel uses that copy instead.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String MESSAGE = "message";
    public static String ERROR = "error";
    /**
     * Shared by every listener in this class: they read this field when an event fires, not when
     * they are registered, so a null value makes UnitSendMessage drop the message.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Has no effect; messages reach Unity only through the callback stored by setDelegate.
     */
    public static void setGameObject(String gameObject){
        //do nothing
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        // Stored before any listener is registered, so an event fired during registration already
        // finds the new callback.
        internlUnityCallback = unityCallBack;
        PermissionUtil.registerRequestPermissionListener(new PermissionUtil.OnRequestPermissionListener() {
            @Override
            public void onRequestPermissionResult(HashMap<String, Integer> permissions) {
                // The permission map is turned into JSON text and stored as a string property, so
                // Unity receives nested, escaped JSON, e.g.
                // {"callback_function_name":"OnRequestPermissionResult","permissions":"{\"android.permission.CAMERA\":0}"}.
                JSONObject jsonObject = new JSONObject(permissions);
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "OnRequestPermissionResult");
                jsonObj.addProperty("permissions", jsonObject.toString());
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }
        });

        PhotoUtil.getInstance().setPhotoPathCallBack(new PhotoUtil.PhotoPathCallBack() {
            @Override
            public void clipPhotoPathSuccess(String path) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathSuccess");
                jsonObj.addProperty("path", path);
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }

            @Override
            public void clipPhotoPathFailed(CGError error) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathFailed");
                // error.toJsonString() is embedded as a string value, so Unity has to parse the
                // error field separately from the outer message.
                jsonObj.addProperty(ERROR, error.toJsonString());
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }
        });
        PhotoUtil.getInstance().setCompressListener(new PhotoUtil.CompressListener() {
            @Override
            public void compressListener(CGError cgError,String path,long imageSize) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "compressedPictureResult");
                // Error and path are added independently, so a message may carry an error, a path
                // with its size, both, or neither; size is sent only together with a non-empty
                // path.
                if (cgError !=null ){
                    jsonObj.addProperty(ERROR, cgError.toJsonString());
                }
                if (!TextUtils.isEmpty(path)) {
                    jsonObj.addProperty("size", imageSize);
                    jsonObj.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }
        });

        PhotoUtil.getInstance().setShowPictureCallBack(new PhotoUtil.ShowPictureCallBack() {
            @Override
            public void showPictureCallBack(CGError cgError) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "showPictureCallback");
                // A message holding only the function name means cgError was null.
                if (cgError !=null ){
                    jsonObj.addProperty(ERROR, cgError.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }
        });
        PhotoUtil.getInstance().setOpenGalleryCallBack(new PhotoUtil.OpenGalleryCallBack() {
            @Override
            public void openGalleryCallBack(CGError cgError, String path) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "openGalleryCallback");
                if (cgError !=null ){
                    jsonObj.addProperty(ERROR, cgError.toJsonString());
                }
                // A null or empty path is left out rather than sent as an empty value.
                if (!TextUtils.isEmpty(path)){
                    jsonObj.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }
        });
        CountryInfo.getInstance().setCountryCodeListener(new CountryInfo.CountryCodeListener() {
            @Override
            public void onFetchCountryCodeResult(String countryCode) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "onFetchCountryCodeResult");
                jsonObj.addProperty("countryCode", countryCode);
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }
        });
    }

    /**
     * Every Unity-bound message in this class passes through here; it runs on the caller's thread
     * (the log records the thread name), and when the callback is null the message is logged and
     * then discarded.
     */
    public static void UnitSendMessage(final CGSDKUnityCallBack internlUnityCallback, final String msg) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", msg, Thread.currentThread().getName()));
        if (internlUnityCallback != null) {
            internlUnityCallback.onCommonResult(msg);
        }
    }

    public static String getTotalMemory() {
        // This getter, like the device-type, density, width and height getters, reads from the
        // current activity, so each one needs an activity to be current when Unity calls it.
        return DeviceUtils.getTotalMemory(ContextConstantUtils.getCurrentActivity());

    }

    public static String getAvailableMemory() {
        return DeviceUtils.getAvailableMemory(ContextConstantUtils.getCurrentActivity());
    }

    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    public static String getLanguage() {
        // Language and country come from the JVM default locale at call time, not from the
        // activity's configuration.
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(ContextConstantUtils.getCurrentActivity());
    }


    public static String getScreenSize() {
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenOrientation() {
        return DeviceUtils.getScreenOrientation(Configuration.SCREENLAYOUT_LONG_MASK);
    }

    public static String getScreenDensity() {
        return DeviceUtils.getScreenDensity(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getDisplayWidth() {
        return DeviceUtils.getDisplayWidth(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getDisplayHeight() {
        return DeviceUtils.getDisplayHeight(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getGAID() {
        // A locally stored advertising ID is checked first; Google Play services is queried only
        // when the stored value is null.
        String CG_BI_GOOGLE_PLAY_AD_ID = "CG_BI_GOOGLE_PLAY_AD_ID";
        String gaid = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), CG_BI_GOOGLE_PLAY_AD_ID, null);
        if (gaid == null) {
            try {
                // AdvertisingIdClient is looked up by reflection at run time, so if the class is
                // absent or either call throws, the catch block logs the failure and the method
                // returns null.
                Object advertisingId = ReflectionUtils.invokeStaticMethod(
                        "com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class},
                        ContextConstantUtils.getCurrentActivity());
                gaid = (String) ReflectionUtils.invokeInstanceMethod(advertisingId, "getId", null);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Google Play advertising ID: " + gaid);
                // The fetched ID is returned but not written to local storage, so each call made
                // without a stored value repeats the lookup.
                return gaid;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Failed to retrieve Google Play advertising ID");
            }
            return null;
        }
        return gaid;
    }

    public static String getCGSeid() {
        // Returns an empty string, not null, when nothing is stored under cg_seid.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "cg_seid", "");
    }

    public static String getAndroidID() {
        return DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity());
    }

    public static boolean checkSelfPermission(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkSelfPermission = " + permission);
        return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), permission);
    }

    public static void requestPermissions(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPermissions = " + permission);
        // The single permission is wrapped in a one-element list for PermissionUtil; this method
        // returns nothing, so any result can reach Unity only through the PermissionUtil listener
        // registered in setDelegate.
        List<String> list = Arrays.asList(permission);
        PermissionUtil.requestPermission(ContextConstantUtils.getCurrentActivity(), list);
    }

    public static void hideBottomUIMenu() {
        SystemUtil.hideBottomUIMenu(ContextConstantUtils.getCurrentActivity());
    }

    public static boolean shouldShowRequestPermissionRationale(String permission) {
        return PermissionUtil.shouldShowRequestPermissionRationale(ContextConstantUtils.getCurrentActivity(), permission);
    }

    public static long GetFreeDiskSpaceBytes(boolean isInternalStorage) {
        return DeviceUtils.getFreeDiskSpaceBytes(ContextConstantUtils.getCurrentActivity(), isInternalStorage);
    }

    public static void OpenSystemSettingsHome() {
        DeviceUtils.openSystemSettingsHome(ContextConstantUtils.getCurrentActivity());
    }

    public static void OpenSystemSettingsStorage() {
        DeviceUtils.openSystemSettingsStorage(ContextConstantUtils.getCurrentActivity());
    }

    public static void OpenSystemSettingsApp() {
        DeviceUtils.openSystemSettingsApp(ContextConstantUtils.getCurrentActivity());
    }

    public static boolean isAppInstalled(String packageName) {
        return SystemUtil.isAppInstall(packageName);
    }

    public static boolean GetBatteryStateCharging() {
        return SystemUtil.isCharging();
    }

    public static double GetBrightness() {
        return SystemUtil.getScreenBrightness();
    }

    public static void SetBrightness(double percent) {
        // Narrows the double from Unity to float; no range check is made here.
        SystemUtil.setScreenBritness((float) percent);
    }

    public static double GetBatteryLevel() {
        return SystemUtil.getBatteryStatus();
    }

    public static int GetNetworkType() {
        return SystemUtil.getNetworkState(ContextConstantUtils.getCurrentActivity());
    }

    public static int GetPLayAudioType() {
        return DeviceUtils.getPLayAudioType(ContextConstantUtils.getCurrentActivity());
    }

    public static void gotoGooglePlayStore() {
        LogUtil.terminal(new CGNormalReportLog.Builder().
                logLevel(CGLog.LogLevel.e).
                eTag(LOG_TAG).
                logs("Unity CGSdkUtilsWrapper gotoGooglePlayStore call").
                build()
        );
        SystemUtil.gotoGooglePlay();
    }

    // int  0:logE 1:logW 2:logD
    public static void traceLog (int type, String eTag, String logs) {
        // Starts at debug, so type 2 and any value outside 0 to 2 both log at debug level; e.g.
        // type 5 logs as d.
        LogUtil.LogType logType = LogUtil.LogType.d;
        switch (type) {
            case 0 :
                logType = LogUtil.LogType.e;
                break;
            case 1 :
                logType = LogUtil.LogType.w;
                break;
            case 2 :
                logType = LogUtil.LogType.d;
                break;
        }
        // The tag passed from Unity is used as the log tag, not LOG_TAG.
        LogUtil.terminal(logType, null, eTag, logs);
    }

    public static void exitGame() {
        SystemUtil.exitGame();
    }

    public static String getMetaData(String key){
        return SystemUtil.getMetaData(key);
    }

    public static void launchPick() {
        PhotoUtil.getInstance().launchPickCrop();
    }

    public static void launchCamera() {
        PhotoUtil.getInstance().launchCameraCrop();
    }

    public static void setCropParam(int aspectX, int aspectY, int outputX, int outputY) {
        PhotoUtil.getInstance().setCropParam(aspectX, aspectY, outputX, outputY);
    }

    public static String getAcc() {
        return ContextConstantUtils.getAcc();
    }

    public static void ShowWebViewDialog(String url){
        SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(),url);
    }

    public static void compressedPicture(String parameters) {
        LogUtil.terminal(new CGNormalReportLog.Builder().
                logLevel(CGLog.LogLevel.e).
                eTag(LOG_TAG).
                logs("Unity CGSdkUtilsWrapper compressedPicture call："+ parameters).
                build()
        );
        // The parameters string is parsed into a CompressedPictureBean before hand-off; the
        // outcome is not returned here but reported through the compress listener that setDelegate
        // registers on the same PhotoUtil instance.
        CompressedPictureBean parametersBean = CompressedPictureBean.jsonToBean(parameters);
        PhotoUtil.getInstance().compressedPicture(parametersBean);
    }

    public static void openGallery(){
        PhotoUtil.getInstance().openGallery();
    }

    public static void showPicture(String showBeanStr){
        LogUtil.terminal(new CGNormalReportLog.Builder().
                logLevel(CGLog.LogLevel.e).
                eTag(LOG_TAG).
                logs("Unity CGSdkUtilsWrapper showPicture call："+ showBeanStr).
                build()
        );
        ShowPictureBean showPictureBean = ShowPictureBean.jsonToBean(showBeanStr);
        PhotoUtil.getInstance().showPicture(ContextConstantUtils.getCurrentActivity(),showPictureBean);
    }

    public static void quaryDeviceLevel(String jsonString){
        // An empty string returns at once and sends no message to Unity.
        if (jsonString.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // gameName is required: if it is missing, getString throws JSONException, which is
            // caught below, so neither a success nor a fail message is sent. It is then removed so
            // DeviceInfo is built only from the remaining fields, e.g. {"gameName":"g","ram":4}
            // gives gameType "g" and a DeviceInfo built from {"ram":4}.
            String gameType = jsonObject.getString("gameName");
            jsonObject.remove("gameName");
            DeviceInfo deviceInfo = new DeviceInfo(jsonObject);
            DeviceUtils.queryDeviceLevel(gameType, deviceInfo, new DeviceUtils.OnQueryDeviceLevel() {
                @Override
                public void onQuerySuccess(JSONObject jsonObject) {
                    JsonObject jsonObj = new JsonObject();
                    // Uses CGWrapperUtils' key field, whose text matches this class's
                    // CALLBACK_FUNCTION_NAME, so Unity sees the same key.
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnQueryDeviceLevelSuccess");
                    // The query result is embedded as JSON text inside a string property.
                    jsonObj.addProperty("query_result", jsonObject.toString());
                    UnitSendMessage(internlUnityCallback, jsonObj.toString());
                }

                @Override
                public void onQueryFail() {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnQueryDeviceLevelFail");
                    // The fail message carries no reason or error field.
                    UnitSendMessage(internlUnityCallback, jsonObj.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setConfigParams(String key,String value){
        ContextConstantUtils.setConfigParams(key, value);
    }
    public static String getStringResource(String key){
        return LanguageResourceUtils.getStringBean().getResourceString(key);
    }

    public static String getSubChannelId(){
        return ChannelUtil.getChannel(ContextConstantUtils.getCurrentActivity());
    }

    public static void fetchCountryCode(){
        CountryInfo.getInstance().fetchCountryCode();
    }

    //GDPR
    public static String getAllCmpPurposeIdStatus() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " call getAllCmpPurposeIdStatus");
        // Returns the toString() of whatever CGConsentManager yields, so that class decides the
        // format.
        return CGConsentManager.getAllCmpPurposeIdStatus().toString();
    }

    public static void ShowCMPConsentView() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " call ShowCMPConsentView");
        // A new ICMPCallback is passed on each call, and its three events are renamed for Unity:
        // open becomes OnCMPShowConsentView, not opened becomes OnCMPNotShowConsentView, and close
        // becomes OnCMPCloseConsentView.
        CGConsentManager.ShowCMPConsentView(new ICMPCallback() {
            @Override
            public void OnCMPUIOpen() {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "OnCMPShowConsentView");
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }

            @Override
            public void OnCMPUINotOpen() {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "OnCMPNotShowConsentView");
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }

            @Override
            public void OnCMPUIClose() {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CALLBACK_FUNCTION_NAME, "OnCMPCloseConsentView");
                UnitSendMessage(internlUnityCallback, jsonObj.toString());
            }

        });
    }

    public static void setCMPConsentViewSize(float WidthRatio, float HeightRatio) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " call setCMPConsentViewSize");
        // Both ratios are passed on unchanged; no bounds are checked here.
        CGConsentManager.setCMPConsentViewSize(WidthRatio, HeightRatio);
    }

}
