/*
 * Describes a Facebook-share short link, keeping every field in the inherited Gson mJsonObject
 * alongside the inherited mRequestUrl. The nested Builder seeds os=android, type=fbshare,
 * data_version=2.0 and empty title, content and payload. Its setters always write their key and
 * turn an empty input into "". Getters read the keys back and give "" when a key is absent.
 * isAvailable requires thirteen keys to be non-empty and prints the list of missing names to
 * standard output.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFacebookConfig extends CGShortLinkBaseConfig{

    /// 短链接分享的图
    public static final String IMAGE_URL = "img_url";

    /// 分享的标题
    public static final String TITLE = "title";

    /// 分享的内容
    public static final String CONTENT = "content";

    /// Android 对应的主Activity
    public static final String ANDROID_MAIN_ACTIVITY = "android_class";

    /// FB app Id
    public static final String FACEBOOK_APP_ID = "facebook_app_id";

    /// IOS FB 静默分享的模型，需要url 对应FB后台配置的scheme url，如：fb123456789。工程中需要配置对应的scheme
    public static final String IOS_SCHEMA_URL = "ios_url";

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        // This is the only getter here that guards against a null mJsonObject, returning "" in
        // that case.
        return mJsonObject != null ? mJsonObject.toString(): "";
    }

    @Override
    public String getDomain() {
        // host is written only by the Builder's domain setter and is one of the thirteen values
        // isAvailable requires.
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

    private String getImageUrl() {
        if (mJsonObject.has(IMAGE_URL)) {
            return mJsonObject.get(IMAGE_URL).getAsString();
        }
        return "";
    }

    private String getFacebookAppId(){
        if (mJsonObject.has(FACEBOOK_APP_ID)) {
            return mJsonObject.get(FACEBOOK_APP_ID).getAsString();
        }
        return "";
    }

    private String getAndroidMainActivity(){
        if (mJsonObject.has(ANDROID_MAIN_ACTIVITY)) {
            return mJsonObject.get(ANDROID_MAIN_ACTIVITY).getAsString();
        }
        return "";
    }

    private String getIosSchemaUrl(){
        if (mJsonObject.has(IOS_SCHEMA_URL)) {
            return mJsonObject.get(IOS_SCHEMA_URL).getAsString();
        }
        return "";
    }


    public static class Builder {
        private CGSLFacebookConfig config;
        public Builder(String RequestUrl) {
            config = new CGSLFacebookConfig();
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "fbshare");
            // Because of this default, DataVersion passes validation even if dataVersion() is
            // never called; calling dataVersion(null) or dataVersion("") overwrites it with "",
            // and the check then fails.
            config.mJsonObject.addProperty("data_version", "2.0");
            // title, content and payload are seeded as "", so they always appear in getParamsJson
            // output; isAvailable never checks them, so they may stay empty.
            config.mJsonObject.addProperty(TITLE, "");
            config.mJsonObject.addProperty(CONTENT, "");
            config.mJsonObject.addProperty("payload", "");
            // The request URL is stored as given; unlike the Adjust config, isAvailable here never
            // checks it.
            config.mRequestUrl = RequestUrl;
        }
        /**
         * Unlike the Adjust builder, setters store values without filtering, so an empty value
         * replaces an earlier one. A null value is stored as "", so validation reports the field
         * as lost.
         */
        public Builder domain(String domain) {
            config.mJsonObject.addProperty("host", config.isEmpty(domain) ? "" : domain);
            return this;
        }

        public Builder baseLink(String baseLink) {
            config.mJsonObject.addProperty("deep_link", config.isEmpty(baseLink) ? "" : baseLink);
            return this;
        }

        public Builder payload(String payload) {
            config.mJsonObject.addProperty("payload", config.isEmpty(payload) ? "" : payload);
            return this;
        }

        public Builder appStoreId(String appStoreId) {
            config.mJsonObject.addProperty("app_store_id", config.isEmpty(appStoreId) ? "" : appStoreId);
            return this;
        }

        public Builder androidPackageName(String androidPackageName) {
            config.mJsonObject.addProperty("package_name", config.isEmpty(androidPackageName) ? "" : androidPackageName);
            return this;
        }

        public Builder iosBundleId(String iosbundleId) {
            config.mJsonObject.addProperty("ios_bundle_id", config.isEmpty(iosbundleId) ? "" : iosbundleId);
            return this;
        }

        public Builder senderId(String senderId) {
            config.mJsonObject.addProperty("sender_id", config.isEmpty(senderId) ? "" : senderId);
            return this;
        }

        public Builder appId(String appId) {
            config.mJsonObject.addProperty("app_id", config.isEmpty(appId) ? "" : appId);
            return this;
        }

        public Builder dataVersion(String dataversion) {
            config.mJsonObject.addProperty("data_version", config.isEmpty(dataversion) ? "" : dataversion);
            return this;
        }
        public Builder gameId(String gameid) {
            config.mJsonObject.addProperty("game_id", config.isEmpty(gameid) ? "" : gameid);
            return this;
        }

        public Builder imageUrl(String imageurl) {
            config.mJsonObject.addProperty(IMAGE_URL, config.isEmpty(imageurl) ? "" : imageurl);
            return this;
        }

        public Builder title(String title) {
            config.mJsonObject.addProperty(TITLE, config.isEmpty(title) ? "" : title);
            return this;
        }

        public Builder content(String content) {
            config.mJsonObject.addProperty(CONTENT, config.isEmpty(content) ? "" : content);
            return this;
        }

        public Builder androidMainActivity(String mainactivity) {
            config.mJsonObject.addProperty(ANDROID_MAIN_ACTIVITY, config.isEmpty(mainactivity) ? "" : mainactivity);
            return this;
        }

        public Builder fbAppId(String fbappid) {
            config.mJsonObject.addProperty(FACEBOOK_APP_ID, config.isEmpty(fbappid) ? "" : fbappid);
            return this;
        }

        public Builder iosSchemaUrl(String schemaUrl) {
            config.mJsonObject.addProperty(IOS_SCHEMA_URL, config.isEmpty(schemaUrl) ? "" : schemaUrl);
            return this;
        }

        /**
         * Returns the live instance the Builder keeps, so later setter calls on the same Builder
         * still modify it.
         */
        public CGSLFacebookConfig build() {
            return config;
        }
    }

    @Override
    public boolean isAvailable(StringBuilder msg){
        // With a null msg, a local buffer is used, so the list is still printed but the caller
        // cannot read it.
        if (msg == null) {
            msg = new StringBuilder();
        }
        boolean mIsAvailable = true;
        // All thirteen checks run in a fixed order, so for example a config complete except for
        // image URL and Facebook app id yields "ImageUrl,FacebookAppId,are lost!".
        if (isEmpty(getDomain())) {
            mIsAvailable = false;
            msg.append("domain,");
        }

        if (isEmpty(getBaseLink())) {
            mIsAvailable = false;
            msg.append("BaseLink,");
        }
        if (isEmpty(getAppleAppStoreId())) {
            mIsAvailable = false;
            msg.append("AppleAppStoreId,");
        }
        if (isEmpty(getAndroidPackageName())) {
            mIsAvailable = false;
            msg.append("AndroidPackageName,");
        }
        if (isEmpty(getIosBundleId())) {
            mIsAvailable = false;
            msg.append("IosBundleId,");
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
        if (isEmpty(getImageUrl())) {
            mIsAvailable = false;
            msg.append("ImageUrl,");
        }
        if (isEmpty(getAndroidMainActivity())) {
            mIsAvailable = false;
            msg.append("AndroidMainActivity,");
        }
        if (isEmpty(getFacebookAppId())) {
            mIsAvailable = false;
            msg.append("FacebookAppId,");
        }
        if (isEmpty(getIosSchemaUrl())) {
            mIsAvailable = false;
            msg.append("IosSchemaUrl,");
        }

        if (mIsAvailable == false) {
            msg.append("are lost!");
            // The message goes to standard output rather than through LogUtil as in the Adjust
            // config; a non-null msg passed in by the caller also receives the same text.
            System.out.println(msg.toString());
        }
        return mIsAvailable;
    }

    @Override
    public CGBuildShortLinkType getType(){
        // Lets code that holds only the base config type tell this Facebook config apart from the
        // Adjust one.
        return CGBuildShortLinkType.CGBuildShortLinkTypeFacebook;
    }
}
