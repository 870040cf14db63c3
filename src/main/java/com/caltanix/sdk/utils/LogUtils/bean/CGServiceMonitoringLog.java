/*
 * Records one service call, such as an HTTP request with its URL, status, latency, sizes and
 * timestamps, as a Gson JsonObject. Instances come only from the nested Builder, because the
 * constructor is private. The Builder fills the JSON tree, and build returns that same object. The
 * getters read log_type, call_stack_symbols, log_level and log, returning an empty string when a
 * key is missing. isSend reports the flag set through Builder.isSend, which is true by default.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

/**
 * service_monitoring log实体
 */
public class CGServiceMonitoringLog extends CGBaseLogBean {

  private boolean isInerSend = true;

  private CGServiceMonitoringLog() {

  }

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
   * No Builder method writes call_stack_symbols, so getTag returns an empty string for entries
   * built here.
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

    private CGServiceMonitoringLog serviceMonitoringLog;

    public Builder() {
      this.serviceMonitoringLog = new CGServiceMonitoringLog();
      serviceMonitoringLog.mJsonObject = new JsonObject();
      // current_state is filled with the network type read from the active context when the
      // Builder is created, not when build is called, and no setter replaces it.
      serviceMonitoringLog.mJsonObject.addProperty("current_state", SystemUtil.getNetworkType(ContextConstantUtils.getActiveContext()));

    }
    public Builder isSend(boolean isSend) {
      serviceMonitoringLog.isInerSend = isSend;
      return this;
    }

    public Builder errorCode(int errorCode) {
      serviceMonitoringLog.mJsonObject.addProperty("error_code", errorCode);
      return this;
    }

    public Builder eTag(String tag) {
      serviceMonitoringLog.mJsonObject.addProperty("config_etag", tag);
      return this;
    }

    public Builder logLevel(CGLog.LogLevel level) {
      serviceMonitoringLog.mJsonObject.addProperty("log_level", level.name());
      return this;
    }

    public Builder logType(CGLog.LogType type) {
      // A null type is stored as an empty string.
      serviceMonitoringLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
      return this;
    }


    public Builder setServiceName(String val) {
      serviceMonitoringLog.mJsonObject.addProperty("service_name", val);
      return this;
    }

    public Builder setHttpUrl(String val) {
      serviceMonitoringLog.mJsonObject.addProperty("http_url", val);
      return this;
    }

    public Builder setHttpStatus(String val) {
      serviceMonitoringLog.mJsonObject.addProperty("http_status", val);
      return this;
    }

    /**
     * Latency and the two sizes are stored as JSON integers, while setHttpStatus stores the status
     * as a string, for example "200" rather than 200.
     */
    public Builder setHttpLatency(int val) {
      serviceMonitoringLog.mJsonObject.addProperty("http_latency", val);
      return this;
    }
    public Builder setRequestSize(int val) {
      serviceMonitoringLog.mJsonObject.addProperty("request_size", val);
      return this;
    }

    public Builder setResponseSize(int val) {
      serviceMonitoringLog.mJsonObject.addProperty("response_size", val);
      return this;
    }
    
    public Builder setTargetUserId(String val) {
      serviceMonitoringLog.mJsonObject.addProperty("target_user_id", val);
      return this;
    }

    public Builder setRequestId(String para) {
      serviceMonitoringLog.mJsonObject.addProperty("req_id", para);
      return this;
    }

    public Builder setGameserverId(String para) {
      serviceMonitoringLog.mJsonObject.addProperty("gameserver_id", para);
      return this;
    }

    /**
     * The request and received timestamps are stored as given. The code does not compute their
     * difference, so http_latency has to be set separately.
     */
    public Builder setRequestTs(long ts) {
      serviceMonitoringLog.mJsonObject.addProperty("request_ts", ts);
      return this;
    }

    public Builder setReceivedTs(long ts) {
      serviceMonitoringLog.mJsonObject.addProperty("received_ts", ts);
      return this;
    }

    /**
     * Response data is written under the log key, so getLogs returns it; there is no separate
     * response field.
     */
    public Builder setResponseData(String responseData) {
      serviceMonitoringLog.mJsonObject.addProperty("log", responseData);
      return this;
    }

    public CGServiceMonitoringLog build() {
      return serviceMonitoringLog;
    }
  }

}
