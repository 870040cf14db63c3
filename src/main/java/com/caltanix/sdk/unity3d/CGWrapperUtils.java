/*
 * Holds the JSON key names used in messages to Unity and two helpers: one posts work to the
 * Android main thread, the other hands a message string to a CGSDKUnityCallBack when one is set.
 */
package com.caltanix.sdk.unity3d;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

import java.util.Locale;

public class CGWrapperUtils {


    /**
     * Same key text as CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME; these fields are public and
     * non-final, so assigning one changes the key for every later message built from it.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String FPID = "fpid";
    public static String SESSION = "session";
    public static String PRODUCT_ID = "product_id";
    public static String ISBIND = "isbind";
    public static String MESSAGE = "message";
    public static String AMOUNT = "amount";
    public static String SOCIAL_DETAIL = "social_detail";
    public static String NAME = "name";
    public static String EMAIL = "email";
    public static String CODE = "code";
    public static String ERROR = "error";
    public static String PAYLOAD = "payload";
    public static String THROUGH_CARGO = "through_cargo";
    public static String EXTRA = "extra";
    public static String ADVERTISING_PLATFORM = "ad_platform";
    public static String ADVERTISING_FUNCTION = "ad_duty";
    public static String AD_UNIT_ID = "adunitId";
    public static String PROVIDER_ORDER_ID = "provider_order_id";
    public static String AD_INCOMME_DATA = "ad_incomme_data";
    public static String SHORT_LINK = "shortLink";
    private static final String TAG = "CGWrapperUtils";

    public static void runInMain(Runnable runnable){
        // Posting is asynchronous even when the caller is already on the main thread: the runnable
        // runs on a later loop pass, after the caller returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void UnitSendMessage(final CGSDKUnityCallBack internlUnityCallback, final String msg) {

        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", msg, Thread.currentThread().getName()));
        if (internlUnityCallback!=null) {
            internlUnityCallback.onCommonResult(msg);
        }
    }

}
