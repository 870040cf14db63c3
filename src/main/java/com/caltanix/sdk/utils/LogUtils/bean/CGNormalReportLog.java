/*
 * Describes a general report entry stored as a Gson JsonObject. The Builder writes the keys, and
 * the getters read log_type, call_stack_symbols, log_level and log back, returning an empty string
 * when a key is missing. getParamsJson serializes everything. Unlike the ANR entry, whether the
 * entry is sent can be set through isSend, which defaults to true.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * 通用log实体
 */
public class CGNormalReportLog extends CGBaseLogBean {
  /**
   * Defaults to true; only Builder.isSend changes it.
   */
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

    private CGNormalReportLog currentLog;

    public Builder() {
      this.currentLog = new CGNormalReportLog();
      currentLog.mJsonObject = new JsonObject();
    }

    /**
     * Presets call_stack_symbols and module. A later className or module call replaces them,
     * because JsonObject.addProperty overwrites an existing key.
     */
    public Builder(String tag, String module) {
      this.currentLog = new CGNormalReportLog();
      currentLog.mJsonObject = new JsonObject();
      currentLog.mJsonObject.addProperty("call_stack_symbols", tag);
      currentLog.mJsonObject.addProperty("module", module);

    }

    public Builder isSend(boolean isSend) {
      currentLog.isInerSend = isSend;
      return this;
    }

    public Builder errorCode(int errorCode) {
      currentLog.mJsonObject.addProperty("error_code", errorCode);
      return this;
    }

    public Builder eTag(String tag) {
      currentLog.mJsonObject.addProperty("config_etag", tag);
      return this;
    }

    /**
     * Stores the enum constant's name, so LogLevel.e is stored as the string e, and getLogLevel
     * returns it in that form.
     */
    public Builder logLevel(CGLog.LogLevel level) {
      currentLog.mJsonObject.addProperty("log_level", level.name());
      return this;
    }

    /**
     * A null type becomes an empty string, the same value getType returns when no type was set.
     */
    public Builder logType(CGLog.LogType type) {
      currentLog.mJsonObject.addProperty("log_type",
          type != null ? type.name() : "");
      return this;
    }

    public Builder module(String module) {
      currentLog.mJsonObject.addProperty("module", module);
      return this;
    }

    public Builder className(String tag) {
      currentLog.mJsonObject.addProperty("call_stack_symbols", tag);
      return this;
    }

    /**
     * The value goes under target_user_id, the same key LogParams uses for its event field.
     */
    public Builder eventParams(String event) {
      currentLog.mJsonObject.addProperty("target_user_id", event);
      return this;
    }

    public Builder currentState(String currentState) {
      currentLog.mJsonObject.addProperty("current_state", currentState);
      return this;
    }

    public Builder logs(String log) {
      currentLog.mJsonObject.addProperty("log", log);
      return this;
    }

    public Builder methodName(String methodName) {
      currentLog.mJsonObject.addProperty("service_name", methodName);
      return this;
    }

    /**
     * http_url has no getter; it reaches output only through getParamsJson.
     */
    public Builder setHttpUrl(String url) {
      currentLog.mJsonObject.addProperty("http_url", url);
      return this;
    }

    /**
     * Returns the builder's own instance rather than a copy, so keys added after build still
     * appear in its JSON.
     */
    public CGNormalReportLog build() {

      return currentLog;

    }

  }
}
