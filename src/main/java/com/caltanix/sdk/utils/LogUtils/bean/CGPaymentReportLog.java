/*
 * Builds a payment report as a Gson JsonObject. Besides the fields set through the nested Builder,
 * it carries device, app and user details captured when the Builder is created. Both Builder
 * constructors call baseParams after creating the JSON tree, so those keys are present before any
 * setter runs, and a setter using the same key replaces them. The getters read a few keys back,
 * and getParamsJson serializes the whole tree. isSend always returns true, so unlike the normal
 * and service-monitoring entries, this one has no switch to suppress sending.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

/**
 * 支付log实体，附带设备与用户的基础参数
 */
public class CGPaymentReportLog extends CGBaseLogBean {

  @Override
  public String getParamsJson() {
    return mJsonObject.toString();
  }

  /**
   * Returns null rather than an empty string when log_type is missing, unlike the other getters
   * here, so callers comparing the result have to allow for null.
   */
  @Override
  public String getType() {
    if (mJsonObject.has("log_type")) {
      return mJsonObject.get("log_type").getAsString();
    } else {
      return null;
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
    return true;
  }

  public static class Builder {

    private CGPaymentReportLog currentLog;

    public Builder() {
      this.currentLog = new CGPaymentReportLog();
      currentLog.mJsonObject = new JsonObject();
      // The no-argument form presets module to payment, which module() can overwrite.
      // call_stack_symbols stays unset, so getTag returns an empty string unless className is
      // called.
      currentLog.mJsonObject.addProperty("module", "payment");
      baseParams();
    }


    public Builder(String tag, String module) {
      this.currentLog = new CGPaymentReportLog();
      currentLog.mJsonObject = new JsonObject();
      currentLog.mJsonObject.addProperty("call_stack_symbols", tag);
      currentLog.mJsonObject.addProperty("module", module);
      baseParams();
    }

    /**
     * Reads the context, user ID, versions, device details and network carrier once, when the
     * Builder is constructed. Changes made later, such as a user ID set after the Builder exists,
     * do not appear in the built entry.
     */
    private void baseParams() {
      Context context = ContextConstantUtils.getActiveContext();
      String userId = ContextConstantUtils.getUserId();

      currentLog.mJsonObject.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
      currentLog.mJsonObject.addProperty("game_version", DeviceUtils.getGameVersionCode(context));
      currentLog.mJsonObject.addProperty("os", DeviceUtils.getOsName());
      currentLog.mJsonObject.addProperty("android_id", DeviceUtils.getAndroidId(context));
      currentLog.mJsonObject.addProperty("user", userId);
      currentLog.mJsonObject.addProperty("os_version", DeviceUtils.getOsVersion());
      currentLog.mJsonObject.addProperty("device", DeviceUtils.getDeviceName());
      currentLog.mJsonObject.addProperty("time_zone", DeviceUtils.getCurrentTimeZone());
      currentLog.mJsonObject.addProperty("carrier", SystemUtil.getCarryName());
      currentLog.mJsonObject.addProperty("created", SystemUtil.getAppLiveTime());
    }

    public Builder paymentAppId(String para) {
      currentLog.mJsonObject.addProperty("appid", para);
      return this;
    }

    public Builder errorCode(int errorCode) {
      currentLog.mJsonObject.addProperty("error_code", errorCode);
      return this;
    }
    public Builder errorMsg(String errorMsg) {
      currentLog.mJsonObject.addProperty("error_msg", errorMsg);
      return this;
    }
    public Builder gateWay(String gateWay) {
      // The key is written exactly as gateWay, in mixed case, unlike the snake_case keys around
      // it.
      currentLog.mJsonObject.addProperty("gateWay", gateWay);
      return this;
    }

    public Builder eTag(String tag) {
      currentLog.mJsonObject.addProperty("config_etag", tag);
      return this;
    }

    public Builder logLevel(CGLog.LogLevel level) {
      currentLog.mJsonObject.addProperty("log_level", level.name());
      return this;
    }

    public Builder logType(CGLog.LogType type) {
      currentLog.mJsonObject.addProperty("log_type", type.name());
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
     * Stored under target_user_id, the key the other entries also use for event parameters.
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

    public Builder serverId(String serverId) {
      currentLog.mJsonObject.addProperty("server_id", serverId);
      return this;
    }

    public Builder clickId(String clickId) {
      currentLog.mJsonObject.addProperty("click_id", clickId);
      return this;
    }
    public Builder clickType(String clickType) {
      currentLog.mJsonObject.addProperty("click_type", clickType);
      return this;
    }
    public Builder cgRequestId(String cgRequestId) {
      currentLog.mJsonObject.addProperty("cg_request_id", cgRequestId);
      return this;
    }
    /**
     * The amount is stored as a JSON string, not a number, while state below is stored as a JSON
     * number.
     */
    public Builder amount(String amount) {
      currentLog.mJsonObject.addProperty("amount", amount);
      return this;
    }
    public Builder currencyCode(String currencyCode) {
      currentLog.mJsonObject.addProperty("currency_code", currencyCode);
      return this;
    }
    public Builder transactionId(String transactionId) {
      currentLog.mJsonObject.addProperty("transaction_id", transactionId);
      return this;
    }
    public Builder state(int state) {
      currentLog.mJsonObject.addProperty("state", state);
      return this;
    }
    public Builder productId(String productId) {
      currentLog.mJsonObject.addProperty("product_id", productId);
      return this;
    }
    public Builder throughCargo(String throughCargo) {
      currentLog.mJsonObject.addProperty("through_cargo", throughCargo);
      return this;
    }
    public Builder path(String path) {
      currentLog.mJsonObject.addProperty("path", path);
      return this;
    }
    public Builder response(String response) {
      currentLog.mJsonObject.addProperty("response", response);
      return this;
    }

    /**
     * The provider's order ID goes under provider_order_id, separate from transaction_id and
     * cg_request_id.
     */
    public Builder providerId(String id) {
      currentLog.mJsonObject.addProperty("provider_order_id", id);
      return this;
    }

    /**
     * Returns the builder's own instance, so keys added after build still appear in its JSON.
     */
    public CGPaymentReportLog build() {
      return currentLog;
    }

  }
}
