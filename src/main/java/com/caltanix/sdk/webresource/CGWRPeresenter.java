/*
 * Works out which index.html a web app should load, and updates that app's web files from a
 * server. One shared instance holds the web_config section of the tools config. It also holds two
 * concurrent maps keyed by app name: the version last resolved for loading, and whether a download
 * is running. A path lookup prefers an unpacked version under the files directory, as recorded in
 * local storage, and otherwise falls back to the copy in assets. An update sends the stored or
 * asset version to the version_info endpoint. When the server offers a different version with the
 * same first character, it downloads and unzips that version, then records it as current.
 */
package com.caltanix.sdk.webresource;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.FileUtil;
import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.ZipUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CGWRPeresenter {
    /**
     * Local storage key for an app's current version; for appName "game" it becomes
     * "web_game_current_version".
     */
    public static final String WEB_DEFAULT_CURRENT_TAG = "web_%s_current_version";
    private static final String LOG_TAG = CGWebResourceManager.class.getSimpleName();
    /**
     * Fallback page bundled in assets, used whenever no unpacked version can be served.
     */
    private static final String WEB_DEFAULT_INDEX_PATH = "file:///android_asset/%s/dist/index.html";
    /**
     * Unpacked page path, filled with the files directory, the app name and the version, in that
     * order.
     */
    private static final String WEB_CURRENT_INDEX_PATH = "%s/WebResource/%s/%s/dist/index.html";
    private static final String SDK_WEB_VERSION = "sdk_web_version";
    private static final String WEB_APP_NAME = "web_app_name";
    private static final String WEB_RESOURCE = "web_resource";
    private static final String WEB_CONFIG = "web_config";
    private static final String ONLINE_UPDATE = "online_update";
    /**
     * Reported for config blocks, app name or major version mismatches, response parse errors and
     * unzip failures.
     */
    public static final int CGERROR_FAIL_NOT_RETRY = 1361;
    /**
     * Reported for null responses, status 0, incomplete data, network errors and download
     * failures.
     */
    public static final int CGERROR_FAIL_RETRY = 1362;
    /**
     * Stays null when the tools config is absent or has no web_config, which turns off the
     * online_update gate in requestWebVersionInfo.
     */
    private JSONObject mWebConfig = null;

    /**
     * Private so that the holder class creates the only instance; it reads web_config once and
     * creates the two per-app maps.
     */
    private CGWRPeresenter() {
        try {
            JSONObject fpcsToolsConfig = ContextConstantUtils.getFpcsToolsConfig();
            if (fpcsToolsConfig != null && fpcsToolsConfig.has(WEB_CONFIG)) {
                mWebConfig = fpcsToolsConfig.getJSONObject(WEB_CONFIG);
            }
            loadVersion = new ConcurrentHashMap<String, String>(5);
            IsDownLoadingHM = new ConcurrentHashMap<String, Boolean>(5);
        } catch (JSONException e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("CGInnerPeresenter")
                    .logs("CGInnerPeresenter Construction error：" + e.getMessage())
                    .build());
        }
    }


    /**
     * The instance is built when CGWRPeresenterHolder is first loaded, which the JVM does on the
     * first call here.
     */
    public static CGWRPeresenter getInstance() {
        return CGWRPeresenter.CGWRPeresenterHolder.INSTANCE;
    }

    /**
     * Returns null for an empty name. It returns the asset page when no version is stored, when
     * the stored version's index.html is missing, or when any exception occurs. Otherwise it
     * returns the unpacked path.
     */
    protected String getWebResourcePathWithWebAppName(String appName){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getWebResourcePathWithWebAppName");
        if (TextUtils.isEmpty(appName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("getWebResourcePathWithWebAppName")
                    .logs("[error] appName is null or empty string!")
                    .build());
            return null;
        }

        String defaultPath  = String.format(WEB_DEFAULT_INDEX_PATH, appName);
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getWebResourcePathWithWebAppName defaultPath:" + defaultPath);
            Context activeContext = ContextConstantUtils.getActiveContext();
            String currentHtmlPath = createWebResourcePath(appName);
            // An empty string means no update has been recorded for this app.
            String currentVersion = LocalStorageUtils.retrieve(activeContext, String.format(WEB_DEFAULT_CURRENT_TAG, appName), "");
            if (TextUtils.isEmpty(currentHtmlPath)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getWebResourcePathWithWebAppName")
                        .logs(String.format("[error] %s use default path(%s).", appName, defaultPath))
                        .build());
                return defaultPath;
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getWebResourcePathWithWebAppName")
                        .logs("currentHtmlPath :" + currentHtmlPath)
                        .build());
                // Remembers the version being served; downloadZip uses it as the fallback current
                // version when storage has none.
                loadVersion.put(appName, currentVersion);
                // A recorded version without its index.html is dropped from the map and from
                // storage. Later lookups and updates then start again from the asset version.
                if (!hasFile(currentHtmlPath)) {
                    loadVersion.remove(appName);
                    // storage clear for have no file error;
                    LocalStorageUtils.wipe(activeContext, String.format(WEB_DEFAULT_CURRENT_TAG, appName));
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("getWebResourcePathWithWebAppName")
                            .logs(String.format("[error] %s currentversion(%s) not has index.html,clear version storage.", appName, currentVersion))
                            .build());
                    return defaultPath;
                }
            }
            return currentHtmlPath;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getWebResourcePathWithWebAppName return null");
            // Any failure while resolving falls back to the asset page, never to null.
            return defaultPath;
        }

    }

    /**
     * A null callback throws instead of failing quietly, because every result is delivered through
     * it. The version sent to the server is the asset's sdk_version, replaced by the stored
     * current version when one exists. For example, asset "1.0.0" with stored "1.2.0" sends
     * "1.2.0".
     */
    void updateWebResourceWithWebAppName(String appName, CGWebResourceManager.CGSWebResourceOnlineUpdateCallback callback) {
        if(callback == null){
            throw new RuntimeException("updateWebResourceWithWebAppName callback is null!");
        }
        if (TextUtils.isEmpty(appName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("updateWebResourceWithWebAppName")
                    .logs("[error] appname is null.")
                    .build());
            callback.OnWebResourceResult(appName, CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, "[error] appname is null."));
            return;
        }

        // Null when the asset config.json is missing, unreadable or has no sdk_version.
        String defaultTag = getDefaultWebVersion(ContextConstantUtils.getActiveContext(), appName);
        String currentAppNameVersion = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), String.format(WEB_DEFAULT_CURRENT_TAG, appName), "");
        if(!TextUtils.isEmpty(currentAppNameVersion)){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("updateWebResourceWithWebAppName")
                    .logs(String.format("currentAppNameVersion:%s", currentAppNameVersion))
                    .build());
            defaultTag = currentAppNameVersion;
        }
        requestWebVersionInfo(appName, defaultTag, callback);
    }

    /**
     * Builds the unpacked index.html path from the stored version. For files dir F, app "game" and
     * version "1.2.0" the result is "F/WebResource/game/1.2.0/dist/index.html". It returns null
     * when no version is stored or an exception occurs; it does not check that the file exists.
     */
    String createWebResourcePath(String appName) {
        try {
            Context activeContext = ContextConstantUtils.getActiveContext();
            String currentVersion = LocalStorageUtils.retrieve(activeContext, String.format(WEB_DEFAULT_CURRENT_TAG, appName), "");
            if(!TextUtils.isEmpty(currentVersion)){
                String currentHtmlPath = String.format(WEB_CURRENT_INDEX_PATH, activeContext.getFilesDir(), appName, currentVersion);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getWebResourcePathWithWebAppName")
                        .logs("currentHtmlPath :" + currentHtmlPath)
                        .build());
                return currentHtmlPath;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the online_update gate, picks the web environment, then sends a signed request with
     * the given version. Every response path and the error listener answer through the callback,
     * on whatever thread Volley delivers to.
     */
    private void requestWebVersionInfo(final String appName, final String version, final CGWebResourceManager.CGSWebResourceOnlineUpdateCallback callback) {
        String gameId = ContextConstantUtils.getGameId();
        // Updates are allowed by default. Only an explicit online_update of false under
        // web_config.web_resource.<appName> blocks them. A missing key makes getBoolean throw, and
        // the catch leaves canUpdate true.
        boolean canUpdate = true;
        if (mWebConfig != null && mWebConfig.has(WEB_RESOURCE)) {
            try {
                JSONObject webJson = mWebConfig.getJSONObject(WEB_RESOURCE);
                if (webJson.has(appName)) {
                    JSONObject webAppNameJson = webJson.getJSONObject(appName);
                    if (webAppNameJson != null) {
                        canUpdate = webAppNameJson.getBoolean(ONLINE_UPDATE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!canUpdate) {
                callback.OnWebResourceResult(appName, CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, "[error] fpcs config :canUpdate false ."));
                return;
            }
        }
        // Defaults to "production". It is replaced by env_info from this app's entry in the
        // ddcommon web config when that entry has the key. A parse failure of that config keeps
        // the default.
        String environment = "production";
        try {
            JSONObject productJson = getWebAppDDcommonConfig(appName, ContextConstantUtils.getDdcommonWebConfig());
            if (productJson != null && productJson.has("env_info")) {
                environment = productJson.optString("env_info", RuntimeConstantsUtils.getEnvironment());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removes every occurrence of "config" from the current environment's config endpoint,
        // then appends the service path. For example, "host/config/" becomes
        // "host/web/version_info".
        String requestUrl = String.format("%sweb/version_info", RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).replace("config", ""));
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "updateWebResourceWithWebAppName requestUrl:" + requestUrl);
        Map<String, String> params = new HashMap<>();
        params.put("game_id", gameId);
        params.put(SDK_WEB_VERSION, version);
        params.put(WEB_APP_NAME, appName);
        params.put("web_environment", environment);
        params.put("service_name", "web/version_info");
        // All parameters must be in place before setAuth below, because the signature is computed
        // over this same map.
        params.put("device_id", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()));
        CGJsonRequest request = new CGJsonRequest(requestUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    callback.OnWebResourceResult(appName, CGError.createUnKnowError(CGERROR_FAIL_RETRY, "[error] NullResponse."));
                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "updateWebResourceWithWebAppName response:" + response.toString());
                try {
                    int status = response.getInt("status");
                    // Status 0 is a server-side failure, reported as retryable with the server's
                    // msg.
                    if (status == 0) {   //失败导致
                        String msg = response.optString("msg", "UnknownError!");
                        callback.OnWebResourceResult(appName, CGError.createUnKnowError(CGERROR_FAIL_RETRY, msg));
                        return;
                    }

                    JSONObject webDataJson = response.optJSONObject("data");
                    // Continue only when data has a non-empty app name, version and CDN URL;
                    // anything less falls to the incomplete-data branch.
                    boolean isAvailableJson = checkAvailableWebInfoByResponse(webDataJson);
                    if (isAvailableJson) {
                        String serverAppName = webDataJson.getString(WEB_APP_NAME);
                        String serVersion = webDataJson.getString(SDK_WEB_VERSION);
                        String cdnUrl = webDataJson.getString("web_cdn_url");

                        // Server and local versions match, so the callback gets success with a
                        // null error and nothing is downloaded.
                        if (serVersion.equals(version)) {
                            callback.OnWebResourceResult(appName, null);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs(String.format("request web version equal local version:%s", serVersion))
                                    .build());
                        } else if (serverAppName.equals(appName)) {
                            // Only the first character is compared. Local "1.2.0" to server
                            // "1.3.0" downloads, because both start with '1'. Server "2.0.0" is
                            // refused with NOT_RETRY.
                            String upBeginVersion = serVersion.substring(0, 1);
                            String originalBeginVersion = version.substring(0, 1);
                            if (upBeginVersion.equals(originalBeginVersion)) {
                                downloadZip(serVersion, appName, cdnUrl, callback);
                            } else {
                                //could not update anthorisation
                                CGError webError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, String.format("updateWebResourceWithWebAppName upBeginversion:%s != originalBeginVersion:%s", upBeginVersion, originalBeginVersion));
                                callback.OnWebResourceResult(appName, webError);
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .logs(webError.toJsonString())
                                        .build());
                            }
                        } else {
                            //服务端返回的应用名与请求的不一致，结束下载。
                            CGError webError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, String.format("updateWebResourceWithWebAppName appname incorrect error, server app name:%s != local appName:%s", serverAppName, appName));
                            // A reply for a different app is never downloaded, and retrying would
                            // not change that.
                            callback.OnWebResourceResult(appName, webError);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs(webError.toJsonString())
                                    .build());
                        }
                    } else {   //data 缺失或字段不完整
                        // The raw data JSON is used as the message when present, so the log shows
                        // which field was missing.
                        String errorMsg = "[error] NullData.";
                        if (webDataJson != null) {
                            errorMsg = webDataJson.toString();
                        }
                        CGError webError = CGError.createUnKnowError(CGERROR_FAIL_RETRY, errorMsg);
                        callback.OnWebResourceResult(appName, webError);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(webError.toJsonString())
                                .build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // JSON parse errors and other thrown exceptions are reported as not worth
                    // retrying.
                    CGError webError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, e.getMessage());
                    callback.OnWebResourceResult(appName, webError);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .logs(webError.toJsonString())
                            .build());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Timeouts and HTTP or connection failures from Volley are reported as retryable.
                CGError webError = CGError.createUnKnowError(CGERROR_FAIL_RETRY, error.getMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(webError.toJsonString())
                        .build());
                callback.OnWebResourceResult(appName, webError);
            }
        });
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        final int REQUEST_TIME_OUT_MS = 20000;
        final int DEFAULT_NUM_RETRY = 1;
        // 20 second timeout with one retry; a backoff multiplier of 1 keeps the retry at 20
        // seconds too.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, DEFAULT_NUM_RETRY, 1f));
        NetworkUtils.add(request);
    }

    /**
     * Returns true only when all three fields are present and non-empty. The null fallbacks make a
     * missing key count as empty.
     */
    public boolean checkAvailableWebInfoByResponse(JSONObject json) {
        if (json == null) {
            return false;
        }

        String appName = json.optString(WEB_APP_NAME, null);
        String sdkVersionName = json.optString(SDK_WEB_VERSION, null);
        String cdnUrl = json.optString("web_cdn_url", null);

        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(sdkVersionName) || TextUtils.isEmpty(cdnUrl)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Parses the ddcommon string as a JSON array and returns the first object whose web_app_name
     * equals webAppName, or null if none does. A malformed string throws JSONException, and an
     * element that is not an object makes the cast throw.
     */
    public JSONObject getWebAppDDcommonConfig(String webAppName, String ddcommonWebConfig) throws JSONException {
        JSONArray webInfosJson = new JSONArray(ddcommonWebConfig);
        int sizeWebInfoJson = webInfosJson.length();
        for (int i = 0; i < sizeWebInfoJson; i++) {
            JSONObject webApp = (JSONObject) webInfosJson.get(i);
            if (webApp.has(WEB_APP_NAME) && webAppName.equals(webApp.optString(WEB_APP_NAME))) {
                return webApp;
            }
        }
        return null;
    }

    /**
     * Reads sdk_version from assets/<appName>/dist/config.json; it returns null on any read or
     * parse failure or when the key is absent.
     */
    String getDefaultWebVersion(Context context, String appName) {
        String defaultWebVersion = null;
        String configPath = String.format("%s/dist/config.json", appName);
        try {
            String jsonConfig = LibIOUtils.toString(context.getAssets().open(configPath), "UTF-8");
            if (!TextUtils.isEmpty(jsonConfig)) {
                JSONObject configJson = new JSONObject(jsonConfig);
                if (configJson.has("sdk_version")) {
                    defaultWebVersion = configJson.optString("sdk_version");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultWebVersion;
    }


    /**
     * Ignores the request, without calling back, while this app already has a download marked as
     * running. Otherwise it marks one, cleans up the app's directory and downloads the zip on a
     * new thread. It unpacks into the version folder and records the version, then clears the mark
     * on success or failure.
     */
    private void downloadZip(final String version, final String appName, final String zipUrl, final CGWebResourceManager.CGSWebResourceOnlineUpdateCallback callback) {
        if (IsDownLoadingHM.containsKey(appName) && IsDownLoadingHM.get(appName)) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("[downloadZip] return, %s is downloading. ", appName));
            return;
        }
        IsDownLoadingHM.put(appName, new Boolean(true));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = ContextConstantUtils.getCurrentActivity();
                // baseName is "<files>/WebResource/<app>/", and path adds "/<version>/" beneath
                // it.
                String baseName = String.format("%s/" + "WebResource"+ "/%s/", context.getFilesDir(), appName);
                final String path = String.format(baseName + "/%s/", version);
                // Uses the stored version, or the version last resolved for loading when storage
                // has none.
                String iCurrentVersion = LocalStorageUtils.retrieve(context, String.format(CGWRPeresenter.WEB_DEFAULT_CURRENT_TAG, appName), loadVersion.get(appName));
                // Passes the version in use to FileUtil.deleteDirectory along with the app's base
                // directory before the new version is fetched.
                FileUtil.deleteDirectory(new File(baseName), iCurrentVersion);
                new FileDownLoad(zipUrl, path, appName, new FileDownLoad.Callback() {
                    @Override
                    public void success(String filePath) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("cgid download file success:" + filePath)
                                .build());
                        File file = new File(filePath);
                        try {
                            ZipUtils.upZipFile(file, path);
                            // The version is saved only after unzip succeeds, so a failed unzip
                            // leaves the previous version current for path lookups.
                            LocalStorageUtils.save(context, String.format(WEB_DEFAULT_CURRENT_TAG, appName), version);
                            callback.OnWebResourceResult(appName, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("cgid unzip error:" + e.getMessage())
                                    .build());
                            CGError webError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, e.getMessage());
                            callback.OnWebResourceResult(appName, webError);
                        }

                        // Clearing the mark here, and again after a failed download, lets the next
                        // update for this app start a download.
                        IsDownLoadingHM.put(appName, new Boolean(false));
                    }

                    @Override
                    public void fail() {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("cgid download file fail")
                                .build());
                        // A failed download is retryable and leaves the stored version unchanged.
                        CGError webError = CGError.createUnKnowError(CGERROR_FAIL_RETRY, "cgid download file fail");
                        callback.OnWebResourceResult(appName, webError);

                        IsDownLoadingHM.put(appName, new Boolean(false));
                    }
                }).start();
            }
        }).start();
    }

    /**
     * True when the path exists at all, whether it is a file or a directory.
     */
    private boolean hasFile(String filePath) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "hasFile path:" + filePath);
        File file = new File(filePath);
        return file.exists();
    }


    /**
     * App name to the version last handed out for loading; written and read across the lookup and
     * download threads.
     */
    private ConcurrentHashMap<String, String> loadVersion = null;
    /**
     * App name to whether a download is in progress; true from the start of downloadZip until its
     * download callback finishes.
     */
    private ConcurrentHashMap<String, Boolean> IsDownLoadingHM = null;

    /**
     * Holds the single instance that getInstance returns.
     */
    private static class CGWRPeresenterHolder {
        private static final CGWRPeresenter INSTANCE = new CGWRPeresenter();
    }
}
