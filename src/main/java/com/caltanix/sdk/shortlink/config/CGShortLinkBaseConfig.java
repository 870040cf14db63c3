/*
 * Defines the contract every short-link config meets and the JSON key names under which subclasses
 * store their fields; for example, DOMAIN is written under "host" and BASELINK under "deep_link".
 * Subclasses keep their values in mJsonObject and their endpoint in mRequestUrl, and use isEmpty
 * for required-field checks.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public abstract class CGShortLinkBaseConfig implements Proguard {

    public static final String DOMAIN = "host";
    public static final String BASELINK = "deep_link";
    public static final String PAYLOAD = "payload";
    public static final String APP_STORE_ID = "app_store_id";
    public static final String ANDROID_PACKAGE_NAME= "package_name";
    public static final String IOS_BUNDLE_ID = "ios_bundle_id";
    public static final String SENDER_ID = "sender_id";
    public static final String APP_ID = "app_id";
    public static final String DATA_VERSION = "data_version";
    public static final String GAME_ID = "game_id";

    /**
     * Null until a subclass builder assigns a fresh object to it.
     */
    public JsonObject mJsonObject = null;
    protected  String mRequestUrl = null;

    //for request api
    public abstract String getRequestUrl();
    public abstract String getParamsJson();

    public abstract String getDomain();
    public abstract String getBaseLink();

    public abstract String getPayLoad();

    public abstract String getAppleAppStoreId();
    public abstract String getAndroidPackageName();
    public abstract String getIosBundleId();
    public abstract String getSenderId();

    public abstract boolean isAvailable(StringBuilder sb);

    public abstract CGBuildShortLinkType getType() ;

    /**
     * Only null and "" count as empty; a string of spaces such as " " returns false and so passes
     * validation.
     */
    protected boolean isEmpty(String str) {
        boolean empty ;
        if (str == null || "".equals(str)) {
            empty = true;
        }else{
            empty = false;
        }
        return empty;
    }


}
