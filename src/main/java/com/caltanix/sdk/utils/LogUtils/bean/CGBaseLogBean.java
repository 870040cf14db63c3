package com.caltanix.sdk.utils.LogUtils.bean;

import com.google.gson.JsonObject;

/**
 * 日志实体基类：日志内容保存在 mJsonObject 中，LogUtil 按类型输出并上报
 */
public abstract class CGBaseLogBean {

    public static String CORE_MODULE = "core";
    public static String PAYMENT_MODULE = "payment";
    public static String FIREBASE_MODULE = "firebase";
    public static String ADJUST_MODULE = "adjust";
    public static String ADVERTISING_MODULE = "advertising";
    public static String DB_MODULE = "database";
    public static String BI_MODULE = "bi";
    public static String ACCOUNT_MODULE = "account";
    public static String MARKETING_MODULE = "marketing";
    public static String TOOLS_MODULE = "tools";
    public static String RUM_MODULE = "rum";
    public static String DOMAIN_CONNECTIVITY_MODULE = "domain_connectivity";

    public JsonObject mJsonObject;

    public abstract String getParamsJson();

    public abstract String getType();

    public abstract String getTag();

    public abstract String getLogLevel();

    public abstract String getLogs();

    public abstract boolean isSend();
}
