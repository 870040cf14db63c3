/*
 * Base class for support-module helpers: initialize is abstract and may throw, and every
 * lifecycle, user, install-referrer and activity-result hook is an empty method, so a helper
 * overrides only the events it handles.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

/**
 * Support 模块的 helper 基类：CGSupport 按配置的 adapters 反射创建
 * com.caltanix.sdk.support.&lt;name&gt;.CG&lt;Name&gt;Helper，以其配置初始化，并把生命周期和用户事件转给它；
 * 子类按需覆写
 */
public abstract class BaseSupportHelper {

    /**
     * 以 helper 自己的配置（support 配置中以其名字为键的对象）初始化
     */
    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void onUserLogout() {
    }

    public void onNewUser(String uid) {
    }

    /**
     * Receives the context and intent of an install-referrer broadcast as passed in; the base
     * version does nothing with them.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
