/*
 * Tracks and changes the removal state of the logged-in account, and reports each step to the
 * delegate registered by the host app. Each public operation runs the same way: it checks the
 * region flag, the login state, its inputs and the removal status cached in local storage, then
 * sends one request through RequestHelper. It stores the status codes the server returns under two
 * storage keys and hands the result to the delegate on the main thread. State is shared between
 * calls: requestAvailableSocialList fills the social-type list that verifyUserIdentity checks, and
 * removeAccount and revokeAccountRemoval only run when the cached general status allows it. The
 * usual order is to query the status, list the usable social types, verify identity, and then
 * remove or revoke.
 */
package com.caltanix.sdk.account.removal.global;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.RequestHelper.OnRequestListenerErrorDataReceived;
import com.caltanix.sdk.account.removal.AccountRemovalBean;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGAccountRemovalInterface;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Only one instance exists, obtained through getInstance, so the delegate, the social-type list
 * and the cached status are shared by every caller in the process.
 */
public class CGRemoveAccountManager implements CGAccountRemovalInterface {

    private static final String LOG_TAG = "CGRemoveAccountManager";

    // Keys for the stored removal status
    public static final String REMOVE_STATUS_CODE = "remove_status_code";
    /**
     * Both REMOVE_STATUS_* keys are read and written in local storage as well as in server JSON,
     * so the names must match what the server sends in the non-China responses.
     */
    public static final String REMOVE_STATUS_CODE_GENERAL = "remove_status_code_general";
    /**
     * Sentinel for an unknown status. It is written to storage by clearAccountStatus, sent to
     * callbacks on every failure path, and used as the optInt fallback when a key is present but
     * holds no number.
     */
    public static final int REMOVE_STATUS_UNKNOW = -99;

    /**
     * Field names inside the remove_user object of the China branch. Their values are copied into
     * storage under the REMOVE_STATUS_* keys, so later reads of the cached status work the same in
     * both regions.
     */
    public static final String CODE = "code";
    public static final String CODE_GENERAL = "code_general";

    /**
     * Receiver of every result. It is read again inside each posted Runnable, so clearing it after
     * a post drops that pending result instead of delivering it.
     */
    private CGRemoveAccountDelegate delegate;
    /**
     * Static and shared. It is replaced each time China status data is parsed, and set to null on
     * logout and after a revoke succeeds.
     */
    public static CGAccountRemovalDetailInfo detailInfo;
    /**
     * Result of the last requestAvailableSocialList call. verifyUserIdentity accepts a social type
     * only when this list contains it, and refuses Express when the list is non-empty.
     */
    private List<CGAccountType> mAvailableSocialList = new ArrayList<>();

    /**
     * Bound to the main Looper when the class loads, so every delegate callback runs on the UI
     * thread, whatever thread the network listener used.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Always posts, even when already on the main thread, so the delegate is called after the
     * current call stack returns, never inside it.
     */
    public static void runInMain(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private CGRemoveAccountManager() {
    }

    /**
     * Holder idiom: the JVM initialises this nested class the first time getInstance touches it,
     * which builds the instance lazily and only once, with no explicit locking.
     */
    private static class SingleTon {
        private static final CGRemoveAccountManager instance = new CGRemoveAccountManager();
    }

    public static CGRemoveAccountManager getInstance() {
        return SingleTon.instance;
    }

    /**
     * Replaces any previous delegate; results already posted but not yet run go to whichever
     * delegate is set when they run.
     */
    public void setRemoveAccountDelegate(final CGRemoveAccountDelegate delegate) {
        this.delegate = delegate;
    }

    public CGRemoveAccountDelegate getDelegate() {
        return delegate;
    }

    /**
     * Writes to storage only the keys present in the response. A missing key leaves the cached
     * value unchanged rather than resetting it to unknown.
     */
    private void updateAccountRemovalStatus(JSONObject jsonObject) {
        //If no value exists, return the default value
        if (jsonObject.has(REMOVE_STATUS_CODE)) {
            int removeStatusValue = jsonObject.optInt(REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOW);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, removeStatusValue);
        }

        if (jsonObject.has(REMOVE_STATUS_CODE_GENERAL)) {
            int removeStatusCodeGeneral = jsonObject.optInt(REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOW);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, removeStatusCodeGeneral);
        }
    }

    /**
     * China variant: reads code and code_general into the same storage keys as the global path,
     * then rebuilds detailInfo from the time fields present.
     */
    private void updateAccountRemovalCNStatus(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        //If no value exists, return the default value
        if (jsonObject.has(CODE)) {
            int removeStatusValue = jsonObject.optInt(CODE);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, removeStatusValue);
        }

        if (jsonObject.has(CODE_GENERAL)) {
            int removeStatusCodeGeneral = jsonObject.optInt(CODE_GENERAL);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, removeStatusCodeGeneral);
        }

        // A new object is created even when no time field is present, so after this call
        // detailInfo is never null, though its fields may stay at their defaults.
        detailInfo = new CGAccountRemovalDetailInfo();
        try {
            if (jsonObject.has("application_time")) {
                // Server times are parsed as UTC and shown in the device time zone. A parse
                // failure jumps to the catch below, which keeps any fields already set and skips
                // the rest.
                detailInfo.applicationTime = utcToTime(jsonObject.optString("application_time"));
            }
            if (jsonObject.has("delete_time")) {
                detailInfo.deleteTime = utcToTime(jsonObject.optString("delete_time"));
            }
            if (jsonObject.has("surplus_time")) {
                detailInfo.surplusTime = jsonObject.optInt("surplus_time");
            }
            if (jsonObject.has("delay_time")) {
                detailInfo.delayTime = jsonObject.optInt("delay_time");
            }
        } catch (Exception e) {
            // The failure is only logged. detailInfo stays partly filled, and the status codes
            // saved above are kept.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGAccountRemovalDetailInfo createInfoFormString:%s", e.getMessage()));
        }

    }


    public CGAccountRemovalDetailInfo getAccountRemovalDetailInfo() {
        return detailInfo;
    }

    /**
     * Order matters only for the fields: the social list is cleared first, so a later
     * verifyUserIdentity for a social type fails until the list is requested again.
     */
    public void logout() {
        mAvailableSocialList = null;
        clearAccountStatus();
        detailInfo = null;
    }

    /**
     * Clear status
     */
    public void clearAccountStatus() {
        // Resets both cached codes to the unknown sentinel instead of deleting them. Later checks
        // that read them with a fallback of 2 will therefore see the sentinel, not the fallback.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOW);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOW);
    }


    public void reportToRum(String msg) {
        reportToRum(msg, null, null);
    }

    /**
     * Every message gets the module prefix. When an error is given, its JSON is appended, the
     * level is raised from debug to error and its code is attached. The request parameters, when
     * not empty, go in as event parameters.
     */
    public void reportToRum(String msg, String data, CGError error) {
        msg = "[RemoveAccount-QA] " + msg;
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum);
        if (error != null) {
            msg = msg + ", error:" + error.toJsonString();
            logLevel = CGLog.LogLevel.e;
            builder.errorCode(error.getErrCode());
        }
        if (!TextUtils.isEmpty(data)) {
            builder.eventParams(data);
        }
        builder.logLevel(logLevel).logs(msg);
        LogUtil.terminal(builder.build());
    }


    /**
     * External callback for requesting cancellation of account status interface
     */
    public void onRequestAccountRemovalStatusCallback(final String fpid, final CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, final int accountRemoveStatus, final CGError error) {
        // Drops the result when no delegate is set. Otherwise it checks again on the main thread,
        // in case the delegate was cleared before the Runnable ran.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRequestAccountRemovalStatusCallback(fpid, accountRemoveGeneralStatus, accountRemoveStatus, error);
                    }
                }
            });
        }
    }

    /**
     * Fetches the current removal status from the server. Success goes through
     * setAccountRemovalStatus, which stores the codes and notifies the delegate; failure notifies
     * with unknown statuses and the error.
     */
    public void requestAccountRemovalStatus() {
        reportToRum("requestAccountRemovalStatus start request");
        // When not logged in, no request is sent and the delegate gets unknown statuses with the
        // user id from ContextConstantUtils, since there is no session to read an fpid from.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("requestAccountRemovalStatus error:" + error.toJsonString());
            onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            return;
        }

        CGSessionBase session = CGAccount.getInstance().getSession();
        CGAccountType type = session.getAccountType();
        final String fpid = session.getFpid();

        final HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("method", "get_account_info");
        // Only social account types send social_type and platform_name. Express and other groups
        // send just game_id, fpid and method.
        if (type != null && CGAccountType.Group.Social.equals(type.getGroup())) {
            String socialPlatform = type.getSocialPlatform();
            // The platform string is sent unchanged except for "fb", which the request names
            // "fb-business". For example, a Facebook session sends social_type=fb-business.
            if (socialPlatform.equals("fb")) {
                socialPlatform = "fb-business";
            }
            params.put("social_type", socialPlatform);
            String platformName = session.getSnsName();
            if (!TextUtils.isEmpty(platformName)) {
                params.put("platform_name", platformName);
            }
        }

        OnRequestListenerErrorDataReceived listener = new OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject data) {
                reportToRum("requestAccountRemovalStatus:" + data, params.toString(), null);
                // The response is handed to setAccountRemovalStatus, which chooses between the
                // China and global field layouts.
                setAccountRemovalStatus(data);
            }

            @Override
            public void onErrorDataReceived(final CGError error, JSONObject data) {
                reportToRum("requestAccountRemovalStatus error:" + error.toJsonString(), params.toString(), error);
                // Stored codes are left as they were, because the error body is not parsed on this
                // path.
                onRequestAccountRemovalStatusCallback(fpid, CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            }
        };
        // The second argument is false here and for every other request in this class.
        RequestHelper.requestUrlErrorDataReceived(params, false, listener);


    }

    /**
     * Public so callers holding a status response can apply it directly. In China mode the codes
     * come from the nested remove_user object, and when that object is missing both stay at the
     * sentinel and nothing is stored; otherwise they come from the top level.
     */
    public void setAccountRemovalStatus(JSONObject data) {
        int userStatus = REMOVE_STATUS_UNKNOW;
        int accountStatus = REMOVE_STATUS_UNKNOW;
        if (ContextConstantUtils.IS_CHINA) {
            JSONObject removeUser = data.optJSONObject("remove_user");
            if (removeUser != null) {
                userStatus = removeUser.optInt(CODE, REMOVE_STATUS_UNKNOW);
                accountStatus = removeUser.optInt(CODE_GENERAL, REMOVE_STATUS_UNKNOW);
                // Also rebuilds the shared detailInfo from the same object, which the global
                // branch below does not do.
                updateAccountRemovalCNStatus(removeUser);
            }
        } else {
            //If no value exists, return the default value
            userStatus = data.optInt(REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOW);
            accountStatus = data.optInt(REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOW);
            // Caches the codes before the delegate is notified, so a removeAccount or
            // revokeAccountRemoval started from inside the callback sees the new general status.
            updateAccountRemovalStatus(data);
        }
        reportToRum(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s",
                ContextConstantUtils.IS_CHINA, userStatus, accountStatus));

        // The general code is mapped to the enum; the user-level code is passed as a raw int.
        onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.getStatusFromInt(accountStatus), userStatus, null);

    }

    /**
     * External interface callback for revoking account deletion status
     */
    public void onRevokeAccountRemovalCallback(final AccountRemovalBean bean) {
        // A null bean is dropped without notifying, as is any bean when no delegate is set.
        if (delegate != null && bean != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRevokeAccountRemovalCallback(bean.fpid, bean.accountRemoveGeneralStatus, bean.accountRemoveStatus, bean.error);
                    }
                }
            });
        }
    }

    @Override
    public void revokeAccountRemoval() {
        // In China mode, revocation is refused with CGMethodNotImplemented before any login or
        // status check. The RUM report carries ParamsError as its error while the delegate
        // receives CGMethodNotImplemented.
        if (ContextConstantUtils.IS_CHINA) {
            CGError cgError = CGError.CGMethodNotImplemented;
            reportToRum("revokeAccountRemoval start Request ,But the Chinese version does not support it :" + cgError.toJsonString(), null, CGError.ParamsError);
            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
            bean.error = cgError;
            onRevokeAccountRemovalCallback(bean);
            return;
        }

        reportToRum("revokeAccountRemoval: start request");
        // Sends the result to the delegate on the main thread through
        // onRevokeAccountRemovalCallback.
        revokeAccountRemoval(new RemovalCallBack() {
            @Override
            public void callback(AccountRemovalBean bean) {
                onRevokeAccountRemovalCallback(bean);
            }
        });

    }

    /**
     * Region-independent overload: it does not check IS_CHINA itself. Early failures call
     * removalCallBack at once on the caller's thread; request results call it from the listener. A
     * null callback is allowed and simply gets no result.
     */
    public void revokeAccountRemoval(final RemovalCallBack removalCallBack) {
        reportToRum("revokeAccountRemoval RemovalCallBack start request");
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("revokeAccountRemoval error:" + error.toJsonString(), null, error);
            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
            bean.error = error;
            if (removalCallBack != null) {
                removalCallBack.callback(bean);
            }
            return;
        }

        // Reads the cached general status, falling back to 2 when nothing is stored. Revocation is
        // allowed only when it maps to Removing, so the status must have been fetched or set by a
        // removal first.
        int removeStatusGeneral = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, 2);
        CGAccountRemoveGeneralStatus generalState = CGAccountRemoveGeneralStatus.getStatusFromInt(removeStatusGeneral);
        if (!CGAccountRemoveGeneralStatus.Removing.equals(generalState)) {
            CGError error = CGAccountError.CurrentAccountStatus();
            reportToRum("revokeAccountRemoval error:" + error.toJsonString(), null, error);
            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
            bean.error = error;
            if (removalCallBack != null) {
                removalCallBack.callback(bean);
            }
            return;
        }

        // Captured as final so both listener branches report the fpid the request was sent for,
        // even if the session changes meanwhile.
        final String fpidTemp = CGAccount.getInstance().getSession().getFpid();

        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "cancelRemove");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpidTemp);
        params.put("os", "android");

        OnRequestListenerErrorDataReceived errorDataReceived = new OnRequestListenerErrorDataReceived() {

            @Override
            public void onSuccess(JSONObject data) {
                reportToRum("revokeAccountRemoval:" + data, params.toString(), null);

                // Here optInt has no fallback, so a missing code is reported as 0.
                // updateAccountRemovalStatus, by contrast, leaves a missing key's cached value
                // untouched.
                final int removeStatusCode = data.optInt(REMOVE_STATUS_CODE);
                final int removeStatusGeneral = data.optInt(REMOVE_STATUS_CODE_GENERAL);
                updateAccountRemovalStatus(data);

                AccountRemovalBean bean = new AccountRemovalBean();
                bean.fpid = fpidTemp;
                bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(removeStatusGeneral);
                bean.accountRemoveStatus = removeStatusCode;

                // A successful revoke invalidates the removal details, so
                // getAccountRemovalDetailInfo returns null until the status is fetched again.
                detailInfo = null;
                if (removalCallBack != null) {
                    removalCallBack.callback(bean);
                }
            }

            @Override
            public void onErrorDataReceived(final CGError error, JSONObject data) {
                reportToRum("revokeAccountRemoval error:" + error.toJsonString(), params.toString(), error);
                // An error response can still carry status codes, which are cached when present;
                // the caller still receives unknown statuses with the error.
                if (data != null) {
                    updateAccountRemovalStatus(data);
                }

                AccountRemovalBean bean = new AccountRemovalBean();
                bean.fpid = fpidTemp;
                bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
                bean.error = error;

                if (removalCallBack != null) {
                    removalCallBack.callback(bean);
                }
            }
        };
        RequestHelper.requestUrlErrorDataReceived(params, false, errorDataReceived);
    }


    /**
     * External Interface Callback - Query List of Available Social Account Types interface
     * onRequestValidSocialListCallback
     */
    private void onRequestValidSocialListCallback(final List<CGAccountType> typeList, final CGError error) {
        // Same posting pattern as the other callbacks: no delegate means the result is dropped.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRequestValidSocialListCallback(typeList, error);
                    }
                }
            });
        }
    }

    /**
     * Produces the social types that can be used to verify identity: the caller's list intersected
     * with the verifiable types, then with the types bound to the account.
     */
    @Override
    public void requestAvailableSocialList(List<CGAccountType> typeList) {
        // China mode fails at once with a null list, before any login check.
        if (ContextConstantUtils.IS_CHINA) {
            CGError cgError = CGError.CGMethodNotImplemented;
            reportToRum("requestAvailableSocialList start Request ,But the Chinese version does not support it :" + cgError.toJsonString(), null, CGError.ParamsError);
            onRequestValidSocialListCallback(null, cgError);
            return;
        }


        reportToRum("requestAvailableSocialList start Request :" + typeList);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("requestAvailableSocialList error:" + error.toJsonString(), null, error);
            onRequestValidSocialListCallback(null, error);
            return;
        }

        // An empty or null request list fails before any filtering, so the intersection below
        // always starts from at least one entry.
        if (typeList == null || typeList.size() == 0) {
            CGError error = CGAccountError.CGAccountTypeListIsNull();
            reportToRum("requestAvailableSocialList error:" + error.toJsonString(), null, error);
            onRequestValidSocialListCallback(null, error);
            return;
        }

        // Copied so that retainAll does not change the caller's list.
        List<CGAccountType> verifiableSocialList = new ArrayList<>(typeList);

        // The first intersection keeps only types on the verifiable list. Matching uses
        // CGAccountType.equals, so only entries that CGAccountType.fromString can parse take part.
        verifiableSocialList.retainAll(stringListToCGAccountTypeList(CGDataControl.getVerifiableSocialTypeList()));
        if (verifiableSocialList.size() == 0) {
            CGError error = CGAccountError.UnmatchedSocialType();
            reportToRum("requestAvailableSocialList error:" + error.toJsonString(), null, error);
            onRequestValidSocialListCallback(null, error);
            return;
        }

        // The second intersection can leave an empty list. Unlike the first, that is not an error:
        // the empty list is stored and returned as a success. For example, a request of [A, B, C]
        // with verifiable [B, C] and bound [C] yields [C], while bound [] yields [] with no error.
        verifiableSocialList.retainAll(stringListToCGAccountTypeList(CGDataControl.getSocialBindList()));
        // Stored for verifyUserIdentity. An empty list here lets the Express path pass, and a
        // non-empty one blocks it.
        mAvailableSocialList = verifiableSocialList;

        reportToRum("requestAvailableSocialList resultList:" + verifiableSocialList);
        onRequestValidSocialListCallback(verifiableSocialList, null);
    }

    /**
     * Never returns null. Null or empty input gives an empty list, and blank or unparsable strings
     * are skipped, so duplicates in the input stay duplicates.
     */
    private List<CGAccountType> stringListToCGAccountTypeList(List<String> array) {
        List<CGAccountType> list = new ArrayList<>();
        if (array != null && array.size() != 0) {
            for (String s : array) {
                if (!TextUtils.isEmpty(s)) {
                    CGAccountType type = CGAccountType.fromString(s);
                    if (type != null) {
                        list.add(type);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Exported interface callback - Authentication user identity interface
     */
    private void onVerifyUserIdentityCallback(final CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo, final CGError error) {
        // Delivers either account info or an error; every call site passes exactly one of them as
        // non-null.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onVerifyUserIdentityCallback(cgBaseRemovalAccountInfo, error);
                    }
                }
            });
        }
    }


    /**
     * Checks run in a fixed order: region, null data, login, null account type, then the account
     * type decides the path. The Express path answers without a request; a social type goes
     * through a social login and a server token check.
     */
    @Override
    public void verifyUserIdentity(final CGRemovalAccountVerifyData data) {
        if (ContextConstantUtils.IS_CHINA) {
            CGError cgError = CGError.CGMethodNotImplemented;
            reportToRum("verifyUserIdentity start Request ,But the Chinese version does not support it :" + cgError.toJsonString(), null, CGError.ParamsError);
            onVerifyUserIdentityCallback(null, cgError);
            return;
        }

        // The null check comes before the RUM report below, which calls data.toJsonString.
        if (data == null) {
            CGError error = CGAccountError.CGErrorMissingParams();
            reportToRum("verifyUserIdentity error:" + error.toJsonString(), null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }

        reportToRum("verifyUserIdentity start request,accountType is " + data.toJsonString());

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("verifyUserIdentity error:" + error.toJsonString(), null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }

        if (data.getAccountType() == null) {
            CGError error = CGAccountError.AccountTypeError();
            reportToRum("verifyUserIdentity accountType is null", null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }


        // Express is accepted only when no usable social types were found by the last
        // requestAvailableSocialList, or when it was never called or logout cleared the list.
        if (CGAccountType.Express.equals(data.getAccountType())) {
            if (mAvailableSocialList != null && mAvailableSocialList.size() > 0) {
                CGError error = CGAccountError.AccountTypeError();
                reportToRum("verifyUserIdentity-AccountType is Express but mAvailableSocialList is not null", null, error);
                onVerifyUserIdentityCallback(null, error);
                return;
            }

            reportToRum("verifyUserIdentity accountType is Express");

            // Built locally from the current user id and the caller's region, with no server
            // check.
            CGBaseRemovalAccountInfo accountInfo = new CGGlobalRemovalAccountInfo();
            accountInfo.setFpid(ContextConstantUtils.getUserId());
            accountInfo.setRegion(data.getRegion());
            accountInfo.setAccountType(data.getAccountType());
            onVerifyUserIdentityCallback(accountInfo, null);


        } else if (mAvailableSocialList != null && mAvailableSocialList.contains(data.getAccountType())) {
            // The social login key is the lower-cased social type. Only types present in
            // mAvailableSocialList reach this branch.
            String key = data.getAccountType().getSocialType().toLowerCase();
            CGDataControl.loginSocial(key, new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    reportToRum("verifyUserIdentity loginSocial, userProfile:" + userProfile);
                    // The login profile is only a proof of login. checkSnsToken then asks the
                    // server which fpid owns that social account.
                    checkSnsToken(data, userProfile);
                }

                @Override
                public void onError(final CGError error) {
                    reportToRum("verifyUserIdentity loginSocial fail,CGError:" + error.toJsonString(), null, error);
                    onVerifyUserIdentityCallback(null, error);
                }
            });
        } else {
            // Types missing from the list fail here, as does any social type when the list is
            // null.
            CGError error = CGAccountError.AccountTypeError();
            reportToRum("verifyUserIdentity mAvailableSocialList cannot contains " + data.getAccountType(), null, error);
            onVerifyUserIdentityCallback(null, error);
        }

    }

    /**
     * Sends the social login token to the server and succeeds only when the fpid it returns equals
     * the current user id.
     */
    private void checkSnsToken(final CGRemovalAccountVerifyData cgRemovalAccountVerifyData, JSONObject userProfile) {
        // With org.json, optString returns an empty string for a missing key, so these parameters
        // are always present, though possibly empty.
        String accessToken = userProfile.optString("access_token");
        String uid = userProfile.optString("uid");

        final HashMap<String, String> params = new HashMap<>();

        params.put("method", "checkSnsToken");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("access_token", accessToken);
        // Joins the social platform and uid with a colon. For example, platform "fb" and uid "123"
        // give "fb:123"; this request does not apply the fb-business rewrite.
        params.put("platform_id", String.format("%s:%s", cgRemovalAccountVerifyData.getAccountType().getSocialPlatform(), uid));
        params.put("os", "android");

        // Optional credentials are added only when the profile has them. The profile's email and
        // name are sent as platform_email and platform_name.
        if (userProfile.has("access_token_secret")) {
            params.put("access_token_secret", userProfile.optString("access_token_secret"));
        }
        if (userProfile.has("auth_code")) {
            params.put("auth_code", userProfile.optString("auth_code"));
        }
        if (userProfile.has("player_id")) {
            params.put("player_id", userProfile.optString("player_id"));
        }
        if (userProfile.has("email")) {
            params.put("platform_email", userProfile.optString("email"));
        }
        if (userProfile.has("name")) {
            params.put("platform_name", userProfile.optString("name"));
        }

        RequestHelper.OnRequestListenerErrorDataReceived errorDataReceived = new RequestHelper.OnRequestListenerErrorDataReceived() {

            @Override
            public void onSuccess(final JSONObject data) {
                reportToRum("checkSnsToken:" + data, params.toString(), null);

                CGBaseRemovalAccountInfo accountInfo = null;
                CGError error = null;
                String returnedFpid = data.optString("fpid");
                // Guards against verifying with a social account that belongs to another player.
                // An empty or missing fpid in the response also fails here.
                if (ContextConstantUtils.getUserId().equals(returnedFpid)) {
                    accountInfo = new CGGlobalRemovalAccountInfo();
                    accountInfo.setFpid(data.optString("fpid"));
                    accountInfo.setRegion(cgRemovalAccountVerifyData.getRegion());
                    accountInfo.setAccountType(cgRemovalAccountVerifyData.getAccountType());
                    onVerifyUserIdentityCallback(accountInfo, null);
                } else {
                    // Reuses the account-type error with an extra message to mark the fpid
                    // mismatch.
                    error = CGAccountError.AccountTypeError();
                    error.setExtra("Login fpid is different from the current fpid");
                    onVerifyUserIdentityCallback(null, error);
                }

            }

            @Override
            public void onErrorDataReceived(final CGError error, JSONObject data) {
                reportToRum("checkSnsToken error:" + error.toJsonString(), params.toString(), error);
                // No stored state changes on failure; only the delegate is notified.
                onVerifyUserIdentityCallback(null, error);
            }
        };

        RequestHelper.requestUrlErrorDataReceived(params, false, errorDataReceived);

    }

    /**
     * Used by every removeAccount path, including the early failures, which all report the current
     * user id and unknown statuses.
     */
    private void onRemoveAccountCallback(final String fpid, final CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, final int accountRemoveStatus, final CGError error) {
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRemoveAccountCallback(fpid, accountRemoveGeneralStatus, accountRemoveStatus, error);
                    }
                }
            });
        }
    }

    /**
     * Asks the server to start removing the account. Before any request it requires a non-China
     * build, a login, info whose fpid matches the current user, a cached general status of Normal,
     * and a well-formed email.
     */
    @Override
    public void removeAccount(final CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo) {
        // As in the other operations, the RUM report carries ParamsError while the delegate
        // receives CGMethodNotImplemented.
        if (ContextConstantUtils.IS_CHINA) {
            CGError cgError = CGError.CGMethodNotImplemented;
            reportToRum("removeAccount start Request ,But the Chinese version does not support it :" + cgError.toJsonString(), null, CGError.ParamsError);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, cgError);
            return;
        }


        reportToRum("RemoveAccount start request");
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("RemoveAccount error:" + error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            return;
        }

        if (cgBaseRemovalAccountInfo == null) {

            CGError error = CGAccountError.CGErrorMissingParams();
            reportToRum("RemoveAccount error:" + error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            return;

        }

        // Falls back to 2 when nothing is cached. Removal needs this to map to Normal, while
        // revocation needs Removing, so the two are never both allowed from the same cached value.
        int removeStatusGeneral = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, 2);
        CGAccountRemoveGeneralStatus generalState = CGAccountRemoveGeneralStatus.getStatusFromInt(removeStatusGeneral);
        // The fpid check ties the removal to the info produced by verifyUserIdentity for this
        // user. Info built for another user, or before a login switch, is refused.
        if (!ContextConstantUtils.getUserId().equals(cgBaseRemovalAccountInfo.getFpid()) || !CGAccountRemoveGeneralStatus.Normal.equals(generalState)) {
            CGError error = CGAccountError.IncorrectDeletionProcess();
            reportToRum("RemoveAccount error:" + error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            return;
        }

        String email = cgBaseRemovalAccountInfo.getEmail();
        if (TextUtils.isEmpty(email)) {
            CGError error = CGAccountError.EmailIsNull();
            reportToRum("RemoveAccount error:" + error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            return;
        }

        // Android's built-in email pattern. A blank address is caught above with its own error
        // code, so the two failures can be told apart.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CGError error = CGAccountError.EmailFormatIncorrect();
            reportToRum("RemoveAccount error:" + error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            return;
        }


        final HashMap<String, String> params = new HashMap<>();

        params.put("method", "removeUser");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("email", email);
        // The account type is taken from the verified info, not the session, and uses the same
        // fb-business rewrite as the status query.
        CGAccountType type = cgBaseRemovalAccountInfo.getAccountType();
        if (type != null && CGAccountType.Group.Social.equals(type.getGroup())) {
            String socialPlatform = type.getSocialPlatform();
            if (socialPlatform.equals("fb")) {
                socialPlatform = "fb-business";
            }
            params.put("social_type", socialPlatform);
        }

        OnRequestListenerErrorDataReceived errorDataReceived = new OnRequestListenerErrorDataReceived() {

            @Override
            public void onSuccess(final JSONObject data) {
                reportToRum("RemoveAccount:" + data, params.toString(), null);
                // The new codes are cached before the delegate hears of them, so the cached
                // general status moves away from Normal when the server says so, and a second
                // removeAccount is refused.
                updateAccountRemovalStatus(data);

                // With no fallback, a missing code is read as 0 here, even though the cached value
                // for that key is left unchanged.
                final int removeStatusCode = data.optInt(REMOVE_STATUS_CODE);
                final int removeStatusGeneral = data.optInt(REMOVE_STATUS_CODE_GENERAL);

                // The fpid reported comes from the response, not from the request.
                onRemoveAccountCallback(data.optString("fpid"), CGAccountRemoveGeneralStatus.getStatusFromInt(removeStatusGeneral), removeStatusCode, null);

            }

            @Override
            public void onErrorDataReceived(final CGError error, JSONObject data) {
                reportToRum("RemoveAccount error:" + error.toJsonString(), params.toString(), error);
                // Codes in an error body are still cached, which can change what later
                // removeAccount or revokeAccountRemoval calls allow.
                if (data != null) {
                    updateAccountRemovalStatus(data);
                }
                onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            }

        };

        RequestHelper.requestUrlErrorDataReceived(params, false, errorDataReceived);

    }

    /**
     * Used by the overload of revokeAccountRemoval that takes a callback, so callers can get the
     * bean directly instead of through the delegate.
     */
    public interface RemovalCallBack {
        public void callback(AccountRemovalBean bean);
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" UTC time to the same pattern in the device's default time
     * zone. It throws ParseException on input that does not fit. For example, 12:00:00 UTC becomes
     * 20:00:00 on a device at UTC+8.
     */
    public static String utcToTime(String time) throws ParseException {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Only the parser is pinned to UTC; the formatter below keeps the default zone, and that
        // difference does the conversion.
        originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = originalFormat.parse(time);

        // Builds new formatters on each call, because SimpleDateFormat instances are not
        // thread-safe and these are not shared.
        DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return targetFormat.format(date);
    }
}
