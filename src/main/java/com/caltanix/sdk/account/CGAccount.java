/*
 * Exposes the account features (login, registration, account binding, SMS codes, password reset,
 * user center, session queries) as one process-wide object that forwards every call to a
 * region-specific implementation of CGAccountInterface. The private constructor picks that
 * implementation by reflection, choosing between two presenter classes on
 * ContextConstantUtils.IS_CHINA, and stores it in the public cgAccountInterface field that every
 * other method reads. Each forwarding method checks that field first; when it is null the call
 * becomes an error-level terminal log entry instead of an exception, and the two query methods
 * fall back to false or null. Almost every method returns void, so outcomes are reported through
 * the Delegate that setDelegate passes on to the implementation. initialize hands the module
 * config to the implementation and marks the module as initialized.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only instance is the static field below, built during class initialization; the constructor
 * is private, so getInstance is the sole way to reach it.
 */
public class CGAccount extends BaseModule {
    private static final String LOG_TAG = CGAccount.class.getSimpleName();
    /**
     * Joins the base version string and the number 0 with a dot; the result is used only in the
     * debug line that initialize logs.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.23.0", 0);
    private static final String MODULE_TAG = "ACCOUNT";
    public static final String LOGIN_PARAMS = "login_params";
    /**
     * Created eagerly when the class is initialized, so the reflective lookup in the constructor
     * runs once per class loader, and getInstance always returns this same object.
     */
    private static final CGAccount instance = new CGAccount();
    /**
     * Holds the last delegate passed to setDelegate; the implementation gets its own reference to
     * the same object, and this class never reads this field back.
     */
    private CGAccount.Delegate delegate;

    /**
     * String values for the type argument of sendSmsCode; that method forwards whatever string it
     * receives unchanged, so these are not enforced here.
     */
    public static final String SEND_SMS_CODE_TYPE_UNREGISTERED = "0";
    public static final String SEND_SMS_CODE_TYPE_REGISTERED = "1";

    /**
     * Callback set implemented by the caller and handed to the implementation by setDelegate;
     * nothing in this class invokes these methods itself. Most failures arrive as a CGError, and
     * the phone flows (SMS code, country calling codes, mobile password reset) each have a success
     * and error pair.
     */
    public interface Delegate {
        void onLoginSuccess(CGSessionBase session);

        void onLoginError(CGError error);

        void onLogout();

        void onCgIdAutoLogin(String cgid, String accessToken, String fpid);

        void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType type, boolean needLogout, String currentFpid, String targetFpid);

        void onResetPasswordError(CGError error);

        void onResetPasswordPending(String message);

        /**
         * Reports failure with a boolean flag plus a JSONArray instead of a CGError, unlike most
         * error callbacks in this interface.
         */
        void onBindSocialInfo(boolean error, JSONArray array);

        void onBindOrLoginSuccess(boolean isBind, CGSessionBase loginSession);

        void onBindAccountSuccess(CGSessionBase bindSession);

        void onBindOrLoginError(CGError error);

        void onBindAccountError(CGError error);

        void onBindOrLoginWithConfirm(String tokenId);

        void onCloseUserCenter();

        void onSendSmsCodeSuccess(String message);

        void onSendSmsCodeError(CGError error);

        void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> list);

        void onCountryCallingCodeError(CGError error);

        void onResetMobilePasswordSuccess(String message);

        void onResetMobilePasswordError(CGError error);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.setDelegate(delegate);
        } else {
            // This terminal log entry is the only sign of the missing implementation; the call
            // returns normally and the delegate is not notified.
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: setDelegate(Delegate delegate)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindSocialInfo(final boolean isCallback) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.bindSocialInfo(isCallback);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindSocialInfo(final boolean isCallback)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void login() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.login();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void login(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login(CGAccountType accountType)")
                .logs("Login:" + accountType.name()).build());
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.login(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login(final CGAccountType accountType)")
                    .build());
        }
    }

    /**
     * Logs a fixed "start" rum entry before forwarding; unlike most public methods here it carries
     * no ApiAnnotation marker.
     */
    public void loginWithPGSPrior() {
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loginWithPGSPrior")
                .logs("start").build());
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.loginWithPGSPrior();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginWithPGSPrior()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void loginMobile(final String phoneNumber, final String csc, final String password) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.loginMobile(phoneNumber, csc, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginMobile(String phoneNumber, String csc, String password)")
                    .build());
        }
    }

    /**
     * Unlike the one-argument login overload, this one logs nothing before the null check and
     * carries no ApiAnnotation marker; the parameter map is handed over alongside the type without
     * inspection.
     */
    public void login(final CGAccountType accountType, Map<String, String> parameters) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.login(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:login(final CGAccountType accountType, Map<String, String> parameters) ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void register(final String email, final String password) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.register(email, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:register(String email, String password)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void registerMobile(final MobileLoginBean mobileLoginBean) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.registerMobile(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:registerMobile(final MobileLoginBean mobileLoginBean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void createNewExpressAccount() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.createNewExpressAccount();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:createNewExpressAccount()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void logout() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.logout();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:logout()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.bind();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind() ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("bind")
                .logs("bind start").build());
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.bind(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind(CGAccountType accountType) ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindMobile(final MobileLoginBean bean) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.bindMobile(bean);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final MobileLoginBean bean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(final CGAccountType accountType, Map<String, String> parameters) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.bind(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final CGAccountType accountType, Map<String, String> parameters)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLogin(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("tryBindElseLogin")
                .logs("tryBindElseLogin:" + accountType.name()).build());
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.tryBindElseLogin(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLogin(final CGAccountType accountType)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLoginCgid(final String uid, final String accessToken) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.tryBindElseLoginCgid(uid, accessToken);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLoginCgid(String uid, String accessToken)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(final CGAccountType accountType) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.bindOrLoginWithConfirm(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindOrLoginWithConfirm(final CGAccountType accountType)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(final String phoneNumber, final String csc, final String type) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.sendSmsCode(phoneNumber, csc, type);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: sendSmsCode(phoneNumber,csc,type)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.countryCallingCode();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: countryCallingCode()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(final String email) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.resetPassword(email);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: changePassword(oldPassword,newPassword)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(final MobileLoginBean mobileLoginBean) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.resetMobilePassword(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: resetMobilePassword(mobileLoginBean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.showUserCenter();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()")
                    .build());
        }
    }

    /**
     * With no implementation this answers false, so the return value alone cannot tell a
     * logged-out user from a missing implementation; only the error log differs.
     */
    public boolean isUserLoggedIn() {
        if (this.cgAccountInterface != null) {
            return this.cgAccountInterface.isUserLoggedIn();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: isUserLoggedIn()")
                    .build());
            return false;
        }
    }

    /**
     * Returns null when no implementation is present, so callers need a null check before using
     * the session.
     */
    public CGSessionBase getSession() {
        if (this.cgAccountInterface != null) {
            return this.cgAccountInterface.getSession();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getSession()")
                    .build());
            return null;
        }
    }

    @Override
    public void onStart() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onStart();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStart()")
                    .build());
        }
    }

    @Override
    public void onResume() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onResume();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onResume()")
                    .build());
        }
    }

    @Override
    public void onPause() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onPause();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onPause()")
                    .build());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs the BaseModule handling first, so it still happens when the implementation is
        // missing and the call below is skipped.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onRequestPermissionsResult(requestCode,permissions,grantResults)")
                    .build());
        }
    }

    @Override
    public void onStop() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onStop();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStop()")
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onActivityResult()")
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.onDestroy();
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onDestroy()")
                    .build());
        }
    }

    /**
     * Protected callback pair for bind attempts; its success case carries a CGLoginSession rather
     * than the CGSessionBase used by the Delegate.
     */
    protected interface tryBind {
        void tryBindSuccess(CGLoginSession session);

        void tryBindError(CGError error);
    }

    /**
     * The listener interfaces below each pair a success method with an onError taking CGError,
     * mirroring matching Delegate callbacks as separate types.
     */
    public interface OnGetAccountTypesListener {
        void onSuccess(Set<CGAccountType> accountTypes);

        void onError(CGError error);
    }

    public interface ResetMobilePasswordListener {
        public void onSuccess(String message);

        public void onError(CGError error);
    }

    public interface CountryCallingCodeListener {
        public void onSuccess(List<CountryCallingCodeBean> lists);

        public void onError(CGError error);
    }

    public interface SendSmsCodeListener {
        public void onSuccess(String message);

        public void onError(CGError error);
    }

    /**
     * Java runs instance field initializers before the constructor body, so this null is written
     * first and then replaced by the reflective lookup; being public, the field can also be read
     * or replaced from outside.
     */
    public CGAccountInterface cgAccountInterface = null;

    /**
     * Calls the static getInstance of the chosen class through ReflectionUtils with no parameter
     * types; if the returned object is not a CGAccountInterface the cast throws, which surfaces as
     * ExceptionInInitializerError the first time CGAccount is used.
     */
    private CGAccount() {
        // IS_CHINA is read only here, during construction of the singleton; changing it later has
        // no effect on which implementation this object uses.
        if (ContextConstantUtils.IS_CHINA) {
            this.cgAccountInterface = (CGAccountInterface) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.account.cn.CGAccountCNPresenter", "getInstance", (Class[]) null);
        } else {
            this.cgAccountInterface = (CGAccountInterface) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.account.CGAccountGlobalPresenter", "getInstance", (Class[]) null);
        }
    }

    public void confirmLogin(boolean confirm) {
        // Records the confirm flag at error level before the null check, so the answer appears in
        // the terminal log whether or not an implementation exists.
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("Login again is confirm, confirm status:" + confirm)
                .build());
        if (this.cgAccountInterface != null) {
            this.cgAccountInterface.confirmLogin(confirm);
        } else {
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()")
                    .build());
        }
    }

    /**
     * No locking is needed because the instance is built during class initialization, which the
     * JVM runs once under its own lock.
     */
    public static CGAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject mConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        this.moduleConfig = mConfig;
        this.cgAccountInterface.initialize(mConfig);
        this.moduleInitialized = true;
    }

}
