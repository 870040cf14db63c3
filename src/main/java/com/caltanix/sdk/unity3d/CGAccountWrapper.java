/*
 * Bridges the account SDK to a host game engine through static methods and JSON strings. Calls
 * from the host arrive on static entry points. Most of them move to the UI thread of the activity
 * captured in setDelegate and forward to the CGAccount singleton. A few check input or decode a
 * JSON argument first. Results come back through one shared delegate: each handler builds a
 * JsonObject naming the host function, adds a payload, and passes the text to UnitSendMessage.
 * setDelegate must run before the other action methods, because only it stores the callback,
 * captures the activity and registers the delegate with CGAccount.
 */
package com.caltanix.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.CGSwitchAccountStatus;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * All state is static, so a process has one callback and one activity at a time, and a second
 * setDelegate call replaces both.
 */
public class CGAccountWrapper {

    /**
     * Receives every outgoing message. It stays null until setDelegate runs, and every handler
     * checks it first, so results raised before then are not sent.
     */
    private static CGSDKUnityCallBack callBack;

    private static String LOG_TAG = "CGAccountWrapper";
    /**
     * The action methods run their work on this activity's UI thread. It is held weakly so the
     * wrapper does not keep the activity alive. It is assigned only in setDelegate, so the action
     * methods need that call to have happened first; before it the field is null and get() cannot
     * be reached.
     */
    private static WeakReference<Activity> activityWeakReference;


    /**
     * The single listener registered with CGAccount. Each handler follows the same pattern: if a
     * callback exists, build a JsonObject whose CALLBACK_FUNCTION_NAME entry names the host-side
     * function, add the payload, log, and hand the text to UnitSendMessage; otherwise only log.
     * bindEmail and registerWithEmail also call these handlers directly to report their own
     * validation failures.
     */
    private static CGAccount.Delegate delegate = new CGAccount.Delegate() {
        @Override
        public void onLoginSuccess(CGSessionBase cgSession) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginSuccess");
                // The session is added as JSON text, not as a nested object, so the host gets a
                // string field that it must parse a second time.
                jsonObject.addProperty(CGWrapperUtils.SESSION, cgSession.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onLoginSuccess success");
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onLoginSuccess success ,but callback is null");
            }

        }

        @Override
        public void onLoginError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginError");
                // Errors go out the same way as sessions, as JSON text inside a string field;
                // every error handler below follows this convention.
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("onLoginError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onLoginError success ,but callback is null");
            }

        }

        @Override
        public void onLogout() {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                // Logout sends only the function name and no payload.
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLogout");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("onLogout success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onLogout success ,but callback is null");
            }

        }


        @Override
        public void onBindAccountSuccess(CGSessionBase cgSession) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindAccountSuccess");
                jsonObject.addProperty(CGWrapperUtils.SESSION, cgSession.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "OnBindAccountSuccess success");
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindAccountSuccess success ,but callback is null");
            }

        }

        @Override
        public void onBindAccountError(CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindAccountError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnBindAccountError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindAccountError success ,but callback is null");
            }

        }

        @Override
        public void onBindSocialInfo(boolean isSuccess, JSONArray platofrmIds) {

            JsonObject jsonObject = new JsonObject();

            if (!isSuccess) {
                if (callBack != null) {
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetBindInfoError");
                    jsonObject.addProperty(CGWrapperUtils.ERROR, CGError.GetSocialBindINfoError.toJsonString());
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("OnGetBindInfoError success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnGetBindInfoError success ,but callback is null");
                }

            } else {
                if (callBack != null) {

                    // The org.json array is turned into text and parsed again as a Gson JsonArray.
                    // This lets it be nested as a real array, not as a string. A null list is sent
                    // as an empty array.
                    JsonArray pidsArray = JsonParser.parseString(null != platofrmIds ? platofrmIds.toString() : "[]").getAsJsonArray();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetBindInfoSuccess");
                    // The user id is read from ContextConstantUtils at send time, not taken from
                    // the callback arguments.
                    jsonObject.addProperty(CGWrapperUtils.FPID, ContextConstantUtils.getUserId());
                    jsonObject.add(CGWrapperUtils.SOCIAL_DETAIL, pidsArray);
                    // The email comes from local storage under the key account_email. A missing or
                    // empty value leaves the EMAIL field out entirely, so the host must treat that
                    // field as optional.
                    String email = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "account_email", null);
                    if (!TextUtils.isEmpty(email)) {
                        jsonObject.addProperty(CGWrapperUtils.EMAIL, email);
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("OnGetBindInfoSuccess success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnGetBindInfoSuccess success ,but callback is null");
                }

            }


        }

        @Override
        public void onBindOrLoginWithConfirm(String fpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                // The function name sent here, OnBindOrLoginWithAgainConfirm, differs from this
                // method's name, and the host must register under exactly that name.
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginWithAgainConfirm");
                jsonObject.addProperty(CGWrapperUtils.FPID, fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("onBindOrLoginWithConfirm success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onBindOrLoginWithConfirm success ,but callback is null");
            }
        }

        @Override
        public void onSendSmsCodeSuccess(String vcid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendSmsCodeSuccess");
                // The vcid travels under the generic MESSAGE key, not a field of its own.
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, vcid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnSendSmsCodeSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendSmsCodeSuccess success ,but callback is null");
            }

        }

        @Override
        public void onSendSmsCodeError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendSmsCodeError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnSendSmsCodeError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendSmsCodeError success ,but callback is null");
            }
        }

        @Override
        public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> clist) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCountryCallingCodeSuccess");
                // Gson serializes the list into a string placed under MESSAGE, so the host parses
                // it as a second JSON layer. For a null list Gson produces the text null.
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, new Gson().toJson(clist));
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnCountryCallingCodeSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCountryCallingCodeSuccess success ,but callback is null");
            }

        }

        @Override
        public void onCountryCallingCodeError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCountryCallingCodeError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnCountryCallingCodeError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCountryCallingCodeError success ,but callback is null");
            }

        }

        @Override
        public void onResetMobilePasswordSuccess(String fpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetMobilePasswordSuccess");
                jsonObject.addProperty(CGWrapperUtils.FPID, fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnResetMobilePasswordSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordSuccess success ,but callback is null");
            }
        }

        @Override
        public void onResetMobilePasswordError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetMobilePasswordError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnResetMobilePasswordError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordError success ,but callback is null");
            }
        }

        @Override
        public void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType cgAccountType, boolean hasBind, String currentFpid, String targetFpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSwitchPGSAccountStatus");
                // The status is sent as the numeric id from getId, not as its name.
                jsonObject.addProperty("CGSwitchAccountStatus", status.getId());
                // A null account type becomes an empty string, so the key is always present.
                jsonObject.addProperty("CGAccountType", cgAccountType != null ? cgAccountType.name() : "");
                // hasBind is sent under the key needlogout, so host code reads that key.
                jsonObject.addProperty("needlogout", hasBind);
                // Null or empty fpids are normalized to an empty string, so these two keys never
                // carry JSON null.
                jsonObject.addProperty("currentFpid", TextUtils.isEmpty(currentFpid) ? "" : currentFpid);
                jsonObject.addProperty("toFpid", TextUtils.isEmpty(targetFpid) ? "" : targetFpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("onSwitchPGSAccountStatus success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordError success ,but callback is null");
            }
        }

        @Override
        public void onCgIdAutoLogin(String cgId, String accessToken, String fpid) {//CG ID 快速登录回调
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCgIdAutoLogin");
                jsonObject.addProperty("cgid", cgId);
                jsonObject.addProperty("cgcode", accessToken);
                jsonObject.addProperty("fpid", fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onCgIdAutoLogin success");
                UnitSendMessage(jsonObject.toString());
            }

        }

        @Override
        public void onResetPasswordPending(String msg) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetPasswordSuccess");
                jsonObject.addProperty(CGWrapperUtils.FPID, msg);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnResetPasswordSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetPasswordSuccess success ,but callback is null");
            }

        }

        @Override
        public void onResetPasswordError(CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetPasswordError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnResetPasswordError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetPasswordError success ,but callback is null");
            }

        }

        @Override
        public void onCloseUserCenter() {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCloseUserCenter");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnCloseUserCenter success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCloseUserCenter success ,but callback is null");
            }

        }

        @Override
        public void onBindOrLoginSuccess(boolean isBind, CGSessionBase cgSession) {// 非绑定则回调为 登录成功
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginSuccess");
                jsonObject.addProperty(CGWrapperUtils.ISBIND, isBind);
                jsonObject.addProperty(CGWrapperUtils.SESSION, cgSession.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "OnBindOrLoginSuccess success");
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginSuccess success ,but callback is null");
            }
        }

        @Override
        public void onBindOrLoginError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnBindOrLoginError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginError success ,but callback is null");
            }
        }
    };

    /**
     * This calls CGAccount directly on the caller's thread, without going through runOnUiThread,
     * and always passes true.
     */
    public static void getBindSocialInfo() {
        CGAccount.getInstance().bindSocialInfo(true);
    }

    /**
     * Maps the host's integer account type to the name passed to CGAccountType.fromString by
     * indexing an array directly. Valid indices run from 0 to 20: for example 0 gives express and
     * 11 gives cache. A negative or larger value throws ArrayIndexOutOfBoundsException. Indices 6,
     * 7, 8 and 16 give an empty string. The array is rebuilt on every call, and its order must
     * match the numbering callers use.
     */
    public static String getAccountTypeFromInt(int accountType) {
        String[] accountArray = {"express", "email", "facebook", "vk", "wechat", "googleplus", "", "", "", "naver", "google", "cache"
                , "apple","twitter","platform","huawei","","googlepgs","qq","taptap","cn-media"};

        return accountArray[accountType];
    }

    /**
     * This must be called before any entry point that uses activityWeakReference. It captures
     * whatever ContextConstantUtils reports as the current activity at this moment, and later
     * calls run on that activity's UI thread until setDelegate is called again. A repeat call
     * replaces the callback and registers the same delegate object again.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s",
                        (unityCallBack != null) ? "non-null" : "null"));
        activityWeakReference = new WeakReference<>(ContextConstantUtils.getCurrentActivity());
        callBack = unityCallBack;
        // The delegate is registered only after the callback is stored, so results raised from
        // this point find the callback already set.
        CGAccount.getInstance().setDelegate(delegate);
    }

    public static boolean isUserLoggedIn() {
        // This answers synchronously on the caller's thread, with no move to the UI thread, so it
        // reflects CGAccount's state at the moment of the call.
        return CGAccount.getInstance().isUserLoggedIn();
    }

    public static void loginWithPGSPrior() {
        // runOnUiThread runs the Runnable at once if the caller is already on the UI thread;
        // otherwise it queues it, and this method returns first. Any outcome reaches the host
        // later, only as a message, never as a return value.
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                CGAccount.getInstance().loginWithPGSPrior();
            }
        });
    }


    public static void login() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                CGAccount.getInstance().login();
            }
        });
    }

    /**
     * The int is converted inside the Runnable, so an out-of-range type throws on the UI thread,
     * not in the caller.
     */
    public static void login(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                CGAccountType accountType = CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(type));
                CGAccount.getInstance().login(accountType);
            }
        });
    }

    /**
     * This forwards to tryBindElseLoginCgid, the bind-or-login path, not a plain login call.
     */
    public static void loginWithCgid(String cgid, String cgcode) {//平台token登录
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                CGAccount.getInstance().tryBindElseLoginCgid(cgid, cgcode);
            }
        });
    }

    /**
     * This method checks nothing itself. The credentials go to CGAccount in a map under the keys
     * email and password, the same keys that bindEmail uses.
     */
    public static void loginWithEmail(String email, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("email", email);
                map.put("password", password);
                CGAccount.getInstance().login(CGAccountType.Email, map);
            }
        });
    }

    /**
     * The checks run in order. An empty or malformed email fails first with EmailInvalid, then a
     * short password fails with PasswordLength, and only after both pass is CGAccount asked to
     * bind. Failures go straight to the delegate, so the host gets the same OnBindAccountError
     * message as for a failure reported by CGAccount. For example, an address with no at sign
     * reports EmailInvalid even when the password is also too short.
     */
    public static void bindEmail(String email, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    delegate.onBindAccountError(CGError.EmailInvalid);
                } else if (password.isEmpty() || password.length() < 6) {
                    delegate.onBindAccountError(CGError.PasswordLength);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("email", email);
                    map.put("password", password);
                    CGAccount.getInstance().bind(CGAccountType.Email, map);
                }
            }
        });
    }

    /**
     * The validation is the same as in bindEmail, but failures go through onLoginError, so the
     * host sees them as OnLoginError, not as a bind error.
     */
    public static void registerWithEmail(String email, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    delegate.onLoginError(CGError.EmailInvalid);
                } else if (password.isEmpty() || password.length() < 6) {
                    delegate.onLoginError(CGError.PasswordLength);
                } else {
                    // Only the two strings are passed here, unlike loginWithEmail, which wraps
                    // them in a map.
                    CGAccount.getInstance().register(email, password);
                }
            }
        });
    }

    public static void createNewExpressAccount() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {

                CGAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    public static void resetPassword(String email) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {

                // The email is forwarded without the format check that bindEmail and
                // registerWithEmail apply.
                CGAccount.getInstance().resetPassword(email);
            }
        });
    }

    public static void logout() {

        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {

                CGAccount.getInstance().logout();
            }
        });
    }

    public static void bind() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {

                CGAccount.getInstance().bind();
            }
        });
    }

    public static void bind(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                // Converts the type with the same index table as login(int), so the same 0 to 20
                // range applies.
                CGAccountType accountType = CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(type));
                CGAccount.getInstance().bind(accountType);
            }
        });
    }

    public static void bindOrLogin(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                // Same conversion as login(int), but the account type goes to tryBindElseLogin,
                // not to login or bind.
                CGAccountType accountType = CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(type));
                CGAccount.getInstance().tryBindElseLogin(accountType);
            }
        });
    }

    public static void showUserCenter() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                CGAccount.getInstance().showUserCenter();
            }
        });
    }

    public static void BindOrLoginWithAgainConfirmLogin(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                // Same index conversion as login(int), forwarded to bindOrLoginWithConfirm.
                CGAccountType accountType = CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(type));
                CGAccount.getInstance().bindOrLoginWithConfirm(accountType);
            }
        });
    }

    public static void AgainConfirmLogin(boolean isNotice) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                // isNotice is passed to confirmLogin unchanged; the wrapper adds no logic of its
                // own.
                CGAccount.getInstance().confirmLogin(isNotice);
            }
        });
    }

    public static void sendSmsCode(String phoneNumber, String accountNumberOfCountryCode, String scene) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                // Only the phone number is logged; the country code and scene are forwarded
                // unchanged.
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "sendSmsCode:" + phoneNumber);
                CGAccount.getInstance().sendSmsCode(phoneNumber, accountNumberOfCountryCode, scene);
            }
        });
    }

    public static void loginWithMobile(String phoneNumber, String accountNumberOfCountryCode, String msgCode) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "loginWithMobile:" + phoneNumber);
                // The message code goes to loginMobile as given, and the wrapper does no format
                // check.
                CGAccount.getInstance().loginMobile(phoneNumber, accountNumberOfCountryCode, msgCode);
            }
        });
    }


    public static void registerMobile(final String mobileLoginBeanJson) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "registerMobile");
                // The argument must be JSON matching MobileLoginBean's fields. Gson leaves fields
                // missing from the text at their defaults, returns null for null input, and throws
                // JsonSyntaxException for malformed text. Any of these happens inside the
                // Runnable, not in the caller.
                MobileLoginBean bean = new Gson().fromJson(mobileLoginBeanJson, MobileLoginBean.class);
                CGAccount.getInstance().registerMobile(bean);
            }
        });
    }


    public static void resetMobilePassword(final String mobileLoginBeanJson) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "resetMobilePassword");
                // Decodes the JSON the same way as registerMobile, so the same Gson rules apply.
                MobileLoginBean bean = new Gson().fromJson(mobileLoginBeanJson, MobileLoginBean.class);
                CGAccount.getInstance().resetMobilePassword(bean);
            }
        });
    }

    public static void bindMobile(final String mobileLoginBeanJson) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "bindMobile");
                // Decodes the JSON the same way as registerMobile before passing the bean to
                // bindMobile.
                MobileLoginBean bean = new Gson().fromJson(mobileLoginBeanJson, MobileLoginBean.class);
                CGAccount.getInstance().bindMobile(bean);
            }
        });
    }


    public static void countryCallingCode() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "countryCallingCode");
                // No argument is needed; the result reaches the host through
                // onCountryCallingCodeSuccess or onCountryCallingCodeError.
                CGAccount.getInstance().countryCallingCode();
            }
        });
    }

    /**
     * Every host message passes through here. It runs on whichever thread raised the delegate
     * event, because it does no thread switch, and it logs that thread's name; the callback must
     * therefore accept calls from any thread. With no callback set, the message is discarded.
     */
    public static void UnitSendMessage(final String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity UnitSendMessage ,currentThread:%s", Thread.currentThread().getName()));
        if (callBack != null) {
            callBack.onCommonResult(message);
        }
    }

    public static boolean canGoogleSilentLogin() {
        boolean result = false;
        // The googlepgs helper is reached only by class name through reflection, so this class
        // needs no direct reference to it. A null from getInstance leaves the result false.
        Object pgsHelper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.social.googlepgs.CGGooglepgsHelper", "getInstance", null);
        if (pgsHelper != null) {
            // Any exception here is printed and the result stays false. That includes a null
            // return, which fails the unboxing cast to boolean.
            try {
                result = (boolean) ReflectionUtils.invokeInstanceMethod(pgsHelper, "canGoogleSilentLogin", new Class[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
