/*
 * Singleton module that loads Firebase helper classes by name from its configuration and forwards
 * activity lifecycle calls to them. initialize reads the "adapters" array and lowercases each
 * name. For each one it takes that name's config object, gets the helper's singleton by
 * reflection, initializes it and registers it in firebaseHelpers. The lifecycle methods then call
 * every registered helper. The first failing adapter ends the loop: the failure is only logged,
 * moduleInitialized stays false, and helpers registered before it stay in the map and keep
 * receiving lifecycle calls.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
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
 * <p>firebase module</p>
 */
public class CGFirebase extends BaseModule  {


    private static final CGFirebase instance;
    /**
     * Keyed by lowercased helper name. HashMap order is unspecified, so helpers get lifecycle
     * calls in no fixed order. A repeated name initializes the helper again and replaces the
     * earlier entry.
     */
    private Map<String, BaseFirebaseHelper> firebaseHelpers;

    static {
        instance = new CGFirebase();
        // SUB_MODULE_VERSION is not a compile-time constant and is assigned only after this block
        // runs, so this block must not read it; LOG_TAG is a constant and already available.
        mLogUtil = new CGLogUtil("firebase", CGFirebase.LOG_TAG);
    }

    private CGFirebase() {
        firebaseHelpers = new HashMap<>();
    }

    public static CGFirebase getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        try {
            // A missing or non-array "adapters" key throws JSONException, caught below, leaving no
            // helpers registered.
            JSONArray helperArray = config.getJSONArray("adapters");

            for (int i = 0; i < helperArray.length(); i++) {
                // The lowercased name is also the key read from config, so config keys must be
                // lowercase; for example "Crashlytics" in adapters needs a "crashlytics" object.
                String helperName = helperArray.getString(i).toLowerCase(Locale.getDefault());
                JSONObject helperConfig = config.getJSONObject(helperName);
                BaseFirebaseHelper firebaseHelper = getHelper(helperName);
                // Initialized before put, so a helper whose initialize throws is never registered.
                firebaseHelper.initialize(helperConfig);
                firebaseHelpers.put(helperName, firebaseHelper);
            }

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("Enabled helpers: " + firebaseHelpers.keySet())
                    .build());

            // Reached only when every listed adapter loaded and initialized.
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("firebase Module initialize failed")
                    .build());
        }
    }

    private BaseFirebaseHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase(Locale.getDefault());
        // Builds the helper class from its name, e.g. "crashlytics" gives
        // com.caltanix.sdk.firebase.crashlytics.CGCrashlyticsHelper. An empty name throws on
        // charAt(0).
        String className = String.format(Locale.getDefault(),
                "com.caltanix.sdk.firebase.%s.CG%c%sHelper", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // A class that is not a BaseFirebaseHelper fails this cast with ClassCastException, which
        // initialize catches and logs.
        return (BaseFirebaseHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        // Does nothing until initialize has registered at least one helper, since the map starts
        // empty.
        for (String key : firebaseHelpers.keySet()) {
            BaseFirebaseHelper firebaseHelper = firebaseHelpers.get(key);
            firebaseHelper.onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : firebaseHelpers.keySet()) {
            BaseFirebaseHelper firebaseHelper = firebaseHelpers.get(key);
            firebaseHelper.onStop();
        }

    }

    @Override
    public void onPause() {
        for (String key : firebaseHelpers.keySet()) {
            BaseFirebaseHelper firebaseHelper = firebaseHelpers.get(key);
            firebaseHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : firebaseHelpers.keySet()) {
            BaseFirebaseHelper firebaseHelper = firebaseHelpers.get(key);
            firebaseHelper.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every helper receives every result; none is filtered by request code.
        for (String key : firebaseHelpers.keySet()) {
            BaseFirebaseHelper firebaseHelper = firebaseHelpers.get(key);
            firebaseHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * <p>模块的 LOG_TAG</p>
     */
    private final static String LOG_TAG = "CGFirebase";

    /**
     * <p>模块的子版本号</p>
     */
    private final static String SUB_MODULE_VERSION = String.format(Locale.getDefault(),
            "%s.%s", "7.0.23.0", "0");


    /**
     * <p>模块的 CGLogUtil</p>
     */
    private static CGLogUtil mLogUtil;

}
