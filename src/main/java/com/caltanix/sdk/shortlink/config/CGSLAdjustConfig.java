/*
 * Describes an Adjust-type short link, keeping every field in the inherited Gson mJsonObject
 * alongside the inherited request URL mRequestUrl. Because the constructor is private, the nested
 * Builder is the only way to get an instance. The Builder seeds os=android and type=adjust, and
 * each of its setters adds a key only when the value is non-empty. The getters read keys back and
 * return "" when a key is absent, and getParamsJson serializes the whole object as the request
 * parameters. isAvailable checks the request URL and four ids, and collects the names of any that
 * are missing into a message.
 */
package com.caltanix.sdk.shortlink.config;

import android.text.TextUtils;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

public class CGSLAdjustConfig extends CGShortLinkBaseConfig {
    protected static final String LOG_TAG = "CGSLAdjustConfig";

    /// Scene 类型
    public static final String SCENE = "scene";
    /// Ad Campaign ID / Name
    public static final String CAMPAIGN = "campaign";
    /// Ad Set ID / Name
    public static final String ADGROUP = "adgroup";
    /// Ad Creative ID / Name
    public static final String CREATIVE = "creative";

    /// Adjust IOS Tracking code
    public static final String TRACKING_CODE_IOS = "adjust_trace_code_ios";

    /// Adjust Android Tracking code
    public static final String TRACKING_CODE_ANDROID = "adjust_trace_code_android";

    /**
     * Private so that only Builder can create instances, which guarantees mJsonObject is assigned
     * before any getter reads it.
     */
    private CGSLAdjustConfig(){

    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        // Contains the os and type keys seeded by the Builder plus every key a setter added;
        // nothing is ever removed.
        return mJsonObject.toString();
    }

    @Override
    public String getDomain() {
        // This Builder has no setter that writes host, and the same holds for deep_link,
        // app_store_id, package_name and ios_bundle_id, so these getters return "" for configs
        // built here.
        if (mJsonObject.has("host")) {
            return mJsonObject.get("host").getAsString();
        }
        return "";
    }

    @Override
    public String getBaseLink() {
        if (mJsonObject.has("deep_link")) {
            return mJsonObject.get("deep_link").getAsString();
        }
        return "";
    }

    @Override
    public String getPayLoad() {
        if (mJsonObject.has("payload")) {
            return mJsonObject.get("payload").getAsString();
        }
        return "";
    }

    @Override
    public String getAppleAppStoreId() {
        if (mJsonObject.has("app_store_id")) {
            return mJsonObject.get("app_store_id").getAsString();
        }
        return "";
    }

    @Override
    public String getAndroidPackageName() {
        if (mJsonObject.has("package_name")) {
            return mJsonObject.get("package_name").getAsString();
        }
        return "";
    }

    @Override
    public String getIosBundleId() {
        if (mJsonObject.has("ios_bundle_id")) {
            return mJsonObject.get("ios_bundle_id").getAsString();
        }
        return "";
    }

    @Override
    public String getSenderId() {
        if (mJsonObject.has("sender_id")) {
            return mJsonObject.get("sender_id").getAsString();
        }
        return "";
    }

    /**
     * The private getters for app_id, data_version and game_id are read only by isAvailable.
     */
    private String getAppId() {
        if (mJsonObject.has("app_id")) {
            return mJsonObject.get("app_id").getAsString();
        }
        return "";
    }

    private String getDataVersion() {
        if (mJsonObject.has("data_version")) {
            return mJsonObject.get("data_version").getAsString();
        }
        return "";
    }

    private String getGameId() {
        if (mJsonObject.has("game_id")) {
            return mJsonObject.get("game_id").getAsString();
        }
        return "";
    }

    public String getTrackerIOS() {
        if (mJsonObject.has(TRACKING_CODE_IOS)) {
            return mJsonObject.get(TRACKING_CODE_IOS).getAsString();
        }
        return "";
    }

    public String getTrackerAndroid() {
        if (mJsonObject.has(TRACKING_CODE_ANDROID)) {
            return mJsonObject.get(TRACKING_CODE_ANDROID).getAsString();
        }
        return "";
    }

    public String getCampaign() {
        if (mJsonObject.has(CAMPAIGN)) {
            return mJsonObject.get(CAMPAIGN).getAsString();
        }
        return "";
    }

    public String getAdgroup() {
        if (mJsonObject.has(ADGROUP)) {
            return mJsonObject.get(ADGROUP).getAsString();
        }
        return "";
    }

    public String getCreative() {
        if (mJsonObject.has(CREATIVE)) {
            return mJsonObject.get(CREATIVE).getAsString();
        }
        return "";
    }

    public String getScene() {
        if (mJsonObject.has(SCENE)) {
            return mJsonObject.get(SCENE).getAsString();
        }
        return "";
    }

    public static class Builder {
        private CGSLAdjustConfig config;
        /**
         * The URL is stored without checking; a null or empty URL is only caught later by
         * isAvailable.
         */
        public Builder(String url) {
            config = new CGSLAdjustConfig();
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "adjust");
            config.mRequestUrl = url;
        }

        public Builder setAppId(String appId) {
            // TextUtils.isEmpty is true for both null and "", so such calls leave the key absent
            // or keep an earlier value, while a second non-empty call overwrites the first,
            // because addProperty replaces an existing key.
            if (!TextUtils.isEmpty(appId)) {
                config.mJsonObject.addProperty("app_id", appId);
            }
            return this;
        }

        public Builder setDataVersion(String dataversion) {
            if (!TextUtils.isEmpty(dataversion)) {
                config.mJsonObject.addProperty("data_version", dataversion);
            }
            return this;
        }

        public Builder setGameId(String gameid) {
            if (!TextUtils.isEmpty(gameid)) {
                config.mJsonObject.addProperty("game_id", gameid);
            }
            return this;
        }

        public Builder setTrackerIOS(String trackerIOS) {
            if (!TextUtils.isEmpty(trackerIOS)) {
                config.mJsonObject.addProperty(TRACKING_CODE_IOS, trackerIOS);
            }
            return this;
        }

        public Builder setTrackerAndroid(String trackerAndroid) {
            if (!TextUtils.isEmpty(trackerAndroid)) {
                config.mJsonObject.addProperty(TRACKING_CODE_ANDROID, trackerAndroid);
            }
            return this;
        }

        public Builder setCampaign(String campaign) {
            if (!TextUtils.isEmpty(campaign)) {
                config.mJsonObject.addProperty(CAMPAIGN, campaign);
            }
            return this;
        }


        public Builder setPayload(String payload) {
            if (!TextUtils.isEmpty(payload)) {
                // Only a value that already passed TextUtils.isEmpty reaches this line. It then
                // also goes through the base-class isEmpty, and if that reports empty, the key is
                // stored as "" instead of being skipped.
                payload = config.isEmpty(payload)? "":payload;
                config.mJsonObject.addProperty("payload", payload);
            }
            return this;
        }

        public Builder setAdgroup(String adgroup) {
            if (!TextUtils.isEmpty(adgroup)) {
                config.mJsonObject.addProperty(ADGROUP, adgroup);
            }
            return this;
        }

        public Builder setCreative(String creative) {
            if (!TextUtils.isEmpty(creative)) {
                config.mJsonObject.addProperty(CREATIVE, creative);
            }
            return this;
        }

        public Builder setScene(String scene) {
            if (!TextUtils.isEmpty(scene)) {
                config.mJsonObject.addProperty(SCENE, scene);
            }
            return this;
        }

        public Builder senderId(String senderId) {
            if (!TextUtils.isEmpty(senderId)) {
                config.mJsonObject.addProperty("sender_id", senderId);
            }
            return this;
        }
        /**
         * Returns the same instance the Builder still holds, so calling setters on the Builder
         * after build also changes the returned config.
         */
        public CGSLAdjustConfig build() {
            return config;
        }
    }

    @Override
    public boolean isAvailable(StringBuilder msg){
        // With a null msg, a local buffer is used so the log still lists the missing names, but
        // the caller receives only the boolean.
        if (msg == null) {
            msg = new StringBuilder();
        }
        boolean mIsAvailable = true;
        // Every check runs even after one has failed, so the message names every missing value;
        // for example, with only the URL and app id set, msg becomes
        // "SenderId,DataVersion,GameId,are lost!".
        if (isEmpty(getRequestUrl())) {
            mIsAvailable = false;
            msg.append("RequestUrl,");
        }

        if (isEmpty(getSenderId())) {
            mIsAvailable = false;
            msg.append("SenderId,");
        }
        if (isEmpty(getAppId())) {
            mIsAvailable = false;
            msg.append("AppId,");
        }
        if (isEmpty(getDataVersion())) {
            mIsAvailable = false;
            msg.append("DataVersion,");
        }
        if (isEmpty(getGameId())) {
            mIsAvailable = false;
            msg.append("GameId,");
        }

        if (mIsAvailable == false) {
            msg.append("are lost!");
            // The names are appended straight after the fixed prefix, giving e.g. "Missing
            // required parametersSenderId,GameId,are lost!"; the caller's msg holds the same text
            // minus the prefix.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE).methodName("isAvailable").logLevel(CGLog.LogLevel.e).logs(String.format("Missing required parameters%s", msg)).build());
        }
        return mIsAvailable;
    }

    @Override
    public CGBuildShortLinkType getType(){
        return CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
    }
}
