/*
 * Bridges the account-removal SDK calls in CGAccountRemoval to a Unity-side callback. Unity calls
 * the static entry points, which forward to CGAccountRemoval. Results come back through one static
 * delegate that packs each result into a JsonObject naming the Unity function to call.
 * UnitSendMessage then posts that JSON string to the stored CGSDKUnityCallBack on the main thread.
 * setRemoveAccountDelegate must run first, because every delegate method drops its result while
 * callBack is null; the state is static, so a later registration replaces the earlier callback for
 * all callers.
 */
package com.caltanix.sdk.unity3d;

import android.app.Activity;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountRemoval;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CGRemoveAccountWrapper {

    private static String LOG_TAG = CGRemoveAccountWrapper.class.getSimpleName();

    /**
     * Filled from ContextConstantUtils.getCurrentActivity() at registration and held weakly, so
     * this static field does not keep the activity alive.
     */
    private static WeakReference<Activity> activityWeakReference;
    /**
     * Unity receiver, null until setRemoveAccountDelegate runs; both the delegate methods and the
     * posted runnable test it, so results that arrive before registration are silently discarded.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * A single delegate instance is registered on every setRemoveAccountDelegate call. Each method
     * tags its JSON with CALLBACK_FUNCTION_NAME so Unity can dispatch by that name.
     */
    private static final CGRemoveAccountDelegate delegate = new CGRemoveAccountDelegate() {
        @Override
        public void onRemoveAccountCallback(String fpId,
                                            CGAccountRemoveGeneralStatus cGAccountRemoveGeneralStatus,
                                            int accountRemoveStatus, CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRemoveAccountCallback");
                jsonObject.addProperty("fpid", fpId);
                // The general status is sent as the integer from statusToInt and left out when
                // null, so Unity sees no accountRemoveGeneralStatus key rather than a null value.
                if (cGAccountRemoveGeneralStatus != null) {
                    jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(cGAccountRemoveGeneralStatus));
                }
                // A primitive, so this key is present on every callback, even when an error is
                // also reported.
                jsonObject.addProperty("accountRemoveStatus", accountRemoveStatus);
                if (cgError != null) {
                    // The error is stored as a JSON string inside the outer object rather than as
                    // a nested object, so Unity must parse this value a second time.
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRemoveAccountCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onVerifyUserIdentityCallback(CGBaseRemovalAccountInfo cGBaseRemovalAccountInfo, CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnVerifyUserIdentityCallback");
                if (cGBaseRemovalAccountInfo != null) {
                    // Also a serialized string; this is the type that removeAccount later rebuilds
                    // from a string with getCGBaseRemovalAccountInfo.
                    jsonObject.addProperty("removalAccountInfo", cGBaseRemovalAccountInfo.toJsonString());
                }
                if (cgError != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnVerifyUserIdentityCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRequestValidSocialListCallback(List<CGAccountType> list, CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestValidSocialListCallback");
                JsonArray jsonArray = new JsonArray();
                // A null list omits typeList entirely, while an empty list still sends the string
                // "[]".
                if (list != null) {
                    for (CGAccountType accountType : list) {
                        jsonArray.add(accountType.name());
                    }
                    // Enum constant names are joined as array text, so a two-element list yields a
                    // string such as ["X","Y"], not a nested array.
                    jsonObject.addProperty("typeList", jsonArray.toString());
                }
                if (cgError != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRequestValidSocialListCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRevokeAccountRemovalCallback(String fpId,
                                                   CGAccountRemoveGeneralStatus cGAccountRemoveGeneralStatus,
                                                   int accountRemoveStatus, CGError cgError) {
            // Builds the same payload shape as onRemoveAccountCallback; only the function name
            // differs.
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRevokeAccountRemovalCallback");
                jsonObject.addProperty("fpid", fpId);
                if (cGAccountRemoveGeneralStatus != null) {
                    jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(cGAccountRemoveGeneralStatus));
                }
                jsonObject.addProperty("accountRemoveStatus", accountRemoveStatus);
                if (cgError != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRevokeAccountRemovalCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRequestAccountRemovalStatusCallback(String fpId,
                                                          CGAccountRemoveGeneralStatus cGAccountRemoveGeneralStatus,
                                                          int accountRemoveStatus, CGError cgError) {
            // Same payload shape again, under the name OnRequestAccountRemovalStatusCallback.
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestAccountRemovalStatusCallback");
                jsonObject.addProperty("fpid", fpId);
                if (cGAccountRemoveGeneralStatus != null) {
                    jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(cGAccountRemoveGeneralStatus));
                }
                jsonObject.addProperty("accountRemoveStatus", accountRemoveStatus);
                if (cgError != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRequestAccountRemovalStatusCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }
    };

    /**
     * Copies the message and hands delivery to CGWrapperUtils.runInMain. callBack is checked again
     * inside the runnable because it is read later and may be null by then.
     */
    public static void UnitSendMessage(String message) {
        String finalMessage = message;
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", finalMessage, Thread.currentThread().getName()));
                if (callBack != null) {
                    callBack.onCommonResult(finalMessage);
                }
            }
        });
    }

    /**
     * 设置账户注销的回调
     */
    public static void setRemoveAccountDelegate(CGSDKUnityCallBack cgsdkUnityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity setDelegate unityCallBack:%s", cgsdkUnityCallBack != null ? "non-null" : "null"));
        // Captures whichever activity is current at registration time; calling again overwrites
        // both this reference and the callback.
        CGRemoveAccountWrapper.activityWeakReference = new WeakReference<>(ContextConstantUtils.getCurrentActivity());
        CGRemoveAccountWrapper.callBack = cgsdkUnityCallBack;
        // Always registers the same static delegate, so re-registering only changes where results
        // are sent.
        CGAccountRemoval.setRemoveAccountDelegate(delegate);
    }

    /**
     * 请求账户注销状态
     */
    public static void requestAccountRemovalStatus() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start requestAccountRemovalStatus"));
        // Returns nothing; any outcome reaches Unity only through the registered delegate.
        CGAccountRemoval.requestAccountRemovalStatus();

    }

    /**
     * 撤销注销
     */
    public static void revokeAccountRemoval() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start revokeAccountRemoval"));
        CGAccountRemoval.revokeAccountRemoval();
    }

    /**
     * 请求可用的账户类型
     */
    public static void requestAvailableSocialList(String typeListStr) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start requestAvailableSocialList"));
        List<CGAccountType> cgAccountTypeList = new ArrayList<>();
        // typeListStr is a JSON array of integers, for example "[1,3]". Each integer becomes a
        // name through CGAccountWrapper.getAccountTypeFromInt and then a CGAccountType through
        // fromString, keeping input order.
        JsonArray jsonArray = (new Gson()).fromJson(typeListStr, JsonArray.class);
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonElement = jsonArray.get(i);
            // Only Java-null elements are skipped; every other element goes through getAsInt.
            if (jsonElement != null) {
                cgAccountTypeList.add(CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(jsonElement.getAsInt())));
            }
        }
        // Types are collected in full before this single call, so an empty array still makes a
        // request with an empty list.
        CGAccountRemoval.requestAvailableSocialList(cgAccountTypeList);
    }

    /**
     * 验证用户身份
     */
    public static void verifyUserIdentity(String data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start verifyUserIdentity"));
        // The raw string is passed unparsed to getCGRemovalAccountVerifyData, which builds the
        // verification data.
        CGAccountRemoval.verifyUserIdentity(CGRemovalAccountVerifyData.getCGRemovalAccountVerifyData(data));
    }

    /**
     * 获取账户注销详情
     */
    public static String GetAccountRemovalDetailInfo() {
        // Unlike the other entry points, this one returns its answer synchronously, and returns an
        // empty string when the SDK has no detail info.
        String result = "";
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start getAccountRemovalDetailInfo"));
        CGAccountRemovalDetailInfo detailInfo = CGAccountRemoval.getAccountRemovalDetailInfo();
        if (detailInfo != null) {
            result = detailInfo.toJsonString();
        }
        return result;
    }

    /**
     * 展示撤销注销入口
     */
    public static void ShowRevokeAccountView() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start ShowRevokeAccountView"));
        // Opening the revoke view happens entirely inside CGAccountRemoval; this wrapper passes no
        // arguments or state to it.
        CGAccountRemoval.showRevokeAccountView();
    }

    /**
     * 去进行账户注销
     */
    public static void removeAccount(String info) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start removeAccount"));
        // The string is rebuilt into the same CGBaseRemovalAccountInfo type that
        // onVerifyUserIdentityCallback serializes as removalAccountInfo.
        CGAccountRemoval.removeAccount(CGBaseRemovalAccountInfo.getCGBaseRemovalAccountInfo(info));
    }
}
