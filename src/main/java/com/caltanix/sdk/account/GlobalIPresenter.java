/*
 * Declares the account operations a presenter offers: authentication, login, binding of account
 * types, password change and reset, SMS codes, social info updates and deactivation.
 * getTokenMobile takes a TokenCallBack, whose two methods carry either a token string or a
 * CGError. sendSmsCodeOnListener reports through a CGAccount.SendSmsCodeListener.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface GlobalIPresenter {

    /**
     * Callback for getTokenMobile: the success method receives the token string and the error
     * method a CGError.
     */
    interface TokenCallBack {
        void onTokenCallBackSuccess(String token);
        void onTokenCallBackError(CGError error);
    }

    void authenticate(CGAccountType accountType, Map<String, String> params);
    void getTokenMobile(MobileLoginBean mobileLoginBean, String cacheToken, TokenCallBack tokenCallBack);
    void tryBindElseLoginCgid(CGAccountType accountType, String cgid, String cgidKey);
    void bind(final CGAccountType accountType, Map<String, String> params);

    void login(final CGAccountType accountType, Map<String, String> params);
    void changePassword(final String oldPassword, String newPassword);
    void resetPassword(String params);

    void tryBindElseLogin(final CGAccountType accountType);
    void sendSmsCodeOnListener(final String fpid, String lang, String role, final CGAccount.SendSmsCodeListener listener);
    void socialUserInfoUpdate(final JSONObject userInfo);
    void socialReLogin();
    void tryLogin(final CGAccountType accountType, final Map<String, String> params);
    void bindSocialInfo(final boolean isSnsLogin);

    void bindPGS();
    void bindOrLoginWithConfirm(final CGAccountType type);
    void checkSocialwithFpid(String authId, CGCallback callback);
    void deActive();

}
