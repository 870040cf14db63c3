/*
 * Turns the SDK's account operations into backend requests or session authentications, and reports
 * every outcome through callbacks on the global presenter held in cgAccount instead of through
 * return values. These operations are login, bind, bind-or-login, password reset and change, SMS
 * codes and captcha tokens. Social flows share one path: CGDataControl.loginSocial gets a platform
 * profile, getSocialMap turns it into backend parameters, and cgSessionContainer.authenticate
 * performs the login or bind. Session state is read each time from the CGLoginSession singleton.
 * After a successful login or bind, checkSocialInfo refreshes the social profile, and
 * bindSocialInfo fetches account info, rebuilds the shared bind list in CGDataControl and may
 * refresh the Google PGS id. Several error paths report a login success with the existing session
 * instead of an error when that session's account type belongs to the Platform group.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter behind the account facade; it keeps little state of its own and relies on the session
 * singleton, CGDataControl and RequestHelper for the actual work.
 */
public class CGAccountPresenter implements GlobalIPresenter {
    private static final String LOG_TAG = "CGAccountPresenter";
    /**
     * Set on the bind-or-login error paths to the social profile whose bind attempt just failed,
     * just before falling back to a login or a confirmation request, so it holds the latest such
     * profile.
     */
    private JSONObject mSocialUserProfile;

    /**
     * Receiver of every result in this class; each flow ends in one of its onXxx callbacks, or for
     * some guard paths in none at all.
     */
    private CGAccountGlobalPresenter cgAccount;
    /**
     * Created once per presenter as a CGSessionPresenter and shared by every flow here for
     * authenticate, open, deActive and the social profile updates.
     */
    public CGSessionContainer cgSessionContainer;


    public CGAccountPresenter(CGAccountGlobalPresenter cgAccount) {
        this.cgAccount = cgAccount;
        cgSessionContainer = new CGSessionPresenter();
    }

    /**
     * Login state is read from the singleton session's active flag on each call, so changes made
     * elsewhere to the session show up at once; most bind flows use this as their entry guard.
     */
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    /**
     * Returns the process-wide singleton rather than a copy, so setters called on the result, as
     * in socialReLogin, change the shared session.
     */
    public CGLoginSession getSession() {
        return CGLoginSession.getInstance();
    }

    /**
     * Delegates directly to the session container; no request is sent from here.
     */
    @Override
    public void deActive() {
        cgSessionContainer.deActive();
    }

    /**
     * Forwards the profile unchanged to the session container, the same call checkSocialInfo makes
     * after tagging the profile with social_type.
     */
    @Override
    public void socialUserInfoUpdate(JSONObject accountInfo) {
        cgSessionContainer.socialUserInfoUpdate(accountInfo);
    }

    /**
     * Sends only the method and the email, without game id, key or session fpid, so it can run
     * before login; a success must carry an fpid for the pending callback.
     */
    @Override
    public void resetPassword(final String email) {
        Map<String, String> parameters = new HashMap();
        parameters.put("method", "reset_password");
        parameters.put("email", email);

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // getString throws when fpid is missing or null, and the catch turns this into
                    // FailedToParseAccountResponse, so a malformed success still ends in exactly
                    // one error callback.
                    String fpid = response.getString("fpid");
                    cgAccount.onResetPasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cgAccount.onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                cgAccount.onResetPasswordError(error);
            }
        });
    }

    /**
     * The request is keyed by game id, game key and the current session fpid; the outcome is only
     * logged in both branches and no cgAccount callback is made.
     */
    @Override
    public void changePassword(final String oldPass, final String newPass) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("game_id", ContextConstantUtils.getGameId());
        parameters.put("game_key", ContextConstantUtils.getGameKey());
        parameters.put("method", "change_password");
        parameters.put("fpid", CGLoginSession.getInstance().getFpid());

        parameters.put("old_password", oldPass);
        parameters.put("new_password", newPass);
        // copy of the request parameters without the passwords, for logging
        final Map<String, String> logParams = new HashMap<>(parameters);
        // The copy is taken after both passwords were put and before the request, so removing the
        // two keys here leaves the outgoing parameters untouched and only the log sees the reduced
        // map.
        logParams.remove("old_password");
        logParams.remove("new_password");
        // Both listener branches only emit a rum log; a caller that needs the result has no
        // callback from this method.
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Despite the newPassword label, the logged value is logParams, which holds game
                // id, key, method and fpid but neither password key.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("changePassword")
                        .eTag("change_password")
                        .eventParams("newPassword:" + logParams)
                        .currentState("success")
                        .logs(String.format(Locale.getDefault(), "changePassword success = %s", response.toString()))
                        .build());
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("changePassword")
                        .eTag("change_password")
                        .eventParams(String.format(Locale.getDefault(), "newPassword: %s", logParams))
                        .logs(String.format(Locale.getDefault(), "changePassword error : %s", error.toString()))
                        .build());
            }
        });
    }

    /**
     * The device id comes from the current activity's Android id. The request is sent and logged
     * even when listener is null; the listener only decides whether anyone hears the outcome.
     */
    @Override
    public void sendSmsCodeOnListener(final String mobile, String csc, String type, final CGAccount.SendSmsCodeListener listener) {
        Map<String, String> parameters = new HashMap();
        parameters.put("method", "sendSmsCode");
        parameters.put("mobile", mobile);
        parameters.put("csc", csc);
        parameters.put("type", type);
        parameters.put("device_id", DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity()));
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendSmsCode")
                        .eTag("sendSmsCode")
                        .eventParams("phoneNumber:" + mobile)
                        .currentState("success")
                        .logs("sendSmsCode success = " + response.toString())
                        .build());
                // Only the response's result string reaches the listener; a missing or null result
                // becomes FailedToParseAccountResponse through the catch below.
                if (listener != null) {
                    try {
                        String result = response.getString("result");
                        listener.onSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("sendSmsCode")
                        .eTag("sendSmsCode")
                        .eventParams("phoneNumber:" + mobile)
                        .logs("sendSmsCode error = " + error.toString())
                        .build());
                // A network or server error is passed through unchanged, unlike the parse failure
                // above, which is replaced by a fixed error.
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Fetches get_account_info for the logged-in account and hands the response to
     * bindSocialSuccess. It silently returns when not logged in or when the session has no account
     * type, and in that case onBindSocialInfo is not called at all.
     */
    @Override
    public void bindSocialInfo(final boolean isCallback) {
        if (CGAccount.getInstance().isUserLoggedIn()) {
            CGLoginSession session = getSession();
            final CGAccountType loginType = session.getAccountType();
            if (loginType == null) {
                return;
            }
            String fpid = session.getFpid();

            final HashMap<String, String> params = new HashMap<>();
            params.put("game_id", ContextConstantUtils.getGameId());
            params.put("fpid", fpid);
            params.put("method", "get_account_info");
            // Only social-group sessions add social_type and platform_name. The platform "fb" is
            // sent as "fb-business", while other platforms, for example "google", go through
            // unchanged.
            if (CGAccountType.Group.Social.equals(getAccountTypeGroup(session))) {
                String type = loginType.getSocialPlatform();
                params.put("social_type", type.equals("fb") ? "fb-business" : type);
                String name = getSession().getSnsName();
                // An empty or null SNS name is left out rather than sent as an empty
                // platform_name.
                if (!TextUtils.isEmpty(name)) {
                    params.put("platform_name", name);
                }
            }

            // Uses the overload with an extra boolean; the same params map is also captured by the
            // listeners for logging.
            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The bind list and onBindSocialInfo are handled first, so the removal status
                    // below is set after the delegate has received the bind info.
                    bindSocialSuccess(response, params, isCallback);
                    // Only calls with isCallback false, the ones made after a login or bind, also
                    // push the response into the account removal manager, and only when a removal
                    // delegate is registered.
                    if (isCallback == false) {
                        //login success, get account status
                        if (CGRemoveAccountManager.getInstance().getDelegate() != null) {
                            CGRemoveAccountManager.getInstance().setAccountRemovalStatus(response);
                            LogUtil.terminal(
                                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .eventParams(params.toString())
                                            .logs("[RemoveAccount-QA] login success getAccountDeleteStatus:" + response)
                                            .build());
                        }
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("bindSocialInfo")
                            .eTag("account-bind-callback")
                            .eventParams(params.toString())
                            .logs("get_account_info, bindSocialInfo onerror:" + error.toJsonString())
                            .build());
                    // On failure the shared bind list is left as it was from the last successful
                    // fetch; only the delegate learns of the failure, with a null detail array.
                    cgAccount.onBindSocialInfo(isCallback, false, null);
                }
            });
        }
    }

    /**
     * Builds the list of bound channel names from an account-info response in one of two shapes.
     * The first is a social_detail array of single-key objects; the second is a platform_ids array
     * of "type:id" strings, converted into the same social_detail shape. Email and mobile are then
     * added, and the shared bind list is replaced. Any JSONException turns the whole result into a
     * failure callback, with the bind list unchanged.
     */
    private void bindSocialSuccess(JSONObject response, Map<String, String> params, final boolean isCallback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("bindSocialInfo")
                .eTag("account-bind-callback")
                .eventParams(params.toString())
                .logs("get_account_info, bindSocialInfo:" + response.toString())
                .build());
        List<String> bindList = new ArrayList<>();
        // Starts empty so that the platform_ids branch can fill it; either way the delegate
        // receives social_detail-shaped data.
        JSONArray socialDetail = new JSONArray();
        try {
            if (response.has("social_detail")) {
                socialDetail = response.getJSONArray("social_detail");
                int length = socialDetail.length();
                boolean needUpdatePgsId = false;
                // needUpdatePgsId follows the last google or google-pgs entry seen. For entries
                // [google, google-pgs] it ends false and no refresh runs; for [google-pgs, google]
                // it ends true and updatePgsid runs with the google social_id.
                String googleId = "";
                for (int i = 0; i < length; i++) {
                    JSONObject obj = socialDetail.getJSONObject(i);
                    // Each entry's first key is taken as its platform type; an entry object with
                    // no keys makes next() throw NoSuchElementException, which this try does not
                    // catch.
                    String type = obj.keys().next();
                    if (type.equals("google")) {
                        googleId = obj.getJSONObject("google").getString("social_id");
                        needUpdatePgsId = true;
                    }

                    if (type.equals("google-pgs")) {
                        String pgsid = obj.getJSONObject("google-pgs").getString("social_id");
                        if (!TextUtils.isEmpty(pgsid)) {
                            // The PGS id is stored per account under a key built from the current
                            // session fpid; for fpid "123" the key is "123_pgs_id". An empty id is
                            // not stored.
                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), pgsid);
                        }
                        needUpdatePgsId = false;
                    }
                    // Every entry's type is added, including google and google-pgs, whatever the
                    // PGS handling above decided.
                    bindList.add(type);
                }

                // The refresh needs both a google entry not followed by google-pgs and a non-empty
                // google id; otherwise only a debug line is logged.
                if (needUpdatePgsId && !TextUtils.isEmpty(googleId)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("get_account_info, updatePgsid: true")
                            .build());
                    updatePgsid(googleId);
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("get_account_info, updatePgsid: false")
                            .build());
                }
            } else {
                // Reached only without social_detail; if platform_ids is also missing,
                // getJSONArray throws and the catch reports a failed bind-info fetch.
                JSONArray platformIds = response.getJSONArray("platform_ids");
                for (int i = 0, n = platformIds.length(); i < n; ++i) {
                    String platformId = platformIds.optString(i);
                    if (!TextUtils.isEmpty(platformId)) {
                        // Only the first two parts are used. An entry without ':' gives a
                        // one-element array, and parts[1] throws ArrayIndexOutOfBoundsException, which
                        // is not a JSONException and is not caught here.
                        String[] parts = platformId.split(":");
                        // For "fb:12345" the list gets "fb" and socialDetail gets
                        // {"fb":{"social_id":"12345","nick_name":""}}; nick names are not
                        // available in this shape, so they are always empty.
                        bindList.add(parts[0]);
                        JSONObject platformOne = new JSONObject();
                        platformOne.put("social_id", parts[1]);
                        platformOne.put("nick_name", "");

                        JSONObject platformOneJson = new JSONObject();
                        platformOneJson.put(parts[0], platformOne);
                        socialDetail.put(platformOneJson);
                    }
                }
            }

            // Email counts as bound only when it is non-empty and passes LibStringUtil.isEmail, so
            // a malformed address on the account is not listed.
            if (response.has("email")) {
                String email = response.getString("email");
                if (!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)) {
                    bindList.add("email");
                }
            }

            if (response.has("mobile")) {
                // Mobile only needs to be non-empty; no format check is applied, unlike email.
                if (!TextUtils.isEmpty(response.getString("mobile"))) {
                    bindList.add("mobile");
                }
            }

            // When the account has no cgid binding, any locally kept CGid data is cleared so it is
            // not shown for an account that lacks it.
            if (!bindList.contains("cgid")) {
                CGIdHelper.getInstance().clearLocalCGidInfo();
            }
            // Clearing first means an empty bindList leaves the shared list empty instead of
            // keeping entries from an earlier fetch.
            CGDataControl.getSocialBindList().clear();
            if (bindList.size() > 0) {
                CGDataControl.setSocialBindList(bindList);
            }
            // Success passes either the server's social_detail or the array built from
            // platform_ids.
            cgAccount.onBindSocialInfo(isCallback, true, socialDetail);
        } catch (JSONException e) {
            e.printStackTrace();

            cgAccount.onBindSocialInfo(isCallback, false, null);
        }
    }

    /**
     * Asks the Google platform layer for the current profile and stores the PGS player in the
     * session only when its uid equals the google social_id from the server and a player_id is
     * present; mismatches are dropped without a callback.
     */
    private void updatePgsid(final String googleid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                .logLevel(CGLog.LogLevel.d)
                .logs("updatePgsid googleid" + googleid)
                .build());
        CGDataControl.socialUserUpdate(CGAccountType.Google.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (googleid.equals(result.getString("uid"))) {
                        if (result.has("player_id")) {
                            // Missing name or email become empty strings, so updateGooglePGS
                            // always receives non-null values.
                            String pgsName = result.has("name") ? result.getString("name") : "";
                            String pgsEmail = result.has("email") ? result.getString("email") : "";
                            cgSessionContainer.updateGooglePGS(result.getString("player_id"), pgsName, pgsEmail);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures and platform errors are only logged; updatePgsid reports
                    // nothing to cgAccount.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.e)
                            .logs("updatePgsid exception:" + e.getLocalizedMessage())
                            .build());
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.e)
                        .logs("updatePgsid onError:" + error.toJsonString())
                        .build());
            }
        });
    }

    /**
     * Checks run in a fixed order: module initialisation, an existing active session, a null type,
     * then network. A social type goes through a platform profile; any other type goes straight to
     * session authentication.
     */
    @Override
    public void login(final CGAccountType accountType, Map<String, String> parameters) {
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("login")
                    .eTag("social-login")
                    .eventParams(accountType.getSocialType())
                    .logs("[caltanix] sdk not install completely")
                    .build());
            // This guard reports through onDelegateLoginError, while the later guards use
            // onLoginError.
            cgAccount.onDelegateLoginError(CGError.SdkNotInstall);
            return;
        }

        // An already active session is reopened and the requested type and parameters are ignored,
        // so login never switches accounts on its own.
        if (isUserLoggedIn()) {
            //Resume the login session
            cgSessionContainer.open();
            return;
        }

        if (accountType == null) {
            cgAccount.onLoginError(CGError.UnknownAccountType);
            return;
        }

        if (!SystemUtil.isNetworkConnected()) {
            cgAccount.onLoginError(CGError.FailedToConnectToAccountServer);
            return;
        }

        // Cgid is the only social type that takes its profile from the given parameters instead of
        // a platform login; those parameters must contain uid and access_token for getSocialMap.
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            if (accountType.equals(CGAccountType.Cgid)) {
                try {
                    JSONObject userProfile = new JSONObject();
                    // A null parameters map throws here; like a missing uid or token, it is caught
                    // below and reported as ErrorUnspecific.
                    for (String key : parameters.keySet()) {
                        userProfile.put(key, parameters.get(key));
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("login")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("success")
                            .logs("Social Login Success")
                            .build());
                    // getSocialMap adds the session fpid when one exists, otherwise social_type;
                    // after the active-session check above, the fpid is usually empty here.
                    Map socialMap = getSocialMap(accountType, userProfile);
                    cgSessionContainer.authenticate(accountType, socialMap);
                    userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("login")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.ErrorUnspecific.getErrCode())
                            .logs("Social Login error ： " + e.getMessage())
                            .build());
                    cgAccount.onLoginError(CGError.ErrorUnspecific);
                }
            } else {
                loginSocial(accountType);
            }

        } else {
            //Standard account
            if(null == parameters){
                // A null map is replaced so that standard types can log in with only the method
                // and require_bound_info set.
                parameters = new HashMap<>();
            }
            // The caller's map is changed in place; a method key it already holds is overwritten
            // by the type's API name.
            parameters.put("method", accountType.getApi());
            parameters.put("require_bound_info", "true");
            cgSessionContainer.authenticate(accountType, parameters);
        }
    }

    /**
     * Platform login followed by a backend login for one social type; a platform error is
     * forwarded unchanged, and any failure building the request becomes ErrorUnspecific.
     */
    private void loginSocial(final CGAccountType accountType) {

        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject userProfile) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("Social Login Success")
                        .build());
                try {
                    // Throws JSONException when the platform profile lacks uid or access_token,
                    // which lands in the catch below.
                    Map socialMap = getSocialMap(accountType, userProfile);
                    cgSessionContainer.authenticate(accountType, socialMap);
                    userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("login")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.ErrorUnspecific.getErrCode())
                            .logs("Social Login error ： " + e.getMessage())
                            .build());
                    cgAccount.onLoginError(CGError.ErrorUnspecific);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(error.getErrCode())
                        .logs(LogUtil.getJsonFormate(error.toJsonString(), "Social Login error ： "))
                        .build());
                cgAccount.onLoginError(error);
            }
        });
    }

    /**
     * Same platform-login-then-authenticate path as loginSocial, used for binding. callbackLogin
     * picks the failure channel: true sends onLoginError with FailedToParseAccountResponse, false
     * sends onBindAccountError with FailedToBindWithSocialID. The platform's own error code is
     * logged but not forwarded.
     */
    private void bindSocial(final CGAccountType accountType, final boolean callbackLogin) {
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject userProfile) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("bind")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("Social Login Success")
                        .build());
                try {
                    Map socialMap = getSocialMap(accountType, userProfile);
                    // Callers ensure a logged-in session, so getSocialMap normally includes the
                    // session fpid alongside the new platform id.
                    cgSessionContainer.authenticate(accountType, socialMap);
                    userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("bind")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                            .logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of json exception "))
                            .build());
                    if (callbackLogin) {
                        cgAccount.onLoginError(CGError.FailedToParseAccountResponse);
                    } else {
                        cgAccount.onBindAccountError(CGError.FailedToBindWithSocialID);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("bind")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(error.getErrCode())
                        .logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of error "))
                        .build());
                // On platform errors, too, the original error is replaced by the fixed error of
                // the chosen channel.
                if (callbackLogin) {
                    cgAccount.onLoginError(CGError.FailedToParseAccountResponse);
                } else {
                    cgAccount.onBindAccountError(CGError.FailedToBindWithSocialID);
                }
            }
        });
    }


    /**
     * Converts a platform profile into backend parameters; uid and access_token are required and
     * make it throw JSONException when missing. For platform "fb", uid "42" and token "t" it
     * yields platform_id "fb:42", access_token "t" and os "android", plus the type's API method
     * name.
     */
    private Map<String, String> getSocialMap(CGAccountType accountType, JSONObject userProfile) throws JSONException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", accountType.getApi());
        parameters.put("platform_id", String.format(Locale.getDefault(), "%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
        parameters.put("os", "android");
        parameters.put("access_token", userProfile.getString("access_token"));
        // player_id and auth_code are optional and copied only when the profile has them, which
        // happens for providers that supply them.
        if (userProfile.has("player_id")) {
            parameters.put("player_id", userProfile.getString("player_id"));
        }
        if (userProfile.has("auth_code")) {
            parameters.put("auth_code", userProfile.getString("auth_code"));
        }

        // Exactly one of fpid or social_type is added: fpid when the session has a non-empty one,
        // which ties the request to that account, otherwise the social platform name.
        if (getSession() != null) {
            String fpid = getSession().getFpid();
            if (!TextUtils.isEmpty(fpid)) {
                parameters.put("fpid", fpid);
            } else {
                parameters.put("social_type", accountType.getSocialPlatform());
            }
        }
        if (userProfile.has("access_token_secret")) {
            parameters.put("access_token_secret", userProfile.getString("access_token_secret"));
        }

        // The platform's email and name are renamed to platform_email and platform_name so they do
        // not clash with the backend's own account fields.
        if (userProfile.has("email")) {
            parameters.put("platform_email", userProfile.getString("email"));
        }


        if (userProfile.has("name")) {
            parameters.put("platform_name", userProfile.getString("name"));
        }
        // Set on every map returned here, so callers that put it again do not change the outcome.
        parameters.put("require_bound_info", "true");
        return parameters;
    }

    /**
     * Exchanges a mobile number, country code and SMS code for a token through captchaValidation.
     * mobileLoginBean must be non-null, while tokenCallBack may be null, in which case the result
     * is only logged.
     */
    @Override
    public void getTokenMobile(final MobileLoginBean mobileLoginBean, String type, final TokenCallBack tokenCallBack) {
        Map<String, String> parameters = new HashMap();
        parameters.put("method", "captchaValidation");
        parameters.put("mobile", mobileLoginBean.mobile);
        parameters.put("csc", mobileLoginBean.csc);
        parameters.put("code", mobileLoginBean.code);
        parameters.put("type", type);
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("captchaValidation")
                        .eTag("captchaValidation")
                        .eventParams("phoneNumber:" + mobileLoginBean.mobile)
                        .currentState("success")
                        .logs("captchaValidation success = " + response.toString())
                        .build());
                if (tokenCallBack != null) {
                    try {
                        // A success without a token string is reported as
                        // FailedToParseAccountResponse, not as success with null.
                        String token = response.getString("token");
                        tokenCallBack.onTokenCallBackSuccess(token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tokenCallBack.onTokenCallBackError(CGError.FailedToParseAccountResponse);
                    }

                }

            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("captchaValidation")
                        .eTag("captchaValidation")
                        .eventParams("phoneNumber:" + mobileLoginBean.mobile)
                        .logs("sendSmsCode error = " + error.toString())
                        .build());
                if (tokenCallBack != null) {
                    tokenCallBack.onTokenCallBackError(error);
                }
            }
        });
    }

    /**
     * Binds a new credential to the logged-in account. Not being logged in only logs and makes no
     * callback. A null type gives UnknownAccountType, and Express gives ErrorUnspecific. Social
     * types use bindSocial with bind-error reporting, and other types authenticate directly.
     */
    @Override
    public void bind(final CGAccountType accountType, Map<String, String> params) {
        if (!isUserLoggedIn()) {
            // Here we will do nothing.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.")
                    .build());
            return;
        }

        if (accountType == null) {
            cgAccount.onBindAccountError(CGError.UnknownAccountType);
            return;
        }

        if (accountType.equals(CGAccountType.Express)) {
            // Can't bind express account type.
            cgAccount.onBindAccountError(CGError.ErrorUnspecific);
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            bindSocial(accountType, false);
        } else {
            if (params == null) {
                // Standard binding, prepare params.
                params = new HashMap<>();
            }
            // Overwrites any method or fpid the caller put, so a standard bind always goes out as
            // signup for the current session's fpid.
            params.put("method", "signup");
            params.put("fpid", getSession().getFpid());

            cgSessionContainer.authenticate(accountType, params);
        }
    }

    /**
     * Binds Google Play Games to the logged-in account; unlike bind, the not-logged-in case is
     * reported, and bind failures arrive as login errors because callbackLogin is true.
     */
    @Override
    public void bindPGS() {
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.")
                    .build());
            cgAccount.onLoginError(CGError.UserNotLoggedIn);
            return;
        }

        bindSocial(CGAccountType.Googlepgs, true);
    }

    /**
     * Only social types do anything here. The current platform session is logged out first, then a
     * platform login starts tryBindElseLoginSocial. Not being logged in or asking for Express only
     * logs, and non-social types return without any callback.
     */
    @Override
    public void tryBindElseLogin(final CGAccountType accountType) {
        if (!isUserLoggedIn() || accountType.equals(CGAccountType.Express)) {
            // Here we will do nothing.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .eventParams(accountType.getSocialType())
                    .logs("User is not logged in or wrong account type")
                    .build());
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            // callApi dispatches by method name with a Bundle argument carrying the social type,
            // so the logout is asked for the same platform that is logged in next.
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
            tryBindElseLoginSocial(accountType);
        }
    }

    /**
     * 进入游戏进行当次的账号绑定
     *
     * @param accountType
     * @param uid
     * @param accessToken
     */
    @Override
    public void tryBindElseLoginCgid(final CGAccountType accountType, String uid, String accessToken) {
        // Same bind-then-login fallback as the social variant, but the profile is built from the
        // given uid and token rather than from a platform login. Success or failure is also sent
        // to the CGid layer through cgidSwitchType or cgidSwitchTypeWithError.
        try {
            final JSONObject userProfile = new JSONObject();
            userProfile.put("uid", uid);
            userProfile.put("access_token", accessToken);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs("Social Login Success")
                    .build());
            final Map socialMap = getSocialMap(accountType, userProfile);
            socialMap.put("require_bound_info", "true");
            userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
            cgSessionContainer.authenticate(accountType, socialMap, new CGAccount.tryBind() {
                @Override
                public void tryBindSuccess(CGLoginSession session) {
                    // FunctionSendToPc gets a "name:json" text with status 1 on success paths and
                    // 0 on error paths across this class.
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                    cgAccount.onBindOrLoginSuccessByDelegate(true, session);
                    // checkSocialInfo runs after the delegate is told, so the bind list it
                    // refreshes arrives after the success callback.
                    checkSocialInfo(session);
                    cgidSwitchType(accountType);
                }

                @Override
                public void tryBindError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("tryBindError")
                            .build());
                    // Dropping fpid turns the retry into a plain login with the same social
                    // credentials instead of another bind to the current account.
                    socialMap.remove("fpid");
                    mSocialUserProfile = userProfile;
                    tryLogin(accountType, socialMap);
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("JSONException:" + e.getMessage())
                    .build());
            // If the current session is in the Platform group, a failure here is reported as a
            // login success with the existing session, and no CGid switch message is sent.
            if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("tryBindElseLogin")
                        .eTag("account-bindOrLogin-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                        .build());
                VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                cgAccount.onLoginSuccessByDelegate(getSession());
                return;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .eventParams(accountType.getSocialType())
                    .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                    .logs("Social Login faile because of json exception info")
                    .build());
            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
            // Only reached when the Platform-group fallback did not apply, so the CGid layer hears
            // of failure only alongside onBindOrLoginErrorsByDelegate.
            cgidSwitchTypeWithError(accountType, CGError.FailedToBindWithSocialID);
        }
    }

    /**
     * 通知 CGid 适配层，账号类型切换成功
     *
     * @param cgAccountType
     */
    private void cgidSwitchType(CGAccountType cgAccountType) {
        // Any type other than Cgid sends nothing, so social callers can call this on every
        // success.
        if (CGAccountType.Cgid.equals(cgAccountType)) {
            CGIdHelper.getInstance().sendMessageSwitchResult("1", null);
        }
    }

    /**
     * 通知 CGid 适配层，账号类型切换失败
     *
     * @param cgAccountType
     * @param cgError
     */
    private void cgidSwitchTypeWithError(CGAccountType cgAccountType, CGError cgError) {
        // Like cgidSwitchType, this is a no-op for every type except Cgid.
        if (CGAccountType.Cgid.equals(cgAccountType)) {
            CGIdHelper.getInstance().sendMessageSwitchResult("0", cgError);
        }
    }

    /**
     * Platform login, then a bind attempt with the session fpid, and on bind failure a login
     * without it through tryLogin. Platform errors and build failures fall back to a login success
     * when the session is in the Platform group.
     */
    private void tryBindElseLoginSocial(final CGAccountType accountType) {
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(final JSONObject userProfile) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("tryBindElseLogin")
                        .eTag("account-bindOrLogin-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("Social Login Success")
                        .build());
                try {
                    final Map socialMap = getSocialMap(accountType, userProfile);
                    socialMap.put("require_bound_info", "true");
                    userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                    // The false flag differs from requestBackendTryLogin, which passes true; the
                    // tryBind listener receives the outcome either way.
                    cgSessionContainer.authenticate(accountType, socialMap, new CGAccount.tryBind() {
                        @Override
                        public void tryBindSuccess(CGLoginSession session) {
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                            cgAccount.onBindOrLoginSuccessByDelegate(true, session);
                            checkSocialInfo(session);
                        }

                        @Override
                        public void tryBindError(CGError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("tryBindError")
                                    .build());
                            // Same fallback as the CGid variant: the fpid is removed, the profile
                            // is kept in mSocialUserProfile and a login is attempted with the same
                            // credentials.
                            socialMap.remove("fpid");
                            mSocialUserProfile = userProfile;
                            tryLogin(accountType, socialMap);
                        }
                    }, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("JSONException:" + e.getMessage())
                            .build());
                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("tryBindElseLogin")
                                .eTag("account-bindOrLogin-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                        return;
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("tryBindElseLogin")
                            .eTag("account-bindOrLogin-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                            .logs("Social Login faile because of json exception info")
                            .build());
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onError:" + error.toJsonString())
                        .build());
                // A platform login failure while a Platform-group session exists is reported as a
                // login success with that session, so the caller keeps its current account.
                if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs(getSession().getAccountType() + " in")
                            .build());
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    cgAccount.onLoginSuccessByDelegate(getSession());
                    return;
                }
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                cgAccount.onBindOrLoginErrorsByDelegate(error);
            }
        });
    }

    /**
     * Googlepgs runs a fresh platform login and ignores the given parameters; every other type
     * sends the given parameters as they are. Both branches end in requestBackendTryLogin.
     */
    @Override
    public void tryLogin(final CGAccountType accountType, final Map<String, String> parameters) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                .logLevel(CGLog.LogLevel.d)
                .logs("tryLogin")
                .build());
        if (accountType.equals(CGAccountType.Googlepgs)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    try {
                        Map socialMap = getSocialMap(accountType, userProfile);
                        // fpid is removed so the PGS request is a login, not a bind to the current
                        // account; require_bound_info is already true from getSocialMap.
                        socialMap.remove("fpid");
                        socialMap.put("require_bound_info", "true");
                        requestBackendTryLogin(accountType, socialMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("JSONException:" + e.getMessage())
                                .build());
                        if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("tryBindElseLogin")
                                    .eTag("account-bindOrLogin-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            cgAccount.onLoginSuccessByDelegate(getSession());
                            return;
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("tryBindElseLogin")
                                .eTag("account-bindOrLogin-callback")
                                .eventParams(accountType.getSocialType())
                                .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                                .logs("Social Login faile because of json exception info")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                    }

                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("onError:" + error.toJsonString())
                            .build());
                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs(getSession().getAccountType() + " in")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                        return;
                    }
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(error);
                }
            });
        } else {
            // Non-PGS callers are expected to have removed fpid themselves, as the tryBindError
            // paths do before calling here.
            requestBackendTryLogin(accountType, parameters);
        }
    }

    /**
     * Backend login for the bind-or-login flows. On success it logs the user login, fetches bind
     * info, reports success with the bind flag false, notifies the CGid layer and finally runs
     * checkSocialInfo. On failure it applies the Platform-group fallback before reporting an
     * error.
     */
    private void requestBackendTryLogin(final CGAccountType accountType, final Map<String, String> parameters) {
        cgSessionContainer.authenticate(accountType, parameters, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGLoginSession session) {
                CGDataControl.logUserLogin(session.getFpid());

                // bindSocialInfo is also reached through checkSocialInfo at the end of this
                // method, so the account info is requested from both places.
                bindSocialInfo(false);//bind info callback

                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                // The first argument is true on the bind success paths and false here, which tells
                // the delegate a login replaced the bind.
                cgAccount.onBindOrLoginSuccessByDelegate(false, session);
                cgidSwitchType(accountType);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("tryLogin tryBindSuccess")
                        .build());
                checkSocialInfo(session);
            }

            @Override
            public void tryBindError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("tryLogin tryBindError")
                        .build());
                if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    cgAccount.onLoginSuccessByDelegate(getSession());
                    return;
                }
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                cgAccount.onBindOrLoginErrorsByDelegate(error);
                // The CGid failure message is skipped when the Platform-group fallback returned
                // above.
                cgidSwitchTypeWithError(accountType, error);
            }
        }, true);
    }

    /**
     * Returns null when the session or its account type is missing; callers compare with
     * constant.equals(result), so null simply makes the check false.
     */
    private CGAccountType.Group getAccountTypeGroup(CGLoginSession session) {
        if (session != null) {
            CGAccountType accountType = session.getAccountType();
            if (accountType != null) {
                return accountType.getGroup();
            }
        }
        return null;
    }

    /**
     * Decides the group from the passed session but reads the type from the singleton. Social
     * sessions refresh the platform profile into the session before fetching bind info, and others
     * fetch bind info directly. A social session without a type or social type does neither.
     */
    private void checkSocialInfo(final CGLoginSession session) {
        if (!CGAccountType.Group.Social.equals(getAccountTypeGroup(session))) {
            bindSocialInfo(false);//bind info callback
        } else {
            CGAccountType accountType = getSession().getAccountType();
            if (accountType != null && accountType.getSocialType() != null) {
                final String finalSocialType = accountType.getSocialType().toLowerCase(Locale.getDefault());
                CGDataControl.socialUserUpdate(finalSocialType, new CGCallback() {
                    @Override
                    public void onSuccess(JSONObject userProfile) {
                        try {
                            // A failure to tag the profile is ignored; the untagged profile is
                            // still pushed into the session.
                            userProfile.put("social_type", finalSocialType);
                        } catch (JSONException e) {
                        }
                        cgSessionContainer.socialUserInfoUpdate(userProfile);

                        bindSocialInfo(false);//bind info callback
                    }

                    @Override
                    public void onError(CGError error) {
                        // Bind info is fetched even when the profile refresh fails, so the bind
                        // list is still updated.
                        bindSocialInfo(false);//bind info callback
                    }
                });
            }
        }
    }

    /**
     * Like tryBindElseLogin, but a bind failure does not log in automatically. The social
     * parameters and type are saved under "login_params", and the delegate is asked to confirm
     * with the fpid. A null type only logs.
     */
    @Override
    public void bindOrLoginWithConfirm(final CGAccountType accountType) {
        if (accountType == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("occur an error!account type is null!")
                    .build());
            return;
        }
        if (!isUserLoggedIn() || accountType.equals(CGAccountType.Express)) {
            // Here we will do nothing.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .eventParams(accountType.getSocialType())
                    .logs("User is not logged in or wrong account type")
                    .build());
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
            //try to login the social account
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("tryBindElseLogin")
                            .eTag("account-bindOrLogin-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("success")
                            .logs("Social Login Success user info = " + userProfile.toString())
                            .build());
                    try {
                        // No require_bound_info is added here because getSocialMap already sets it
                        // on every map it returns.
                        final Map socialMap = getSocialMap(accountType, userProfile);
                        userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));

                        cgSessionContainer.authenticate(accountType, socialMap, new CGAccount.tryBind() {
                            @Override
                            public void tryBindSuccess(CGLoginSession cgLoginSession) {
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + cgLoginSession.toJsonString(), 1);
                                cgAccount.onBindOrLoginSuccessByDelegate(true, cgLoginSession);
                                checkSocialInfo(cgLoginSession);
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("tryBindError, error:" + error.toJsonString())
                                        .build());
                                // Only for error code 1109 is the fpid blanked to an empty string
                                // before it is saved and passed to the delegate.
                                if (1109 == error.getErrCode()) {
                                    socialMap.put("fpid", "");
                                }
                                // Mixes the CGAccountType object with the string parameters, hence
                                // the Object values; the map is written with the current activity
                                // as context.
                                final Map<String, Object> loginParams = new HashMap<>();
                                loginParams.put("login_type", accountType);
                                loginParams.putAll(socialMap);

                                LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), "login_params", loginParams);
                                // The fpid passed on is the session fpid, "" after code 1109, or
                                // null when the session had no fpid and getSocialMap put
                                // social_type instead.
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginWithConfirm:" + socialMap.get("fpid"), 1);

                                mSocialUserProfile = userProfile;
                                cgAccount.onBindOrLoginWithConfirmBYDelegate((String) socialMap.get("fpid"));
                            }
                        }, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("JSONException:" + e.getMessage())
                                .build());
                        if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("tryBindElseLogin")
                                    .eTag("account-bindOrLogin-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            cgAccount.onLoginSuccessByDelegate(getSession());
                            return;
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("tryBindElseLogin")
                                .eTag("account-bindOrLogin-callback")
                                .eventParams(accountType.getSocialType())
                                .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                                .logs("Social Login faile because of json exception info")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("onError:" + error.toJsonString())
                            .build());
                    // Platform login errors use the same Platform-group fallback as the other
                    // bind-or-login flows, reporting the existing session as a login success.
                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs(getSession().getAccountType() + " in")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                        return;
                    }

                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(error);
                }
            });
        }
    }

    /**
     * Logs in again with the platform of the current session's type; when the session has no type
     * nothing happens and no callback is made. Only parse or request-building failures and
     * platform errors call onOpenSession(false) from here.
     */
    @Override
    public void socialReLogin() {
        final CGAccountType accountType = getSession().getAccountType();
        if (accountType != null) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    try {
                        // For platform "fb" and uid "42" this gives "fb:42", the same form
                        // getSocialMap sends as platform_id, so it can be compared with the stored
                        // SNS id.
                        String snsId = String.format(Locale.getDefault(), "%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid"));
                        String snsToken = userProfile.getString("access_token");
                        String snsName = userProfile.has("name") ? userProfile.getString("name") : null;

                        if (snsId.equals(getSession().getSnsId())) {
                            // carry token only when user not change.
                            Map socialMap = getSocialMap(accountType, userProfile);
                            // The same platform user gets a full backend authenticate with the
                            // fresh token.
                            cgSessionContainer.authenticate(accountType, socialMap);
                        } else {
                            // update session directly.
                            CGLoginSession session = getSession();
                            // A different platform user only has the session's SNS fields
                            // overwritten, without a backend request; snsName becomes null when
                            // the profile has no name.
                            session.setSnsId(snsId);
                            session.setSnsAccessToken(snsToken);
                            session.setSnsName(snsName);
                        }
                        userProfile.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This path reports failure to open the session; the success path makes no
                        // onOpenSession call itself.
                        cgAccount.onOpenSession(false);
                    }
                }

                @Override
                public void onError(CGError error) {
                    cgAccount.onOpenSession(false);
                }
            });
        }
    }

    /**
     * Plain pass-through with no guards or parameter changes; the caller supplies the method and
     * every other key.
     */
    @Override
    public void authenticate(CGAccountType accountType, Map<String, String> params) {
        cgSessionContainer.authenticate(accountType, params);
    }

    /**
     * Sends checkSocialBindInfo with the platform id and game id, and forwards the raw response or
     * error unchanged. cgCallback must be non-null because both branches call it directly.
     */
    @Override
    public void checkSocialwithFpid(String platformId, final CGCallback cgCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform_id", platformId);
        params.put("method", "checkSocialBindInfo");
        params.put("game_id", ContextConstantUtils.getGameId());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                cgCallback.onSuccess(response);
            }

            @Override
            public void onError(CGError error) {
                cgCallback.onError(error);
            }
        });
    }
}
