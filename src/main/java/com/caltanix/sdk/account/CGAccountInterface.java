/*
 * Declares the operations an account implementation must offer: setup from a JSON config plus a
 * delegate, login and bind in several forms, email and mobile account flows, session queries, and
 * forwarding of Android activity callbacks. Only isUserLoggedIn and getSession return values;
 * every other method returns nothing.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface CGAccountInterface {
    /**
     * Declared to throw Exception, so an implementation may reject a configuration by throwing
     * instead of returning a status.
     */
    void initialize(JSONObject configJson) throws Exception;

    void setDelegate(CGAccount.Delegate delegate);

    void login();

    void login(final CGAccountType accountType);

    void login(final CGAccountType accountType, Map<String, String> options);

    void bind();

    void bind(final CGAccountType accountType);

    void bind(final CGAccountType accountType, Map<String, String> options);

    void bindOrLoginWithConfirm(final CGAccountType accountType);

    void tryBindElseLogin(final CGAccountType accountType);

    void register(String email, String password);

    void resetPassword(String email);

    void tryBindElseLoginCgid(String cgid, String token);

    boolean isUserLoggedIn();

    void logout();

    void confirmLogin(boolean forceSwitch);

    CGSessionBase getSession();

    void showUserCenter();

    void bindSocialInfo(final boolean showConfirm);

    /**
     * Takes the same parameters as the Activity callback, so a host activity can pass its
     * arguments straight through.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode,
                                    String[] permissions,
                                    int[] grantResults);

    /**
     * Lifecycle hooks that match the Activity methods of the same names, for the host to call from
     * its own.
     */
    void onResume();

    void onPause();

    void onDestroy();

    void onStart();

    void onStop();

    void userOnlineMonitor(boolean enable);

    void loginWithPGSPrior();

    //connectmobile interface
    void sendSmsCode(final String mobile, String csc, String type);

    void bindMobile(final MobileLoginBean info);

    void resetMobilePassword(final MobileLoginBean info);

    void registerMobile(final MobileLoginBean info);

    void loginMobile(String mobile, String csc, String password);

    void countryCallingCode();

    void createNewExpressAccount();

}
