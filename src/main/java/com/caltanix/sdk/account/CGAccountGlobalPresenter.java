/*
 * Acts as the app-wide account front end, a singleton that applies a JSON configuration, hands
 * login, bind, registration and password work to an inner GlobalIPresenter, and turns the results
 * into delegate callbacks. initialize copies optional switches into fields, local storage and
 * static setters. The login entry points record the last account type and parameters so
 * onOpenSession can replay them. loginWithPGSPrior reconciles a Googlepgs player id with the
 * current session using stored conflict ids. Success handlers report through VerificationUtils,
 * notify the delegate, refresh social info and may show a timed welcome popup, so setDelegate must
 * run before any flow whose callbacks call the delegate directly.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIDCommonUtils;
import com.caltanix.sdk.account.cgid.CGIDRequest;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance is created eagerly by the static field near the end of the class through the
 * private constructor. That constructor runs the instance initializer for presenter, which
 * receives this instance, so the inner presenter and this class call back into each other.
 */
public class CGAccountGlobalPresenter implements CGAccountInterface {

    /**
     * Local-storage key for the saved login arguments. confirmLogin reads them back as a map
     * holding a "login_type" entry, an optional "fpid" entry and String parameters, and
     * clearLoginStatus deletes them.
     */
    public static final String LOGIN_PARAMS = "login_params";

    // for log purpose
    private static final String MODULE_TAG = "ACCOUNT";
    private static final String LOG_TAG = CGAccountGlobalPresenter.class.getSimpleName();
    /**
     * Appends a fixed 0 to the module version with a dot, giving "7.0.23.0.0", which initialize
     * logs together with the class name.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.23.0", 0);

    /**
     * Static, so one value is shared by every reader. initialize overwrites it only when
     * "show_logo" is present, and it stays true otherwise.
     */
    public static boolean showLogo = true;

    /**
     * Set to true in loginWithPGSPrior just before presenter.bindPGS() runs for a logged-in user
     * whose Googlepgs id has no linked account and no cached conflict id; nothing in this class
     * clears it.
     */
    protected boolean bindNeedLoginCallback = false;

    /**
     * Each key is read only when present, so absent keys leave field defaults or earlier values in
     * place. A key with the wrong JSON type makes getString, getBoolean or getLong throw, and the
     * exception leaves the method with every later key unread. The passport endpoint is handled
     * before the domain list so that the list supplies a fallback endpoint only when no non-empty
     * endpoint was configured.
     */
    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        if (jsonObject.has("passport_client_new_api_endpoint")) {
            // The value is stored in the field even when empty, but only a non-empty value is
            // pushed to RuntimeConstantsUtils.
            passporturl = jsonObject.getString("passport_client_new_api_endpoint");
            if (!TextUtils.isEmpty(passporturl)) {
                RuntimeConstantsUtils.setPassportClientEndpoint(passporturl);
            }
        }

        if (jsonObject.has("mobile_domain_list")) {
            // Entries are copied in array order, so the first element becomes the fallback
            // endpoint. For example, ["d1","d2"] with no passport endpoint sets "d1" at once, and
            // the connectivity callback can later replace it.
            JSONArray domainJson = jsonObject.getJSONArray("mobile_domain_list");
            List<String> domainList = new ArrayList<>();
            for (int i = 0; i < domainJson.length(); i++) {
                domainList.add(domainJson.getString(i));
            }
            // An empty array registers no connectivity check and changes no endpoint.
            if (domainList.size() > 0) {
                if (TextUtils.isEmpty(passporturl)) {
                    RuntimeConstantsUtils.setPassportClientEndpoint(domainList.get(0));
                }
                // add domain check
                CGDomainConnectivityInfo connectivityInfo = new CGDomainConnectivityInfo(domainList, CGNormalReportLog.ACCOUNT_MODULE, new CGDomainConnectivityCheckCallback() {
                    @Override
                    public void domainConnectivityCheckCallback(CGError error, String domainURL, String ipAddress) {
                        if (error != null) {
                            String errorMsg = error.toJsonString();
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Account global DomainConnectivityCheck error:" + errorMsg);
                        } else {
                            if (!TextUtils.isEmpty(domainURL)) {
                                RuntimeConstantsUtils.setPassportClientEndpoint(domainURL);
                            }
                        }
                    }
                });
                // Registration hands the domains to the shared checker; this method does not wait
                // for the check, so the endpoint may change after initialize returns.
                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(connectivityInfo);
            }
        }
        // welcome message switch
        if (jsonObject.has("enable_welcome_msg")) {
            // When the key is absent the field keeps its default of true, so onLoginSuccess still
            // schedules the welcome popup.
            enableWelcomeMessage = jsonObject.getBoolean("enable_welcome_msg");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("enable_welcome_msg:" + enableWelcomeMessage).build());
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("enable_welcome_msg not in ").build());
        }
        // show logo switch
        if (jsonObject.has("show_logo")) {
            showLogo = jsonObject.getBoolean("show_logo");
        }

        if (jsonObject.has("enable_force_binding_window")) {
            // The delay key is read only inside this branch, so "force_binding_after_seconds" has
            // no effect unless "enable_force_binding_window" is also present.
            enableForceBinding = jsonObject.getBoolean("enable_force_binding_window");

            if (jsonObject.has("force_binding_after_seconds")) {
                // Seconds are converted to milliseconds for comparison with the account age in
                // onOpenSession. For example, 259200 seconds becomes 259,200,000 ms, the same as
                // the three-day default.
                forceBindingAfterMillis = jsonObject.getLong("force_binding_after_seconds") * 1000;
            }
        }

        if (jsonObject.has("enable_bind_account")) {
            enableBindAccountInUserCenter = jsonObject.getBoolean("enable_bind_account");
        }
        if (jsonObject.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = jsonObject.getBoolean("enable_switch_account");
        }
        if (jsonObject.has("enable_change_password")) {//是否开放修改密码
            enableChangePassword = jsonObject.getBoolean("enable_change_password");
        }
        if (jsonObject.has("enable_logout")) {
            enableLogoutInUserCenter = jsonObject.getBoolean("enable_logout");
        }

        // Both keys must be present. If only one is given, neither enableFanpage nor fanpageUrl
        // changes.
        if (jsonObject.has("enable_fanpage")
                && jsonObject.has("fanpage_url")) {//是否开放脸书粉丝页
            enableFanpage = jsonObject.getBoolean("enable_fanpage");
            fanpageUrl = jsonObject.getString("fanpage_url");
        }

        if (jsonObject.has("enable_check_session")) {// 是否开放被动校验
            enableCheckSession = jsonObject.getBoolean("enable_check_session");
        }

        if (jsonObject.has("show_email")) {// 是否开放
            showEmail = jsonObject.getBoolean("show_email");
        }

        if (jsonObject.has("cgid_resource_url")) {// 是否开放 CGID
            cgidResourceUrl = jsonObject.getString("cgid_resource_url");
        }

        if (jsonObject.has("cgid_sever_url")) {// 是否开放 CGID
            cgidSeverUrl = jsonObject.getString("cgid_sever_url");
        }

        // The fields persist across calls, so a URL from an earlier initialize can pair with one
        // from this call. CGID setup happens only when both are non-empty.
        if (!TextUtils.isEmpty(cgidResourceUrl) && !TextUtils.isEmpty(cgidSeverUrl)) {
            CGIdHelper.getInstance().CaltaNixCgidInited(cgidResourceUrl, cgidSeverUrl);
        }

        if (jsonObject.has("show_guest")) {
            showGuest = jsonObject.getBoolean("show_guest");
        }

        if (jsonObject.has("caltanix_id_alias")) {
            // The alias and the logo switch live in local storage rather than in fields. An absent
            // key wipes the stored value, so a value from an earlier configuration does not
            // remain.
            String caltanixIdAlias = jsonObject.getString("caltanix_id_alias");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias", caltanixIdAlias);
        }else{
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias");
        }

        if (jsonObject.has("custom_logo_enable")){
            boolean customLogoEnable = jsonObject.getBoolean("custom_logo_enable");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable", customLogoEnable);
        }else{
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable");
        }

        if(jsonObject.has("user_privacy_policy")){
            // Inside this object "enable" is mandatory, because getBoolean throws when it is
            // missing. When "enable" is false neither URL is read and policyEnable is left false.
            JSONObject json =jsonObject.getJSONObject("user_privacy_policy");
            policyEnable = json.getBoolean("enable");
            if(policyEnable){
                if (json.has("privacy_policy")) {
                    String url = json.getString("privacy_policy");
                    if(url.startsWith("https://")){
                        privacyUrl = url;
                    }
                }
                if (json.has("terms_of_use")) {
                    String url = json.getString("terms_of_use");
                    if(url.startsWith("https://")){
                        termsUrl = url;
                    }
                }
            }
        }


    }

    /**
     * Returns the instance created during class initialization, so callers share one state and one
     * delegate.
     */
    public static CGAccountGlobalPresenter getInstance() {
        return instance;
    }

    @Override
    public void setDelegate(CGAccount.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Passes the flag through unchanged. The inner presenter reports back through
     * onBindSocialInfo, which forwards to the delegate only when the flag is true.
     */
    @Override
    public void bindSocialInfo(final boolean isCallback) {
        presenter.bindSocialInfo(isCallback);
    }

    @Override
    public void login() {
        // A module that is not initialized is reported as SdkNotInstall both to VerificationUtils
        // and to the delegate. The third argument of FunctionSendToPc is 0 for error reports and 1
        // for the other reports in this class.
        if (!CGAccount.getInstance().isModuleInitialized()) {
            VerificationUtils.FunctionSendToPc("result","onLoginError:"+CGError.SdkNotInstall.toJsonString(),0);
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }
        // Routing through login(null, null) records a null account type, so a later
        // onOpenSession(false) comes back to this method and repeats the module check.
        login(null,null);
    }

    /**
     * accountType must not be null, because its name() is logged first. A Googlepgs login first
     * asks the server whether the player id is already linked and falls back to a guest login when
     * it is not; every other type goes directly to innerLogin.
     */
    @Override
    public void login(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login(CGAccountType accountType)")
                .logs("Login:" + accountType.name()).build());
        if (accountType.equals(CGAccountType.Googlepgs)) {
            // Wiping the stored conflict id here means an explicit Googlepgs login resets the
            // memory that loginWithPGSPrior uses to decide whether the user was already asked
            // about a player.
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
        }
        if (accountType.equals(CGAccountType.Googlepgs)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        String uid = jsonObject.getString("uid");
                        // The lookup key joins the social platform and the uid with a colon. For a
                        // platform string P and uid 123 it is "P:123".
                        presenter.checkSocialwithFpid(String.format("%s:%s", accountType.getSocialPlatform(), uid), new CGCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                innerLogin(accountType);
                            }

                            @Override
                            public void onError(CGError error) {
                                // The flag marks that the Googlepgs id had no linked account, and
                                // the code falls back to an Express login.
                                needGuestFirst = true;
                                innerLogin(CGAccountType.Express);

                            }
                        });
                    } catch (Exception e) {
                        // A response without "uid" lands here, and the game is asked to show its
                        // own login UI, with the current logged-in state passed as the logout
                        // hint.
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("loginWithPGSPrior")
                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("login(PGS)")
                            .logs(String.format("PGS get social info fail:(%s)", error.toJsonString())).build());
                    // A failure to obtain the Googlepgs identity itself is reported as a plain
                    // login error, with no guest fallback.
                    delegate.onLoginError(error);
                }
            });
        } else {
            innerLogin(accountType);
        }
    }

    private void innerLogin(CGAccountType accountType) {
        // Going through login(type, null) updates tempAccountType and clears tempParameters, so a
        // replay from onOpenSession uses this type without parameters.
        CGAccountGlobalPresenter.this.login(accountType,null);
    }

    /**
     * Tries Googlepgs ahead of any other login. The Googlepgs uid is fetched, its linked fpid is
     * looked up, and the pair is compared with the current session to choose one of the
     * CGSwitchAccountStatus outcomes for the delegate, or to log in, bind or fall back to a guest
     * account.
     */
    @Override
    public void loginWithPGSPrior() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loginWithPGSPrior")
                .logs("start").build());
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("loginWithPGSPrior")
                    .logs(CGError.SdkNotInstall.toJsonString()).build());
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }
        // When silent Google sign-in is unavailable, the game is normally told to show its login
        // UI. If jumpPGSFirst is true, one attempt is let through instead and the flag is cleared,
        // so the next such call shows the UI again.
        if (!CGAccountWrapper.canGoogleSilentLogin()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("loginWithPGSPrior")
                    .logs("canGooglePGSSign : false").build());
            if(!jumpPGSFirst){
                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
                return;
            }
            jumpPGSFirst=false;
        }
        CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    final String playerId = jsonObject.getString("uid");
                    // Reads the player id cached under "<fpid>_pgs_id" for the current session
                    // before the server lookup, so both callbacks below compare against the same
                    // value.
                    final String currentConflictPgsId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), "");
                    presenter.checkSocialwithFpid(String.format("%s:%s", CGAccountType.Googlepgs.getSocialPlatform(), playerId), new CGCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                String socialFpid = jsonObject.getString("fpid");
                                // With no active session the player's linked account is simply
                                // logged in. The branches below only handle the case where another
                                // account is already active.
                                if (isUserLoggedIn()) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("loginWithPGSPrior")
                                            .logs("User has already logged in, try to logout first.").build());
                                    String currentFpid=getSession().getFpid();
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("loginWithPGSPrior")
                                            .logs(String.format("playerid(%s) has fpid(%s), currentFpid(%s)", playerId, socialFpid, currentFpid)).build());
                                    // The player matches the id cached for this fpid, so the game
                                    // is told to keep the cached session and no logout is
                                    // requested.
                                    if (currentConflictPgsId.equals(playerId)) {
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("loginWithPGSPrior")
                                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.SHOULD_LOGIN_CACHE.name(), false, currentFpid)).build());
                                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.SHOULD_LOGIN_CACHE, CGAccountType.Cache, false, currentFpid, null);
                                        return;
                                    }
                                    String conflictPlayerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", "");
                                    // The global conflict id tracks the player the user was last
                                    // asked about. Example: stored empty and player P1 means P1 is
                                    // saved and the user is prompted; a later call with P1 reports
                                    // the current session as a success; a call with P2 overwrites
                                    // the stored id with P2 and prompts again.
                                    if (TextUtils.isEmpty(conflictPlayerId)) {
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("loginWithPGSPrior")
                                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), false, currentFpid)).build());
                                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", playerId);
                                        // needLogout is true here because switching to the
                                        // Googlepgs account requires leaving the current one, and
                                        // both fpids are passed so the game can show them.
                                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS, CGAccountType.Googlepgs, true, currentFpid, socialFpid);
                                    } else if (conflictPlayerId.equals(playerId)) {
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("loginWithPGSPrior")
                                                .logs(String.format("conflictPlayerId.equals(uid) (%s)",playerId)).build());
                                        onLoginSuccess(getSession());
                                    } else {
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("loginWithPGSPrior")
                                                .logs(String.format("conflictPlayerId(%s) uid(%s)",conflictPlayerId,playerId)).build());
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("loginWithPGSPrior")
                                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), false, currentFpid)).build());
                                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", playerId);
                                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS, CGAccountType.Googlepgs, true, currentFpid, socialFpid);
                                    }
                                } else {
                                    innerLogin(CGAccountType.Googlepgs);
                                }
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                // A lookup response without "fpid" is reported as a parse failure
                                // rather than a switch status.
                                delegate.onLoginError(CGError.FailedToParseAccountResponse);
                            }
                        }

                        @Override
                        public void onError(CGError error) {
                                // The lookup failed, which is treated as the player having no
                                // linked account. A logged-in user with a cached conflict id is
                                // told to keep the cached session; a logged-in user without one
                                // gets the player bound to the current account; a logged-out user
                                // gets a guest login first.
                                if (isUserLoggedIn()) {
                                    if (!TextUtils.isEmpty(currentConflictPgsId)) {
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("loginWithPGSPrior")
                                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s), playerId:(%s)", CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE.name(), false, "", currentConflictPgsId)).build());
                                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE, CGAccountType.Cache, false, "", "");
                                    } else {
                                        bindNeedLoginCallback = true;
                                        presenter.bindPGS();
                                    }
                                } else {
                                    needGuestFirst = true;
                                    innerLogin(CGAccountType.Express);
                                }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("loginWithPGSPrior")
                            .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                    // Any exception while reading "uid" or building the lookup ends with the game
                    // showing its login UI.
                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("loginWithPGSPrior")
                        .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
            }
        });


    }

    @Override
    public void loginMobile(String mobile, String csc, String password) {
        // Packs the three values into the parameter map the inner presenter expects for a Mobile
        // login; the map also becomes tempParameters.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("csc", csc);
        login(CGAccountType.Mobile,params);
    }

    @Override
    public void login(final CGAccountType accountType, Map<String,String> params) {
        // The type and the same map reference are remembered so that onOpenSession(false) can send
        // the identical request again.
        tempAccountType=accountType;
        tempParameters=params;
        presenter.login(accountType,params);

    }

    /**
     * A logged-in user gets only a log line and no delegate callback, so the caller must log out
     * before registering.
     */
    @Override
    public void register(String email, String password) {
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.").build());
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "signup");
        params.put("email", email);
        params.put("password", password);
        // Registration goes through authenticate with the "signup" method and the Email type, not
        // through login, so tempAccountType is not updated.
        presenter.authenticate(CGAccountType.Email,params);
    }

    /**
     * A null bean or an active session returns without any callback. Otherwise a token is fetched
     * with kind "0" and sent together with the SMS code in a Mobile "signup" request; a token
     * failure is reported as a login error.
     */
    @Override
    public void registerMobile(final MobileLoginBean bean) {
        if (bean == null) {
            return;
        }

        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.").build());
            return;
        }
        presenter.getTokenMobile(bean,"0", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> params = new HashMap<>();
                params.put("method", "signup");
                params.put("mobile", bean.mobile);
                params.put("code", bean.code);
                params.put("csc", bean.csc);
                params.put("password", bean.password);
                params.put("token", token);
                presenter.authenticate(CGAccountType.Mobile, params);
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                onLoginError(error);
            }
        });
    }


    /**
     * Stores a new "guid" in local storage, the md5 of the Android id joined with the current time
     * in milliseconds, so every call yields a different value, and then starts an Express login.
     */
    @Override
    public void createNewExpressAccount() {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        LocalStorageUtils.save(currentActivity, "guid",
                DeviceUtils.md5(DeviceUtils.getAndroidId(currentActivity) + System.currentTimeMillis()));
        login(CGAccountType.Express);
    }

    @Override
    public void logout() {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("logout").logs("logout").build());
        // Logging out without an active session only writes a warning; the delegate gets no
        // callback.
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }
        // deActive runs first so the inner presenter drops the session before onLogout clears
        // local state and notifies the delegate. The CGID and account-removal cleanups follow the
        // delegate callback.
        deActive();
        onLogout();
        CGIdHelper.getInstance().fpidLogout();
        CGIdHelper.getInstance().clearLocalCGidInfo();
        CGRemoveAccountManager.getInstance().logout();
    }

    @Override
    public void bind() {
        // Passes a null type and null parameters straight to the inner presenter. onOpenSession
        // uses this overload to start a forced bind.
        bind(null,null);
    }

    @Override
    public void bind(CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("bind").logs("bind start").build());
        bind(accountType,null);
    }

    /**
     * The bean is dereferenced only after a token arrives. A token failure goes through
     * onBindAccountError, so during a forced bind it is reported as a login success instead of a
     * bind error.
     */
    @Override
    public void bindMobile(final MobileLoginBean bean) {
        presenter.getTokenMobile(bean,"0", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", bean.mobile);
                params.put("csc", bean.csc);
                params.put("token", token);
                params.put("password", bean.password);
                bind(CGAccountType.Mobile,params);
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                onBindAccountError(error);
            }
        });
    }

    @Override
    public void bind(final CGAccountType accountType, Map<String,String> params) {
        // Unlike login, binding records nothing in tempAccountType or tempParameters.
        presenter.bind(accountType,params);
    }


    @Override
    public void tryBindElseLogin(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("tryBindElseLogin").logs("tryBindElseLogin:" + accountType.name()).build());
        presenter.tryBindElseLogin(accountType);
    }

    @Override
    public void tryBindElseLoginCgid(String cg_social_id, String cg_access_token) {
        // The fixed Cgid account type is added in front of the two values before they are handed
        // on.
        presenter.tryBindElseLoginCgid( CGAccountType.Cgid,cg_social_id, cg_access_token);
    }


    public void deActive() {
        presenter.deActive();
    }

    /**
     * Looks only at isActive on the shared session; showLoginWelcome checks isOpened instead.
     */
    @Override
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(final CGAccountType accountType) {
        presenter.bindOrLoginWithConfirm(accountType);
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(final String mobile, String csc, String type) {
        // Wraps the listener variant so the results reach the delegate, and it is skipped when no
        // delegate is set.
        sendSmsCodeOnListener(mobile,csc,type, new CGAccount.SendSmsCodeListener() {
            @Override
            public void onSuccess(String msg) {
                if (CGAccountGlobalPresenter.this.delegate != null) {
                    CGAccountGlobalPresenter.this.delegate.onSendSmsCodeSuccess(msg);
                }
            }

            @Override
            public void onError(CGError error) {
                if (CGAccountGlobalPresenter.this.delegate != null) {
                    CGAccountGlobalPresenter.this.delegate.onSendSmsCodeError(error);
                }
            }
        });
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode() {
        // Same wrapping as sendSmsCode: both listener results are forwarded only when a delegate
        // is set.
        countryCallingCodeOnListener(new CGAccount.CountryCallingCodeListener() {
            @Override
            public void onSuccess(List<CountryCallingCodeBean> listData) {
                if (CGAccountGlobalPresenter.this.delegate != null) {
                    CGAccountGlobalPresenter.this.delegate.onCountryCallingCodeSuccess(listData);
                }
            }

            @Override
            public void onError(CGError error) {
                if (CGAccountGlobalPresenter.this.delegate != null) {
                    CGAccountGlobalPresenter.this.delegate.onCountryCallingCodeError(error);
                }
            }
        });
    }


    @ApiAnnotation(clazz = "CGAccount")
    public void changePassword(final String oldPassword, String newPassword) {
        presenter.changePassword(oldPassword,newPassword);
    }

    /**
     * Sends a "reset_password" request for the email. The response must contain "fpid", which is
     * passed to onResetPasswordPending; a missing "fpid" is reported as
     * FailedToParseAccountResponse through onResetPasswordError.
     */
    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "reset_password");
        params.put("email", email);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    onResetPasswordPending(jsonObject.getString("fpid"));
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                onResetPasswordError(error);
            }
        });
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(final MobileLoginBean bean) {
        // Unlike resetPassword, this path reports through the delegate only when one is set.
        resetMobilePasswordOnLinstener(bean, new CGAccount.ResetMobilePasswordListener() {
            @Override
            public void onSuccess(String fpid) {
                if (CGAccountGlobalPresenter.this.delegate != null) {
                    CGAccountGlobalPresenter.this.delegate.onResetMobilePasswordSuccess(fpid);
                }
            }

            @Override
            public void onError(CGError error) {
                if (CGAccountGlobalPresenter.this.delegate != null) {
                    CGAccountGlobalPresenter.this.delegate.onResetMobilePasswordError(error);
                }
            }
        });
    }

    /**
     * First fetches a token of kind "1", then sends "resetPasswordMobile" with the SMS code, new
     * password and token. A null listener means both outcomes are dropped. The log lines mask the
     * password as "***", but the success line includes the raw response.
     */
    public void resetMobilePasswordOnLinstener(final MobileLoginBean bean, final CGAccount.ResetMobilePasswordListener listener) {
        presenter.getTokenMobile(bean,"1", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> params = new HashMap<>();
                params.put("method", "resetPasswordMobile");
                params.put("mobile", bean.mobile);
                params.put("code", bean.code);
                params.put("password", bean.password);
                params.put("csc", bean.csc);
                params.put("token", token);

                RequestHelper.request(params, new RequestHelper.OnRequestListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (listener != null) {
                            try {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("resetPasswordMobile")
                                        .eTag("resetPasswordMobile")
                                        .eventParams("newPassword:***")
                                        .currentState("success")
                                        .logs("resetPasswordMobile success = " + jsonObject.toString()).build());
                                // The response must contain "fpid". If it does not, the listener
                                // receives FailedToParseAccountResponse instead of a success.
                                listener.onSuccess(jsonObject.getString("fpid"));
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                listener.onError(CGError.FailedToParseAccountResponse);
                            }
                        }
                    }

                    @Override
                    public void onError(CGError error) {
                        if (listener != null) {
                            // The listener is told before the error log is written, so a listener
                            // that throws prevents the log.
                            listener.onError(error);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("resetPasswordMobile")
                                    .eTag("resetPasswordMobile")
                                    .eventParams("newPassword:***")
                                    .logs("resetPasswordMobile error = " + error.toString()).build());
                        }
                    }
                });
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void sendSmsCodeOnListener(final String mobile, String csc, String type, final CGAccount.SendSmsCodeListener sendSmsCodeListener){
        presenter.sendSmsCodeOnListener(mobile, csc, type, sendSmsCodeListener);
    }

    /**
     * Requests the country list with the method "countryCallingCode". The "data" field is read as
     * a string and parsed by Gson into a list of CountryCallingCodeBean, which goes to the
     * listener when one is given.
     */
    public void countryCallingCodeOnListener(final CGAccount.CountryCallingCodeListener countryCallingCodeListener){
        Map<String, String> params = new HashMap<>();
        params.put("method", "countryCallingCode");
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("countryCallingCode").eTag("countryCallingCode").currentState("success").logs("countryCallingCode success = " + jsonObject.toString()).build());

                try {
                    if (countryCallingCodeListener != null) {
                        Gson gson = new Gson();
                        List<CountryCallingCodeBean> list = gson.fromJson(jsonObject.getString("data"),
                                new TypeToken<List<CountryCallingCodeBean>>() {
                                }.getType());
                        countryCallingCodeListener.onSuccess(list);
                    }
                } catch (JSONException jsonException) {
                    // A response without a "data" field reaches this branch and is reported as
                    // FailedToParseAccountResponse.
                    jsonException.printStackTrace();
                    if (countryCallingCodeListener != null) {
                        countryCallingCodeListener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("countryCallingCode").eTag("countryCallingCode").currentState("success").logs("countryCallingCode onError = " + error.toString()).build());
                if (countryCallingCodeListener != null) {
                    countryCallingCodeListener.onError(error);
                }
            }
        });
    }



    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        // Only a log line is written; no UI is opened and the delegate is not called.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("The function is not implemented.").build());
    }

    @Override
    public void confirmLogin(boolean isLogin) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("Login again is confirm, confirm status:" + isLogin).build());

        // When true, the saved login arguments are replayed through presenter.tryLogin. Example:
        // saved {login_type: Email, fpid: "f1", email: "e", password: "p"} becomes tryLogin(Email,
        // {email: "e", password: "p"}).
        if (isLogin) {
            Map<String, Object> args = (Map<String, Object>) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(),
                    LOGIN_PARAMS);
            // Nothing saved, or an empty map, ends the method with only an error log.
            if (args == null || args.size() == 0) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("Login status is not existent").build());
                return;
            }
            CGAccountType accountType = (CGAccountType) args.get("login_type");
            if (accountType != null) {
                try {
                    HashMap<String, String> params = new HashMap<>();
                    for (String key : args.keySet()) {
                        // "login_type" becomes the account type argument and "fpid" is not a
                        // request parameter, so both are left out of the map.
                        if ("login_type".equals(key)
                                || "fpid".equals(key)) {
                            continue;
                        }
                        // Every other value is cast to String. A non-String value throws, the
                        // catch below only prints it, and no login is attempted.
                        params.put(key, (String) args.get(key));
                    }

                    presenter.tryLogin(accountType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Declining discards the saved arguments, so a later confirmLogin(true) finds nothing
            // to replay.
            clearLoginStatus();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("confirmLogin")
                    .eTag("account-bindOrLogin-callback")
                    .logs("client give up switch account").build());
        }
    }

    @Override
    public void onPause() {
        // Tells the CGID helper that the app went to the background; onResume reports the return
        // to the foreground.
        CGIdHelper.getInstance().appStatusChange(false);
    }

    @Override
    public void onResume() {
        CGIdHelper.getInstance().appStatusChange(true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CGIdHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {

    }


    @Override
    public void onStart() {

    }


    @Override
    public void onStop() {

    }


    @Override
    public void userOnlineMonitor(boolean isOpen) {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the JS request code is handled. Permission names are paired with grant results by
        // index; a name that appears twice keeps its later result in the map. The static listener
        // must have been set through registerRequestPermissionListenerForJs first.
        if (requestCode == PermissionUtil.REQUEST_JS_CODE) {
            HashMap<String, Integer> finalResult = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                finalResult.put(permissions[i], grantResults[i]);
            }
            permissionListenerForJs.onRequestPermissionResult(finalResult);
        }
    }

    /**
     * Drains the static queue on the calling thread until poll returns null, so a job added while
     * the loop runs is executed in the same call.
     */
    public void runJobsInQueue() {
        JobQueue.Job job;
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    private void clearLoginStatus() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
    }

    public boolean isPolicyEnable() {
        return policyEnable;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * Static, so jobs queued before the first runJobsInQueue call wait in this single shared
     * queue.
     */
    private static final JobQueue jobQueue = new JobQueue();

    /**
     * Every call returns the shared CGLoginSession singleton, so session state read here is the
     * same object the inner presenter updates.
     */
    @Override
    public CGLoginSession getSession() {
        return CGLoginSession.getInstance();
    }

    /**
     * Set by onOpenSession when a forced bind starts. The next onBindAccountSuccess or
     * onBindAccountError clears it and reports a login success instead of a bind result.
     */
    private boolean forceBindingFlag;
    private boolean enableWelcomeMessage = true;
    private boolean enableForceBinding = false;
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms (three days), which still fits in an int, so the
     * product is exact before it widens to long.
     */
    private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000;

    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private String fanpageUrl;
    private boolean enableCheckSession = true;

    private String cgidResourceUrl;
    private String cgidSeverUrl;
    public boolean showEmail = true; //default is true
    public boolean showGuest = true; //default is true
    public String privacyUrl="https://www.studio.example/privacy-policy";
    public String termsUrl="https://www.studio.example/terms-of-service/";
    public boolean policyEnable = false;
    /**
     * Last account type and parameters passed to login(type, params); onOpenSession(false) replays
     * them.
     */
    private CGAccountType tempAccountType;
    private Map<String,String> tempParameters=null;
    /**
     * Set to true whenever a Googlepgs id has no linked account and the code falls back to an
     * Express login; nothing in this class sets it back to false.
     */
    protected boolean needGuestFirst = false;
    /**
     * Lets a single loginWithPGSPrior call continue to the Googlepgs attempt when silent sign-in
     * is unavailable; that call clears it, and nothing here sets it to true.
     */
    protected boolean jumpPGSFirst = false;

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Private, so the static instance below is the only object of this class.
     */
    private CGAccountGlobalPresenter() {
    }

    /**
     * Set through setDelegate. Several callbacks call it without a null check, so it must be set
     * before those flows start.
     */
    private CGAccount.Delegate delegate;

    /**
     * Static listener that receives the permission results for the JS request code in
     * onRequestPermissionsResult.
     */
    private static PermissionUtil.OnRequestPermissionListener permissionListenerForJs = null;

    private static CGAccountGlobalPresenter instance = new CGAccountGlobalPresenter();

    /**
     * The inner presenter always calls back here; the delegate hears the result only when the
     * original bindSocialInfo call asked for a callback.
     */
    public void onBindSocialInfo(boolean isCallback, boolean isSuccess, JSONArray platformIds) {
        if (isCallback) {
            delegate.onBindSocialInfo(isSuccess, platformIds);
        }
    }

    public static void registerRequestPermissionListenerForJs(PermissionUtil.OnRequestPermissionListener listenerForJs) {
        permissionListenerForJs = listenerForJs;
    }

    /**
     * These relay methods let the inner presenter reach the delegate without holding a reference
     * to it.
     */
    public void onBindOrLoginSuccessByDelegate(boolean isBind, CGLoginSession session) {
        delegate.onBindOrLoginSuccess(isBind, session);
    }

    public void onLoginSuccessByDelegate(CGLoginSession session) {
        delegate.onLoginSuccess(session);
    }

    public void onBindOrLoginErrorsByDelegate(CGError error) {
        delegate.onBindOrLoginError(error);
    }

    public void onBindOrLoginWithConfirmBYDelegate(String switchToAccount) {
        delegate.onBindOrLoginWithConfirm(switchToAccount);
    }


    /*
     * auth callback
     */
    protected void onOpenSession(boolean accountPrior) {
        // accountPrior true means a session is available. Example: with force binding on and the
        // default three-day limit, a first login four days ago gives an age of 345,600,000 ms,
        // which exceeds 259,200,000, so a bind starts and its outcome is reported as the login
        // result. Otherwise the session is reported at once.
        if (accountPrior) {
            long accountAge = System.currentTimeMillis() - CGAccountGlobalPresenter.getInstance()
                    .getSession().getFirstLoginMillis();
            if (enableForceBinding && accountAge > forceBindingAfterMillis) {
                forceBindingFlag = true;

                CGAccountGlobalPresenter.this.bind();
            } else {
                onLoginSuccess(getSession());
            }
        } else {
            // accountPrior false replays the last recorded login request, or the plain login()
            // check when no type was recorded.
            if(tempAccountType==null){
                login();
            }else{
                login(tempAccountType,tempParameters);
            }

        }
    }

    /**
     * Reports a LoginCancel error only when a delegate is set; the VerificationUtils report is
     * skipped as well when it is not.
     */
    public void  backOnmainLoginUI(){//回到mainloginui  给个提示
        if (null != delegate) {
            VerificationUtils.FunctionSendToPc("result","onLoginError:"+CGError.LoginCancel.toJsonString(),0);
            delegate.onLoginError(CGError.LoginCancel);
        }

    }

    /**
     * A null session does nothing. Non-social sessions only refresh bound social info without a
     * delegate callback. Social sessions first fetch updated social user data, tag it with the
     * lowercased "social_type", hand it to the presenter and then refresh. An exception in that
     * step skips the refresh.
     */
    private void checkSocialInfo(final CGLoginSession session) {
        if (session == null) {
            return;
        }
        if (!session.getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
            bindSocialInfo(false);
            return;
        }
        CGDataControl.socialUserUpdate(session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    jsonObject.put("social_type", session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()));
                    presenter.socialUserInfoUpdate(jsonObject);
                    bindSocialInfo(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(CGError error) {
                bindSocialInfo(false);
            }
        });
    }

    /**
     * Saves the fpid as the most recent user and logs the login before anything else, even for
     * Platform sessions. A Platform-group session is not reported yet: it starts tryBindElseLogin
     * with Google and returns, so the delegate hears the outcome later through that flow.
     */
    protected void onLoginSuccess(final CGLoginSession session) {
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());
        CGDataControl.logUserLogin(session.getFpid());
        if (session.getAccountType().getGroup().equals(CGAccountType.Group.Platform)) {
            tryBindElseLogin(CGAccountType.Google);
            return;
        }
        VerificationUtils.FunctionSendToPc("result","onLoginSuccess:"+session.toJsonString(),1);
        delegate.onLoginSuccess(session);
        checkSocialInfo(session);
        //展示欢迎信息
        if(enableWelcomeMessage) {
            // The popup is posted to the main looper 2000 ms after the success callback, so it
            // runs on the UI thread even when this method was called from another thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginWelcome();
                }
            },2*1000);
        }
    }

    /**
     * With no delegate set, the error is dropped, including the VerificationUtils report.
     */
    public void onLoginError(CGError error){
        onDelegateLoginError(error);
    }

    public void onDelegateLoginError(CGError error) {
        if (null != delegate) {
            VerificationUtils.FunctionSendToPc("result","onLoginError:"+error.toJsonString(),0);
            delegate.onLoginError(error);
        }
    }

    /**
     * Clears the local CGID data, then verifies the code and id with the server. The "cgid_info"
     * object from the reply is parsed into a bean. When the helper still reports a non-empty CGID
     * that differs from cgid, a switch is triggered with the bean as JSON. The bean is then stored
     * and unread messages are requested. A reply without "cgid_info" is only printed, and no local
     * info is stored.
     */
    protected void onCgidAutoLogin(final String cgid, String cgcode, String fpid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("onCgidAutoLogin")
                .logs(String.format("onCgidAutoLogin cgid:%s", cgid)).build());
        CGIdHelper.getInstance().clearLocalCGidInfo();
        HashMap<String, String> params = new HashMap<>();
        params.put("cg_code", cgcode);
        params.put("cg_social_id", cgid);
        CGIDRequest.checkCode(params, new CGIDRequest.Callback() {
            @Override
            public void callback(String msg) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("onCgidAutoLogin")
                        .logs(String.format("onCgidAutoLogin checkCode:%s", msg)).build());
                try {
                    JSONObject jsonObject = new JSONObject(msg).getJSONObject("cgid_info");
                    CGIDInfoBean cgidInfoBean = CGIDCommonUtils.getCgidInfoForJson(jsonObject);
                    if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgid()) && !cgid.equals(CGIdHelper.getInstance().getCgid())) {
                        CGIdHelper.getInstance().CaltaNixCgidSwitch(new Gson().toJson(cgidInfoBean));
                    }
                    CGIdHelper.getInstance().setLocalCGIDInfo(cgidInfoBean);
                    CGIdHelper.getInstance().unreadMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    protected void onBindAccountSuccess(final CGLoginSession session) {

        // Social info is refreshed before the delegate hears about the bind, for both forced and
        // normal binds.
        checkSocialInfo(session);

        // A forced bind was started in place of a login success, so its completion is reported to
        // the delegate as a login success with the new session.
        if (forceBindingFlag) {
            forceBindingFlag = false;
            VerificationUtils.FunctionSendToPc("result","onLoginSuccess:"+session.toJsonString(),1);
            delegate.onLoginSuccess(session);

        } else {
            VerificationUtils.FunctionSendToPc("result","onBindAccountSuccess:"+session.toJsonString(),1);
            delegate.onBindAccountSuccess(session);
        }

    }

    protected void onBindAccountError(final CGError error) {
        // A failed forced bind still reports a login success with the current session, because the
        // session opened before the forced bind is still current. Only a normal bind reports the
        // error.
        if (forceBindingFlag) {
            forceBindingFlag = false;
            VerificationUtils.FunctionSendToPc("result","onLoginSuccess:"+getSession().toJsonString(),1);
            delegate.onLoginSuccess(getSession());

        } else {
            VerificationUtils.FunctionSendToPc("result","onBindAccountError:"+error.toJsonString(),0);
            delegate.onBindAccountError(error);
        }

    }

    /**
     * Receives the fpid from the "reset_password" response and sends it both to VerificationUtils
     * and to the delegate.
     */
    protected void onResetPasswordPending(String fpid) {
        VerificationUtils.FunctionSendToPc("result","onResetPasswordPending:"+fpid,1);
        delegate.onResetPasswordPending(fpid);
    }

    protected void onResetPasswordError(CGError error) {
        VerificationUtils.FunctionSendToPc("result","onResetPasswordError:"+error.toJsonString(),0);
        delegate.onResetPasswordError(error);
    }

    /**
     * Clears the stored recent user id and saved login arguments, logs the logout, and resets the
     * current user before the delegate is told, so the delegate sees the cleared state.
     */
    protected void onLogout() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),
                "CONTEXT_UTILS_RECENTLY_USERID");
        CGDataControl.logUserLogout();
        VerificationUtils.FunctionSendToPc("result","onLogout",1);
        clearLoginStatus();
        ContextConstantUtils.getCurrentUser().reset();
        delegate.onLogout();
    }
    public void onCloseUserCenter() {
        VerificationUtils.FunctionSendToPc("result","onCloseUserCenter",1);
        delegate.onCloseUserCenter();
    }

    /**
     * Runs on the main looper two seconds after a login success. It stops without an activity or
     * window, and shows nothing unless the session is opened, has an account type and the
     * localized template is non-null. The "{}" placeholder in the template is replaced with a
     * label that depends on the account group.
     */
    private void showLoginWelcome() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_login_welcome"), null);
        String message = LanguageResourceUtils.getStringBean().fp__account_login_welcome;
        final CGLoginSession session = CGAccountGlobalPresenter.getInstance().getSession();
        if (session.isOpened() && session.getAccountType() != null) {
            TextView msg = view.findViewById(ResourceUtils.getId(activity, "fp__account_login_welcome_msg"));
            if (message != null) {
                switch (session.getAccountType().getGroup()) {
                    case Express:
                        message = message.replace("{}", session.getFpid());break;
                    case Social:
                        // Social sessions without an SNS name fall back to the fpid. Otherwise the
                        // label is the name followed by the account type in parentheses: name N
                        // with type T gives "N (T)".
                        if (session.getSnsName() == null) {
                            message = message.replace("{}", session.getFpid());
                        } else {
                            message = message.replace("{}", session.getSnsName() + " (" + session.getAccountType().name() + ")");
                        }
                        break;
                    case Email:
                        message = message.replace("{}", session.getEmail());break;
                    case Mobile:
                        message = message.replace("{}", session.getMobile());break;
                    // An unknown group is only logged, so the template is shown with its "{}"
                    // placeholder unchanged.
                    default:
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("showLoginWelcome")
                                .eTag("get_available_account")
                                .logs("Error in showLoginWelcome(): Unknown login type.").build());
                }
                msg.setText(message);

                final PopupWindow welcomePopup = new PopupWindow(view);
                welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                // The height is in pixels, and the width spans the parent. With clipping off, the
                // popup may extend past the screen edges.
                welcomePopup.setHeight(200);
                welcomePopup.setClippingEnabled(false);

                int animStyle = ResourceUtils.getStyleId(activity, "fp__account_login_welcome_popup_slide");
                welcomePopup.setAnimationStyle(animStyle);

                //The window will disappear in 3 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (welcomePopup != null && welcomePopup.isShowing()) {
                            welcomePopup.dismiss();
                        }
                    }
                }, 3000);

                //Set the popup window to display
                Rect rectangle = new Rect();
                // The top of the visible display frame lies just below the status bar, so with
                // rectangle.top = 72 the popup is drawn 72 pixels from the top of the content
                // view.
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // A finishing activity gets no popup, only a log line; the dismiss task still runs
                // and finds the popup not showing.
                if (!activity.isFinishing()){
                    welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rectangle.top);

                }else{
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("show welcome error，activity is finishing.").build());
                }
            }
        }

    }

    /**
     * Built during construction with this instance, so the inner presenter and this class share
     * callbacks. Public and mutable, so replacing it redirects every forwarded operation.
     */
    public GlobalIPresenter presenter = new CGAccountPresenter(this);
    /**
     * Holds the "passport_client_new_api_endpoint" value from initialize; an empty value here lets
     * the first mobile domain become the endpoint.
     */
    public String passporturl =null;
    public String passporturlBackup =null;

}
