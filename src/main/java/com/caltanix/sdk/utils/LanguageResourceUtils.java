/*
 * Keeps the SDK's localized string table and the language it is for. setGameLanguage records the
 * chosen code, switches the active Resources locale and calls requestResource with the md5 kept
 * under "resource_md5". requestResourceMd5 refreshes that stored md5 from the CDN config and then
 * also calls requestResource. requestResource maps the language to a resource qualifier and serves
 * the table from the local database when present; otherwise it downloads the XML, converts it to
 * JSON, stores it and publishes it through setStringBean. On a download error, setDefaultResource
 * loads the table from a bundled asset instead, and getStringBean hands out whatever table is
 * current.
 */
package com.caltanix.sdk.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageResourceUtils implements Proguard {
    private static final String LOG_TAG = "LanguageResourceUtils";
    /**
     * Tag given to every bean built from bundled assets in setDefaultResource, in place of a
     * downloaded md5.
     */
    public static final String RESOURCE_MD5 = "cb98cefe9edc12b878739a2b26546e1a";
    /**
     * Null until setGameLanguageCode runs or getGameLanguageCode fills it lazily from the runtime
     * constants.
     */
    private static String gameLanguageCode = null;

    /**
     * Current string table; it is only assigned through setStringBean, so once set it is never
     * cleared back to null.
     */
    private static StringValuesBean stringBean;

    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setGameLanguage")
                .eTag("sdk-set-language")
                .eventParams("language :" + language)
                .logs("setGameLanguage language code = " + language)
                .build());
        // A null code skips the locale change, but requestResource still runs and falls back to
        // the device's default language.
        String languageCode = SystemUtil.getLanguageCode(language);
        setGameLanguageCode(languageCode);
        if (languageCode != null) {
            Resources resources = ContextConstantUtils.getActiveContext().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            // Only the two Chinese codes get a Locale with a country; any other code, e.g. "fr",
            // becomes a language-only Locale.
            if (languageCode.equals("zh_CN")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (languageCode.equals("zh_TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = new Locale(languageCode);
            }

            resources.updateConfiguration(config, dm);
        }
        // The stored md5 may still be null here if requestResourceMd5 has never saved one.
        String cacheMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
        requestResource(cacheMd5, languageCode);
    }

    /**
     * Resolves the table for one md5 and language: a cache hit is published at once, while a miss
     * starts an asynchronous GET, so the bean changes later on the network callback.
     */
    public static void requestResource(String md5, String langcode) {
        if(TextUtils.isEmpty(langcode)){
            langcode = Locale.getDefault().getLanguage();
        }
        String resourcelangcode = langcode;
        // Qualifier mapping, e.g. a bare "zh" with default country "CN" becomes "zh-rCN", with any
        // other country "zh-rTW"; codes with no special case, e.g. "fr", pass through unchanged.
        if(langcode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))){
            resourcelangcode = "pt-rBR";
        }else if(langcode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
            resourcelangcode = "zh-rCN";
        }else if(langcode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
            resourcelangcode = "zh-rTW";
        }else if(langcode.equals("zh")) {
            if(Locale.getDefault().getCountry().equals("CN")){
                resourcelangcode = "zh-rCN";
            }else {
                resourcelangcode = "zh-rTW";
            }
        }
        // The cache key is the md5 plus the qualifier, not the raw code, so "zh" and the
        // simplified Chinese code can share one stored table.
        if(CGDBInstance.getInstance().languageStrHasExist(md5,resourcelangcode)){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    String.format(Locale.getDefault(),"requestResource hasExist md5:%s,langcode:%s",md5,langcode));
            StringValuesBean strings = CGDBInstance.getInstance().getStringBean(md5,resourcelangcode);
            setStringBean(strings);
            return;
        }

        String url = RuntimeConstantsUtils.getResourceEndpoint(md5, resourcelangcode);
        // Effectively final copy that the anonymous listener can capture; the stored bean carries
        // the qualifier, matching the cache lookup key.
        final String finalLangCode = resourcelangcode;

        CGStringRequest stringRequest = new CGStringRequest(Request.Method.GET, url, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //得到请求到的xml字符串
                if (response == null) {
                    return;
                }
                //开始解析
                JSONObject jObj = new XmlToJson.Builder(response).build().toJson();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json:" + LogUtil.getJsonFormate(jObj.toString(), ""));
                try {
                    // A missing "resources" object or "string" array throws JSONException, which
                    // is caught below, leaving the current bean unchanged.
                    JSONObject resources = jObj.getJSONObject("resources");
                    JSONArray values = resources.getJSONArray("string");
                    StringValuesBean valuesBean = new StringValuesBean(md5, finalLangCode,values);
                    //添加词条
                    CGDBInstance.getInstance().addStringBean(valuesBean);
                    setStringBean(valuesBean);
                } catch (JSONException e) {
                    //解析失败
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:" + error.getMessage()).build());
                // Without the download, the strings bundled for this language are used.
                setDefaultResource();
            }
        });
        // Volley policy: 2500 ms first timeout, up to 2 retries, and a multiplier of 1.0 that
        // doubles the timeout each retry (2500, 5000, 10000 ms).
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        NetworkUtils.add(stringRequest);
    }

    /**
     * Fetches "<cdn url><environment>/config.json" and, on success, updates the stored md5 and
     * requests the matching string table; an error is only logged.
     */
    public static void requestResourceMd5() {
        String envString = RuntimeConstantsUtils.getResourceCdnUrl()+RuntimeConstantsUtils.getEnvironment() + "/config.json";
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");
        CGJsonRequest jsonRequest = new CGJsonRequest(Request.Method.GET, envString, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // 请求成功执行
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("%s", response.toString()));
                try {
                    if (response.has("resource")) {
                        JSONObject jsonObject = response.getJSONObject("resource");
                        if (jsonObject.has("md5")) {
                            String cacheMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
                            String resourcemd5 = jsonObject.getString("md5");
                            // Writes only when the md5 is new or differs, so an unchanged md5
                            // keeps the same cache key.
                            if (TextUtils.isEmpty(cacheMd5) || !cacheMd5.equals(resourcemd5)) {
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "resource_md5", resourcemd5);
                            }
                        }
                        // Re-read after the possible save, so a response with "resource" but no
                        // "md5" still uses the previously stored value.
                        String cacheMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
                        // With no md5 stored at all, no resource request is made.
                        if(!TextUtils.isEmpty(cacheMd5)){
                            requestResource(cacheMd5,getGameLanguageCode());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 请求失败执行
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:" + error.getMessage()).build());
            }
        });

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        NetworkUtils.add(jsonRequest);
    }

    /**
     * Loads fp__strings.xml from the app's assets for the current language, using the same
     * qualifier mapping as requestResource.
     */
    public static void setDefaultResource() {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("setDefaultResource call").build());
        try {
            String languageCode = getGameLanguageCode();
            if(TextUtils.isEmpty(languageCode)){
                languageCode = Locale.getDefault().getLanguage();
            }
            String resourcelangcode = languageCode;

            if(languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))){
                resourcelangcode = "pt-rBR";
            }else if(languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
                resourcelangcode = "zh-rCN";
            }else if(languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
                resourcelangcode = "zh-rTW";
            }else if(languageCode.equals("zh")) {
                if(Locale.getDefault().getCountry().equals("CN")){
                    resourcelangcode = "zh-rCN";
                }else {
                    resourcelangcode = "zh-rTW";
                }
            }
            String fileStr ;

            // E.g. a "zh" code under a "TW" default country gives
            // "res/values-zh-rTW/fp__strings.xml".
            fileStr = String.format("res/values-%s/fp__strings.xml",resourcelangcode);
            // The check uses the unmapped code, so only exactly "en" reads the base values folder.
            if("en".equals(languageCode)){
                fileStr = "res/values/fp__strings.xml";
            }
            InputStream stringsStream = ContextConstantUtils.getActiveContext().getAssets().open(fileStr);
            String strResultValue = LibIOUtils.toString(stringsStream, "UTF-8");
            JSONObject jObj = new XmlToJson.Builder(strResultValue)
                    .build()
                    .toJson();
            // Whatever the language, the bean is labelled with RESOURCE_MD5 and "en"; it is
            // published but never written to the database.
            StringValuesBean valuesBean = new StringValuesBean(RESOURCE_MD5, "en", jObj.getJSONObject("resources").getJSONArray("string"));
            setStringBean(valuesBean);
        } catch (Exception e) {
            // A missing asset or bad XML ends here and leaves the current bean as it was.
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: with no table yet it builds an empty one tagged with the stored md5 and
     * current language, without saving it.
     */
    public static StringValuesBean getStringBean() {
        String cacheMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
        if (stringBean == null) {
            return new StringValuesBean(cacheMd5, getGameLanguageCode(), new JSONArray());
        }
        return stringBean;
    }

    /**
     * A null bean is ignored, so the previous table stays in use.
     */
    public static void setStringBean(StringValuesBean bean) {
        if (bean != null) {
            LanguageResourceUtils.stringBean = bean;
        }
    }

    /**
     * An empty or null code is replaced from RuntimeConstantsUtils on each read, so setting null
     * just restores that default next time.
     */
    public static String getGameLanguageCode() {
        if (TextUtils.isEmpty(gameLanguageCode)) {
            gameLanguageCode = RuntimeConstantsUtils.getLanguageCode();
        }
        return gameLanguageCode;
    }

    public static void setGameLanguageCode(String gameLanguageCode) {
        LanguageResourceUtils.gameLanguageCode = gameLanguageCode;
    }
}
