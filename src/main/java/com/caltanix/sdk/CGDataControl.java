/*
 * Holds the single static set of enabled modules that CGSdk fills during install, and fans user
 * login, logout, payment, trace and social events out to it, updating the current user in
 * ContextConstantUtils before or after as each event needs. callApi reaches a module method
 * through reflection from a "module.method" string. The social binding list and the verifiable
 * social types list are kept here as shared static state.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.internal.EnabledModules;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SDK 内部的分发中心：持有已启用的模块，把用户、数据与支付事件分发给它们
 */
public class CGDataControl {

    private static final String LOG_TAG = "CGDataControl";

    private static final EnabledModules enabledModules = new EnabledModules();

    private static List<String> socialBindList = new ArrayList<>();

    private static final List<String> verifiableSocialTypeList = new ArrayList<>();

    public static EnabledModules getEnabledModules() {
        return enabledModules;
    }

    /**
     * 反射调用 "模块名.方法名"，模块名不区分大小写；模块不存在时返回 null
     */
    public static Object callApi(String api, Class<?>[] types, Object... args) {
        // api must contain a dot; with none, indexOf gives -1 and substring throws. E.g.
        // "Account.getInfo" gives module "account" and method "getInfo".
        int dot = api.indexOf('.');
        String moduleName = api.substring(0, dot).toLowerCase(Locale.getDefault());
        for (Map.Entry<String, BaseModule> kv : enabledModules.entrySet()) {
            if (kv.getKey().toLowerCase(Locale.getDefault()).equals(moduleName)) {
                try {
                    // getMethod finds only public methods whose parameter types exactly match
                    // types; a missing method or an exception thrown inside it lands in the catch,
                    // so a null result can mean failure, a void method or a module that is not
                    // enabled.
                    Method method = kv.getValue().getClass().getMethod(api.substring(dot + 1), types);
                    return method.invoke(kv.getValue(), args);
                } catch (Exception e) {
                    log("callApi", CGLog.LogLevel.e, api + " failed: " + e);
                    return null;
                }
            }
        }
        log("callApi", CGLog.LogLevel.d, api + ": module not enabled");
        return null;
    }

    public static void logNewUser(String uid) {
        // Uid and the new-user flag are set before modules are told, so a module reading the
        // current user during onNewUser sees the new values.
        ContextConstantUtils.getCurrentUser().setUid(uid);
        ContextConstantUtils.getCurrentUser().setIsNewUser(true);
        enabledModules.onNewUser(uid);
    }

    public static void logUserLogin(String uid) {
        ContextConstantUtils.getCurrentUser().setUid(uid);
        enabledModules.onUserLogin(uid);
    }

    public static void logUserLogout() {
        // Modules are notified before the reset, so they can still read the outgoing user's data.
        enabledModules.onUserLogout();
        ContextConstantUtils.getCurrentUser().reset();
    }

    public static void traceData(String name, JSONObject data, int channelMask) {
        enabledModules.onTraceData(name, data, channelMask);
    }

    public static void loginSocial(String socialType, CGCallback callback) {
        enabledModules.onSocialLogin(socialType, callback);
    }

    public static void socialUserUpdate(String socialType, CGCallback callback) {
        enabledModules.onSocialUserUpdate(socialType, callback);
    }

    public static List<String> getSocialBindList() {
        return socialBindList;
    }

    public static void setSocialBindList(List<String> bindList) {
        // Replaces the list by reference; getSocialBindList hands out that same list, not a copy.
        socialBindList = bindList;
    }

    /**
     * Social types with which a user can prove who they are (account removal); the social module
     * adds the platforms that it signs in with.
     */
    public static List<String> getVerifiableSocialTypeList() {
        return verifiableSocialTypeList;
    }

    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        enabledModules.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    private static void log(String method, CGLog.LogLevel level, String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .methodName(method)
                .logLevel(level)
                .logs(msg)
                .build());
    }
}
