/*
 * Holds the fields of one log entry, filled through the nested Builder and later read by getters,
 * for example by RumLog, which prints some of them and copies them into a JSON event. Each private
 * field is named after the JSON key that RumLog.toServer writes it under, while the getters use
 * shorter names, such as getMethod for service_name. Only the Builder can create instances,
 * because both constructors are private.
 */
package com.caltanix.sdk.utils.LogUtils;

/**
 * 日志对象，封装了日志对象的属性字段
 */
public class LogParams extends BaseLogParams {

  private String service_name;//接口名称
  private String target_user_id;//event 参数
  private String current_state;//当前状态
  /**
   * Starts as an empty string rather than null, so RumLog.toServer includes a log key unless
   * logs(null) is called.
   */
  private String log = "";//log记录文本
  private String config_etag;
  private CGLog.LogLevel log_level;
  private String module;
  private String call_stack_symbols;
  private CGLog.LogType log_type;
  /**
   * 0 stands for no error code, and RumLog.toServer leaves the error_code key out when it is 0.
   */
  private int error_code = 0;//错误码

  private LogParams() {

  }

  /**
   * Maps the arguments onto the JSON-named fields: method goes to service_name, tag to config_etag
   * and className to call_stack_symbols, while the event, state and type fields stay null.
   */
  private LogParams(String tag, CGLog.LogLevel level, String module, String className, String method) {
    this.service_name = method;
    this.config_etag = tag;
    this.log_level = level;
    this.module = module;
    this.call_stack_symbols = className;
  }

  public int getErrorCode() {
    return error_code;
  }


  public String getMethod() {
    return service_name;
  }


  public String getEvent() {
    return target_user_id;
  }


  public String getState() {
    return current_state;
  }


  public String getLog() {
    return log;
  }


  public String getTag() {
    return config_etag;
  }


  public CGLog.LogLevel getLogLevel() {
    return log_level;
  }


  public CGLog.LogType getLogType() {
    return log_type;
  }


  public String getModule() {
    return module;
  }


  public String getClassName() {
    return call_stack_symbols;
  }

  public static class Builder {

    private LogParams currentLog;

    public Builder(String tag, CGLog.LogLevel level, String module, String className, String method) {
      currentLog = new LogParams(tag, level, module, className, method);
    }

    public Builder() {
      currentLog = new LogParams();
    }

    public Builder errorCode(int errorCode) {
      currentLog.error_code = errorCode;
      return this;
    }

    public Builder eTag(String tag) {
      currentLog.config_etag = tag;
      return this;
    }

    public Builder logLevel(CGLog.LogLevel level) {
      currentLog.log_level = level;
      return this;
    }

    public Builder logType(CGLog.LogType type) {
      currentLog.log_type = type;
      return this;
    }

    public Builder module(String module) {
      currentLog.module = module;
      return this;
    }

    public Builder className(String className) {
      currentLog.call_stack_symbols = className;
      return this;
    }

    public Builder eventParams(String target_user_id) {
      currentLog.target_user_id = target_user_id;
      return this;
    }

    public Builder currentState(String currentState) {
      currentLog.current_state = currentState;
      return this;
    }

    public Builder logs(String log) {
      currentLog.log = log;
      return this;
    }

    public Builder methodName(String method) {
      currentLog.service_name = method;
      return this;
    }

    /**
     * Returns the same object the builder keeps writing to, not a copy, so setter calls made after
     * build still change the returned params, and repeated build calls return one instance.
     */
    public LogParams build() {
      return currentLog;
    }
  }

}
