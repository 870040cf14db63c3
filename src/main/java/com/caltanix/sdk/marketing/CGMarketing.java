/*
 * Runs the marketing module as one shared instance that loads the helpers named in its
 * configuration and forwards lifecycle, session, user, network and event callbacks to them.
 * initialize reads the "adapters" array, resolves each name to a helper through getHelper,
 * initializes it with its own config object and stores it in marketingHelpers under the
 * lower-cased name. Each forwarding method loops over that map, so only helpers whose setup
 * finished receive callbacks, in the HashMap's unspecified order. An adapter that fails is logged
 * and skipped without stopping the others.
 */
package com.caltanix.sdk.marketing;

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

public class CGMarketing extends BaseModule {
    private static final String LOG_TAG = "CGMarketing";
    /**
     * The %s.%s format appends a ".0" sub-version to the base string.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.21.0", 0);

    private static final CGMarketing instance = new CGMarketing();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", "CGMarketing");
    /**
     * Filled only by initialize; a repeated adapter name keeps one entry, the helper stored last.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();

    private CGMarketing() {
    }

    public static CGMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // getJSONArray throws when "adapters" is absent or not an array, and that exception leaves
        // initialize before moduleInitialized is set.
        JSONArray adpaters = params.getJSONArray("adapters");

        String adapterName;
        JSONObject adapterConfig;
        BaseMarketingHelper module;
        for (int i = 0; i < adpaters.length(); i++) {
            try {
                adapterName = adpaters.getString(i).toLowerCase(Locale.getDefault());
                // The survey adapter takes no config and gets an empty object; every other name
                // needs a JSON object under the same lower-cased key in params, or getJSONObject
                // throws and that adapter is skipped.
                if ("survey".equals(adapterName)) {
                    adapterConfig = new JSONObject();
                } else {
                    adapterConfig = params.getJSONObject(adapterName);
                }
                module = getHelper(adapterName);
                // A helper is stored only after its initialize returns normally, so one that
                // throws never receives forwarded callbacks.
                if (null != module) {
                    module.initialize(adapterConfig);
                    marketingHelpers.put(adapterName, module);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Marketing Module initialize failed：" + e.getMessage()).build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + marketingHelpers.keySet()).build());
        // Set even when no helper loaded, in which case every forwarding method does nothing.
        moduleInitialized = true;
    }

    /**
     * Builds the helper's class name and calls its static getInstance through ReflectionUtils; the
     * exceptions declared here reach initialize, which logs them, and a null result is skipped
     * there.
     */
    private BaseMarketingHelper getHelper(String adapterName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        adapterName = adapterName.toLowerCase(Locale.getDefault());
        // For example "survey" maps to com.caltanix.sdk.marketing.survey.CGSurveyHelper; an
        // empty name throws here from charAt(0).
        String className = String.format("com.caltanix.sdk.marketing.%s.CG%c%sHelper", adapterName, Character.toUpperCase(adapterName.charAt(0)), adapterName.substring(1));
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onTraceData(String traceData, JSONObject errData, int dataType) {
        // Each forwarding loop looks the helper up by key; stored values are not null, since
        // initialize puts only non-null helpers.
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onTraceData(traceData, errData, dataType);
        }
    }

    @Override
    public void onSessionStart() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onSessionStart();
        }
    }

    @Override
    public void onSesseionEnd() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onSesseionEnd();
        }
    }

    @Override
    public void onStart() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String adapterName : marketingHelpers.keySet()) {
            // Helpers stay in the map after onDestroy, so later callbacks still reach them.
            marketingHelpers.get(adapterName).onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uuid) {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onUserLogin(uuid);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String uuid) {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onNewUser(uuid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("network_change:onNetWorkConnect-market").build());
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).netWorkConnection(isConnect);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String adapterName : marketingHelpers.keySet()) {
            marketingHelpers.get(adapterName).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logCommonEvent(String eventName, Map<String,String> params){
        for (String adapterName : marketingHelpers.keySet()) {
            BaseMarketingHelper module = marketingHelpers.get(adapterName);
            // Every loaded helper gets the same eventName and the same params map, so a helper
            // that changes the map changes what later helpers see.
            if (null != module) {
                module.logCommonEvent(eventName, params);
            }
        }
    }
}
