/*
 * Public entry point of the SDK. install reads the game id and key from manifest meta-data, sets
 * the environment, then posts a signed config request; a good response is applied to shared state
 * in ContextConstantUtils, RuntimeConstantsUtils and the domain checker, and each listed module
 * present in the build is built by reflection, initialised and stored in EnabledModules before
 * sdkInstalled turns true. A failed request or config is retried once against the backup endpoint
 * when one is set. The remaining methods forward user, session and trace events to CGDataControl
 * or the enabled modules.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * SDK 入口：安装（拉取远程配置并创建其中的模块），以及用户、会话与数据上报的分发
 */
public class CGSdk {

    private static final String LOG_TAG = "CGSdk";

    /** 游戏 id 与签名 key 所在的 manifest meta-data */
    private static final String META_GAME_ID = "dd_sdk_game_id";
    private static final String META_GAME_KEY = "dd_sdk_game_key";

    /**
     * Written in the config response callback and read through isSdkInstalled; volatile makes the
     * write visible to any reading thread. It turns true only after applyConfig succeeds and is
     * never set back to false here.
     */
    private static volatile boolean sdkInstalled;

    public interface OnInstallSdkListener {
        void onSuccess();

        void onError(CGError error);
    }

    public static void setDebug(boolean isDebug) {
        LogUtil.setIsDebug(isDebug);
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * Read when a config attempt fails; if it is empty at that point, the failure goes straight to
     * the listener without a retry.
     */
    public static void setConfigEndpointBackup(String url) {
        RuntimeConstantsUtils.setConfigEndpointBackup(url);
    }

    /**
     * 安装 SDK：初始化上下文与运行环境，拉取远程配置（主地址失败时用备份地址），
     * 应用配置并创建其中列出的模块
     */
    public static void install(CGSettings settings, OnInstallSdkListener listener) {
        // Needs an activity already recorded by CGSDKApplication's lifecycle callbacks.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        ContextConstantUtils.initialize(activity, SystemUtil.getMetaData(META_GAME_ID), SystemUtil.getMetaData(META_GAME_KEY));
        boolean production = settings.getEnviromentType() == CGSettings.EnviromentType.Production;
        RuntimeConstantsUtils.setEnvironment(production ? "production" : "sandbox");
        RuntimeConstantsUtils.setProduction(production);
        // Reset so that each install may again fall back to the backup endpoint once.
        RuntimeConstantsUtils.setUseBackup(false);
        RuntimeConstantsUtils.update(settings);
        log("install", CGLog.LogLevel.d, "install with " + settings.toJsonString());
        requestConfig(RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()), listener);
    }

    private static void requestConfig(final String url, final OnInstallSdkListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("config_version", RuntimeConstantsUtils.getConfigVersion());
        params.put("platform", RuntimeConstantsUtils.getPlatform());
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        params.put("device_id", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()));
        params.put("service_name", "config");
        CGJsonRequest request = new CGJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // Accepted only when status is 1 and data is an object; anything else, such as
                // status 0 or missing data, goes to the failure path with the server's msg in the
                // reason.
                if (response.optInt("status") != 1 || data == null) {
                    onConfigFailed("config status " + response.optInt("status") + ": " + response.optString("msg"), listener);
                    return;
                }
                try {
                    applyConfig(data);
                } catch (Exception e) {
                    onConfigFailed("config not applied: " + e, listener);
                    return;
                }
                // Set only after every config step ran without throwing; a module that failed
                // inside createModule does not stop this.
                sdkInstalled = true;
                log("install", CGLog.LogLevel.d, "sdk installed with modules " + CGDataControl.getEnabledModules().keySet());
                listener.onSuccess();
            }
        }, error -> onConfigFailed("config request failed: " + error, listener));
        // The signature covers the params map built above.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    /**
     * 主地址失败后改用备份地址（仅一次）；都失败时回调错误
     */
    private static void onConfigFailed(String reason, OnInstallSdkListener listener) {
        // Trace: the primary request fails with a backup set, so useBackup turns true and the
        // backup is requested; if that also fails, useBackup is already true and the listener gets
        // code 1000 with the last reason.
        log("install", CGLog.LogLevel.e, reason);
        String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
        if (!RuntimeConstantsUtils.isUseBackup() && !TextUtils.isEmpty(backup)) {
            RuntimeConstantsUtils.setUseBackup(true);
            requestConfig(backup, listener);
            return;
        }
        listener.onError(CGError.createUnKnowError(CGError.ErrorUnspecific.getErrCode(), reason));
    }

    private static void applyConfig(JSONObject data) throws Exception {
        // Every key is optional: is_china falls back to false, and server_ts, country_code and
        // sdk_resource_cdn are applied only when present.
        ContextConstantUtils.IS_CHINA = data.optBoolean("is_china", false);
        if (data.has("server_ts")) {
            SystemUtil.setServerTs(data.getLong("server_ts"));
        }
        if (data.has("country_code")) {
            ContextConstantUtils.country_code = data.getString("country_code");
            CountryInfo.getInstance().onFetchCountryCodeResult(ContextConstantUtils.country_code);
        }
        JSONObject normalKV = data.optJSONObject("normal_kv");
        if (normalKV != null) {
            for (Iterator<String> keys = normalKV.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each normal_kv entry is stored as its raw JSON value; getCnMediaChannelId later
                // reads media_channel_id from here.
                ContextConstantUtils.setNormalKV(key, normalKV.get(key));
            }
        }
        String seid = data.optString("cg_seid");
        // An empty or missing cg_seid leaves the stored value and the request header as they were.
        if (!TextUtils.isEmpty(seid)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "cg_seid", seid);
            HashMap<String, String> header = new HashMap<>();
            header.put("cg-seid", seid);
            ContextConstantUtils.setRequestHeaderHM(header);
        }
        ContextConstantUtils.setFpcsToolsConfig(data.optJSONObject("tools"));
        JSONArray webConfig = data.optJSONArray("ddcommon_web_config");
        // A missing ddcommon_web_config is stored as the string "[]", so readers always get JSON
        // array text.
        ContextConstantUtils.setDdcommonWebConfig(webConfig != null ? webConfig.toString() : "[]");
        if (data.has("sdk_resource_cdn")) {
            RuntimeConstantsUtils.setResourceCdnUrl(data.getString("sdk_resource_cdn"));
        }

        CGDomainConnectivityChecker checker = CGDomainConnectivityChecker.getInstance();
        // Both checker switches default to true when the config leaves them out.
        checker.setMobileDomainCheckerDebug(data.optBoolean("mobile_domain_checker_debug", true));
        checker.setMobileOpenIpCheck(data.optBoolean("mobile_open_ip_check", true));
        if (data.has("ip_list")) {
            // ip_list is converted from an org.json object to a Gson object by serialising and
            // reparsing; getJSONObject throws if it is not an object, which fails the whole
            // config.
            checker.registerIPList(JsonParser.parseString(data.getJSONObject("ip_list").toString()).getAsJsonObject());
        }

        LanguageResourceUtils.setDefaultResource();
        LanguageResourceUtils.requestResourceMd5();

        JSONObject modules = data.optJSONObject("modules");
        if (modules != null) {
            for (Iterator<String> names = modules.keys(); names.hasNext(); ) {
                String name = names.next();
                // getJSONObject throws when a module's value is not an object, which aborts the
                // loop and fails the config; modules stored before that stay in EnabledModules.
                createModule(name, modules.getJSONObject(name));
            }
        }
    }

    /**
     * 模块类按约定为 com.caltanix.sdk.&lt;name&gt;.CG&lt;Name&gt;，以其 getInstance() 创建；
     * 不在本构建中的模块或初始化失败的模块会被跳过
     */
    private static void createModule(String name, JSONObject moduleConfig) {
        // E.g. name "account" gives class CGAccount in the sdk.account package; only the first
        // letter is upper-cased.
        String className = String.format(Locale.ROOT, "com.caltanix.sdk.%s.CG%s%s",
                name, name.substring(0, 1).toUpperCase(Locale.ROOT), name.substring(1));
        if (!ReflectionUtils.classExists(className)) {
            log("createModule", CGLog.LogLevel.w, "module " + name + " is not in this build");
            return;
        }
        try {
            // The module is stored only after initialize returns; a throw from getInstance, the
            // cast or initialize is logged and the module is left out.
            BaseModule module = (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
            module.initialize(moduleConfig);
            CGDataControl.getEnabledModules().put(name, module);
        } catch (Exception e) {
            log("createModule", CGLog.LogLevel.e, "module " + name + " failed: " + e);
        }
    }

    /**
     * 玩家进入游戏服：开始各模块的会话
     */
    public static void startGameServer() {
        CGBi.startGameServer();
        CGDataControl.getEnabledModules().onSessionStart();
    }

    /**
     * 国内媒体渠道 id，来自远程配置的 media_channel_id；没有时为 0
     */
    public static int getCnMediaChannelId() {
        Object id = ContextConstantUtils.getNormalKV("media_channel_id");
        // A numeric value is truncated to int, e.g. 12.0 gives 12; a string such as "12", a
        // missing key or any other type gives 0.
        return id instanceof Number ? ((Number) id).intValue() : 0;
    }

    /**
     * 把非致命异常作为崩溃事件上报
     */
    public static void reportExceptionToCrashlytics(Exception exception) {
        JsonObject crash = new JsonObject();
        crash.addProperty("message", exception.getMessage());
        // The cause message is null when the exception has no cause.
        crash.addProperty("cause", exception.getCause() != null ? exception.getCause().getMessage() : null);
        crash.addProperty("stack", android.util.Log.getStackTraceString(exception));
        log("reportExceptionToCrashlytics", CGLog.LogLevel.e, crash.toString());
        CGRumProxy.getInstance().appCrashEvent(crash);
    }

    public static void logNewUser(String uid) {
        CGDataControl.logNewUser(uid);
    }

    public static void logUserLogin(String uid) {
        CGDataControl.logUserLogin(uid);
    }

    public static void logUserLogout() {
        CGDataControl.logUserLogout();
    }

    public static void logUserInfoUpdate(UserInfo userInfo) {
        ContextConstantUtils.onUserInfoUpdate(userInfo);
        // Modules get the current user object from ContextConstantUtils after it has absorbed the
        // update, not the argument itself.
        CGDataControl.getEnabledModules().onUserInfoUpdate(ContextConstantUtils.getCurrentUser());
    }

    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        LanguageResourceUtils.setGameLanguage(language);
    }

    public static void traceData(String name, JSONObject data, int channelMask) {
        CGDataControl.traceData(name, data, channelMask);
    }

    private static void log(String method, CGLog.LogLevel level, String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .methodName(method)
                .logLevel(level)
                .logs(msg)
                .build());
    }
}
