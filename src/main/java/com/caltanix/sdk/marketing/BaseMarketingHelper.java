/*
 * Base class for marketing adapters: initialize is the one abstract step and may throw, while
 * every lifecycle, user, referrer, network and event hook is an empty method, so a helper
 * overrides only what it handles. traceRum is the one hook with behaviour here, passing a log to
 * the terminal logger.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

import java.util.Map;

/**
 * 营销 helper 基类：CGMarketing 按配置的 adapters 以 com.caltanix.sdk.marketing.&lt;name&gt;.CG&lt;Name&gt;Helper.getInstance()
 * 创建，以该 adapter 的配置初始化，并把模块收到的生命周期、用户与打点事件转给它；helper 按需覆写
 */
public abstract class BaseMarketingHelper implements Proguard {

    /** 初始化成功后保存的 helper 配置 */
    protected JSONObject helperConfig;
    /**
     * Flag a subclass can use to record that initialize succeeded; nothing in this class sets or
     * reads it.
     */
    protected boolean helperInitialized;

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    /**
     * channelMask is passed through as given; what its bits mean is left to each helper.
     */
    public void onTraceData(String name, JSONObject data, int channelMask) {
    }

    public void onSessionStart() {
    }

    public void onSesseionEnd() {
    }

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

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void netWorkConnection(boolean isConnect) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Event parameters arrive as a flat string map; this base version ignores them.
     */
    public void logCommonEvent(String eventName, Map<String, String> params) {
    }

    /**
     * 输出 helper 的日志
     */
    public void traceRum(CGNormalReportLog log) {
        // Null logs are skipped, so helpers can pass a log without checking it first.
        if (log != null) {
            LogUtil.terminal(log);
        }
    }
}
