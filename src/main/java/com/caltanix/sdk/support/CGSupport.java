/*
 * Loads the support helpers named in the module config by reflection, keeps each one that
 * initializes, and forwards lifecycle and user events to all of them. initialize must run first:
 * until then the helper map is empty, so every forwarding method does nothing and isHelperEnabled
 * is false. Helpers are stored under their aliased lowercase name, which is the key
 * isHelperEnabled expects. openSupportMethod bypasses the map and resolves a helper class by name.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support模块：按配置中的adapters通过反射加载各个支持helper，并将生命周期和用户事件分发给它们。
 */

public class CGSupport extends BaseModule {
    private static final String LOG_TAG = "CGSupport";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.12.0", 0);

    /**
     * Eagerly created singleton; the helper map lives on it, so all callers share one set of
     * helpers.
     */
    private static final CGSupport instance = new CGSupport();
    private static CGLogUtil mLogUtil = new CGLogUtil("support", LOG_TAG);

    /**
     * Keyed by aliased lowercase helper name; HashMap iteration has no set order, so helpers
     * receive each event in an unspecified order.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();

    private CGSupport() {
    }

    /**
     * 获取CGSupport类实例
     *
     */
    public static CGSupport getInstance() {
        return instance;
    }

    @Override
    public void initialize(final JSONObject moduleConfig) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // A config without "adapters" throws out of initialize, and moduleInitialized stays false.
        JSONArray jsonArray = moduleConfig.getJSONArray("adapters");
        for (int i = 0; i < jsonArray.length(); i++) {
            String key = jsonArray.getString(i).toLowerCase(Locale.getDefault());
            // This is read with the name before aliasing, so a listed "Rate" needs its settings
            // under "rate". The lookup sits outside the try, so a listed adapter with no config
            // object aborts the whole loop and leaves moduleInitialized false.
            JSONObject keyConfig = moduleConfig.getJSONObject(key);
            if ("rate".equals(key)) {
                key = "rating";
            }
            if ("bot".equals(key)) {
                key = "robot";
            }
            // Failures to load or initialize one helper are caught here so the remaining adapters
            // still load; the failed helper is left out of the map.
            try {
                BaseSupportHelper helper;
                helper = getHelper(key);
                helper.initialize(keyConfig);
                // Example: a listed "Bot" is registered as "robot", so isHelperEnabled("robot") is
                // true and isHelperEnabled("bot") is false.
                supportHelpers.put(key, helper);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Support Module initialize failed").build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + supportHelpers.keySet()).build());
        moduleInitialized = true;
    }

    // 按名称反射获取 com.caltanix.sdk.support.<name>.CG<Name>Helper 的单例
    private static BaseSupportHelper getHelper(final String key) {
        // Lowercasing again lets openSupportMethod callers pass any case.
        String keyLower = key.toLowerCase(Locale.getDefault());
        // Example: "rating" resolves to
        // com.caltanix.sdk.support.rating.CGRatingHelper.getInstance(). An empty key throws
        // here on charAt(0).
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(String.format("com.caltanix.sdk.support.%s.CG%c%sHelper", keyLower, Character.toUpperCase(keyLower.charAt(0)), keyLower.substring(1)), "getInstance", null);
    }

    @Override
    public void onStart() {
        for (String key : supportHelpers.keySet()) {
            // An exception thrown by one helper propagates and skips the helpers not yet reached.
            supportHelpers.get(key).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onDestroy();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void onUserLogin(String cid) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onUserLogin(cid);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String cid) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onNewUser(cid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isHelperEnabled(String helper) {
        return isModuleInitialized() && supportHelpers.containsKey(helper);
    }

    /**
     * 通过反射调用指定helper上的无参方法。
     *
     */
    public static void openSupportMethod(String key, String methodName) {
        // The helper is resolved by class name rather than from the map, so it need not be
        // registered, and the "rate"/"bot" aliases do not apply. Only public no-argument methods
        // are found. The three reflective failures are printed and swallowed, and any other
        // exception propagates to the caller.
        try {
            BaseSupportHelper helper;
            helper = getHelper(key);
            helper.getClass().getMethod(methodName).invoke(helper);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
