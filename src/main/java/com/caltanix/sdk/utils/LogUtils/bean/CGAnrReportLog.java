/*
 * Builds an ANR report as a Gson JsonObject whose keys are set by the nested Builder and read back
 * by the getters, each of which returns an empty string when its key is absent. getParamsJson
 * serializes the whole object, including reason and occur_ts, which no getter exposes. isSend
 * always returns true, because nothing changes isInerSend.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * ANR log实体
 */
public class CGAnrReportLog extends CGBaseLogBean {

  /**
   * Module name constants; they are public and not final, so any code can reassign them.
   */
  public static String CORE_MODULE = "core";
  public static String PAYMENT_MODULE = "payment";
  public static String FIREBASE_MODULE = "firebase";
  public static String ADJUST_MODULE = "adjust";
  public static String CAFFEINE_MODULE = "caffeine";
  public static String ADVERTISING_MODULE = "advertising";
  public static String DB_MODULE = "database";
  public static String BI_MODULE = "bi";
  public static String ACCOUNT_MODULE = "account";
  public static String SHARE_MODULE = "share";
  public static String MARKETING_MODULE = "marketing";

  private boolean isInerSend = true;


  @Override
  public String getParamsJson() {
    return mJsonObject.toString();
  }

  @Override
  public String getType() {
    if (mJsonObject.has("log_type")) {
      return mJsonObject.get("log_type").getAsString();
    } else {
      return "";
    }
  }

  /**
   * The Builder writes no call_stack_symbols or log_level key, so on objects it builds, getTag and
   * getLogLevel return an empty string.
   */
  @Override
  public String getTag() {
    if (mJsonObject.has("call_stack_symbols")) {
      return mJsonObject.get("call_stack_symbols").getAsString();
    } else {
      return "";
    }
  }

  @Override
  public String getLogLevel() {
    if (mJsonObject.has("log_level")) {
      return mJsonObject.get("log_level").getAsString();
    } else {
      return "";
    }
  }

  @Override
  public String getLogs() {
    if (mJsonObject.has("log")) {
      return mJsonObject.get("log").getAsString();
    } else {
      return "";
    }
  }

  @Override
  public boolean isSend() {
    return isInerSend;
  }

  public static class Builder {

    private CGAnrReportLog currentLog;


    public Builder() {
      this.currentLog = new CGAnrReportLog();
      // Each Builder creates its own object and JSON tree, and build returns that same object, so
      // later setter calls still change it.
      currentLog.mJsonObject = new JsonObject();
    }

    /**
     * A null type is stored as an empty string, which getType then returns.
     */
    public Builder logType(CGLog.LogType type) {
      currentLog.mJsonObject.addProperty("log_type",
          type != null ? type.name() : "");
      return this;
    }

    public Builder reason(String reason) {
      currentLog.mJsonObject.addProperty("reason", reason);
      return this;
    }

    public Builder logs(String log) {
      currentLog.mJsonObject.addProperty("log", log);
      return this;
    }

    public Builder occurTs(long occurTs) {
      currentLog.mJsonObject.addProperty("occur_ts", occurTs);
      return this;
    }

    public CGAnrReportLog build() {

      return currentLog;

    }

  }

}
