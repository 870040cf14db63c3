/*
 * Holds the request URL and a JSON parameter object for a Firebase-type short-link request, filled
 * only through the nested Builder. The Builder seeds the object with os and type entries, and each
 * setter writes one field under a key from the base class. Callers then use isAvailable to check
 * that the required fields are non-empty, and getParamsJson to get the whole object, presets
 * included. Every getter reads straight from that shared JSON object, so a value is only as
 * current as the last setter call.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFirebaseConfig extends CGShortLinkBaseConfig {
    protected static final String LOG_TAG = "CGSLFirebaseConfig";

    /**
     * Private so instances come only from Builder, which is what ensures mJsonObject is non-null
     * before any getter runs.
     */
    private CGSLFirebaseConfig() {
    }

    @Override
    public String getRequestUrl(){
        return this.mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        // Serializes every property, including the os and type presets and any field stored as "",
        // so the output is the full parameter set.
        return mJsonObject.toString();
    }

    @Override
    public String getDomain() {
        // An absent key and a key stored as "" both come back as "", which is how isAvailable
        // treats them alike.
        return mJsonObject.has(DOMAIN)? mJsonObject.get(DOMAIN).getAsString() : "";
    }

    @Override
    public String getBaseLink() {
        return mJsonObject.has(BASELINK)? mJsonObject.get(BASELINK).getAsString() : "";
    }

    @Override
    public String getPayLoad() {
        return mJsonObject.has(PAYLOAD)? mJsonObject.get(PAYLOAD).getAsString() : "";
    }

    @Override
    public String getAppleAppStoreId() {
        return mJsonObject.has(APP_STORE_ID)? mJsonObject.get(APP_STORE_ID).getAsString() : "";
    }

    @Override
    public String getAndroidPackageName() {
        return mJsonObject.has(ANDROID_PACKAGE_NAME)? mJsonObject.get(ANDROID_PACKAGE_NAME).getAsString() : "";
    }

    @Override
    public String getIosBundleId() {
        return mJsonObject.has(IOS_BUNDLE_ID)? mJsonObject.get(IOS_BUNDLE_ID).getAsString() : "";
    }

    @Override
    public String getSenderId() {
        return mJsonObject.has(SENDER_ID)? mJsonObject.get(SENDER_ID).getAsString() : "";
    }

    /**
     * Private because AppId, DataVersion and GameId are not part of the base contract, yet
     * isAvailable still requires them.
     */
    private String getAppId(){
        return mJsonObject.has(APP_ID)? mJsonObject.get(APP_ID).getAsString() : "";
    }

    private String getDataVersion(){
        return mJsonObject.has(DATA_VERSION)? mJsonObject.get(DATA_VERSION).getAsString() : "";
    }

    private String getGameId(){
        return mJsonObject.has(GAME_ID)? mJsonObject.get(GAME_ID).getAsString() : "";
    }

    /**
     * Nine fields are required; payload is not checked. Each missing field appends its label and a
     * comma in check order, then "are lost!" is added and the message is printed to standard
     * output. Example: with only domain and gameId empty, sb ends with "domain,GameId,are lost!"
     * and the result is false.
     */
    @Override
    public boolean isAvailable(StringBuilder sb) {
        boolean bRet = true;
        // A null sb is swapped for a local builder, so the message is still printed but the caller
        // gets no copy of it.
        if(sb==null){
            sb = new StringBuilder();
        }
        if (isEmpty(getDomain())) {
            sb.append("domain,");
            bRet = false;
        }

        if (isEmpty(getBaseLink())) {
            sb.append("BaseLink,");
            bRet = false;
        }

        if (isEmpty(getAppleAppStoreId())) {
            sb.append("AppleAppStoreId,");
            bRet = false;
        }
        if (isEmpty(getAndroidPackageName())) {
            sb.append("AndroidPackageName,");
            bRet = false;
        }
        if (isEmpty(getIosBundleId())) {
            sb.append("IosBundleId,");
            bRet = false;
        }
        if (isEmpty(getSenderId())) {
            sb.append("SenderId,");
            bRet = false;
        }
        if (isEmpty(getAppId())) {
            sb.append("AppId,");
            bRet = false;
        }
        if (isEmpty(getDataVersion())) {
            sb.append("DataVersion,");
            bRet = false;
        }
        if (isEmpty(getGameId())) {
            sb.append("GameId,");
            bRet = false;
        }

        if(!bRet){
            sb.append("are lost!");
            System.out.println(sb.toString());
        }

        return bRet;
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
    }


    public static class Builder {
        private CGSLFirebaseConfig config;

        public Builder(String requestUrl) {
            this.config = new CGSLFirebaseConfig();
            // The object must exist before any setter or getter runs, since both use it without a
            // null check.
            this.config.mJsonObject = new JsonObject();
            //添加预设参数
            this.config.mJsonObject.addProperty("os", "android");
            this.config.mJsonObject.addProperty("type", "firebase");
            this.config.mRequestUrl = requestUrl;

        }

        public Builder appId(String appId) {
            // Like domain and the other fields, null is stored as "" so the key is always present
            // after this call.
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.APP_ID, this.config.isEmpty(appId)?"":appId);
            return this;
        }

        public Builder dataVersion(String dataversion) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.DATA_VERSION, this.config.isEmpty(dataversion)?"":dataversion);
            return this;
        }

        public Builder gameId(String gameid) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.GAME_ID, this.config.isEmpty(gameid)?"":gameid);
            return this;
        }

        public Builder domain(String domain) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.DOMAIN, this.config.isEmpty(domain)?"":domain);
            return this;
        }

        public Builder baseLink(String baseLink) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.BASELINK, this.config.isEmpty(baseLink)?"":baseLink);
            return this;
        }

        /**
         * An empty payload is stored as "", which isAvailable accepts since payload is optional.
         */
        public Builder payload(String payload) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.PAYLOAD, this.config.isEmpty(payload)?"":payload);
            return this;
        }

        public Builder appStoreId(String appStoreId) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.APP_STORE_ID, this.config.isEmpty(appStoreId)?"":appStoreId);
            return this;
        }

        public Builder androidPackageName(String androidPackageName) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.ANDROID_PACKAGE_NAME, this.config.isEmpty(androidPackageName)?"":androidPackageName);
            return this;
        }

        public Builder iosBundleId(String iosbundleId) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.IOS_BUNDLE_ID, this.config.isEmpty(iosbundleId)?"":iosbundleId);
            return this;
        }

        public Builder senderId(String senderId) {
            this.config.mJsonObject.addProperty(CGShortLinkBaseConfig.SENDER_ID, this.config.isEmpty(senderId)?"":senderId);
            return this;
        }

        /**
         * Returns the instance the builder holds, not a copy, so a setter called on the builder
         * afterwards still changes the built config; a setter called twice keeps the last value
         * because addProperty replaces the key.
         */
        public CGSLFirebaseConfig build() {
            return this.config;
        }
    }

}
