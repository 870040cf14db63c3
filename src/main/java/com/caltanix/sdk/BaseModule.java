/*
 * Base type of every SDK module: CGSdk builds each module named in the remote config, calls
 * initialize with that module's config object and stores it in EnabledModules, after which
 * CGDataControl and CGSDKApplication route user, payment, trace, session and network events to it.
 * Every hook except initialize has an empty or false default, so a module overrides only the ones
 * it handles.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

import java.util.Map;

/**
 * SDK 模块基类：由 CGSdk 按远程配置创建并保存在 EnabledModules 中，各模块按需覆写这些回调
 */
public abstract class BaseModule implements Proguard {

    /**
     * Not set by this class; a subclass sets it itself once its initialize work is done.
     */
    protected boolean moduleInitialized;

    /** 模块的远程配置，由 initialize 保存 */
    protected JSONObject moduleConfig;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * 以模块的远程配置初始化
     */
    public abstract void initialize(JSONObject moduleConfig) throws Exception;

    public boolean isUserLoginRequired() {
        return false;
    }

    public boolean isHelperEnabled(String helper) {
        return false;
    }

    /**
     * Reached through CGDataControl.logNewUser, after the current user's uid and new-user flag are
     * already set.
     */
    public void onNewUser(String uid) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void logCommonEvent(String eventName, Map<String, String> params) {
    }

    public void onSocialLogin(String type, CGCallback callback) {
    }

    public void onSocialUserUpdate(String type, CGCallback callback) {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
    }

    public void onSessionStart() {
    }

    public void onSesseionEnd() {
    }

    public void onTraceData(String name, JSONObject data, int channelMask) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void netWorkConnection(boolean connect) {
    }
}
