/*
 * Routes each LogParams to Android's Log output and, for rum-type entries, to a server_log event
 * sent through CGRumProxy. logToTerminal decides both paths, and logToFile currently just
 * delegates to it. The console switches, the step counter and the disabled-class list are static,
 * so everyone using the singleton shares them, including any flag set through setLog,
 * setInWhileList or addDisabledReport.
 */
package com.caltanix.sdk.utils.LogUtils;

import android.util.Log;

import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于打印日志到adb，并将rum类型日志上报到服务器
 *
 */
public class RumLog extends CGLogAdapter {


  private static boolean IN_WHILE_LIST = false;
  //step，用于告诉服务器，日志的顺序
  private static AtomicInteger STEP = new AtomicInteger(0);
  //tag的前缀，debug用
  private static String LOG_TAG = "\uD83C\uDF7A[centuryGame]\uD83C\uDF7A";
  //参数字段
  private static String EVENT_NAME = "server_log";//上报的事件字段参数
  /**
   * Class names whose rum entries are not reported; contains matches exact strings, and
   * addIfAbsent keeps each name only once.
   */
  private static CopyOnWriteArrayList<String> mDisabledReports = new CopyOnWriteArrayList<>();
  private static RumLog mInstance = new RumLog();
  private static boolean enable = false;

  private RumLog() {
  }

  public static RumLog getInstance() {
    return mInstance;
  }

  @Override
  public void logToTerminal(LogParams params) {

    /*
     * 从builder中解析参数
     * log输出到控制台（开启log、在白名单中或error级别）
     * rum类型的log发送到服务器（未被禁用的类）
     */

    CGLog.LogLevel level = params.getLogLevel();

    String className = params.getClassName();
    String log = params.getLog();
    CGLog.LogType type = params.getLogType();

    //1、输出到控制台
    if (enable || IN_WHILE_LIST || CGLog.LogLevel.e.equals(level)) {
      // Error entries print whatever the flags are, but d and m print only when enable is set.
      // Example: with enable false and the whitelist true, a d entry prints nothing while a w
      // entry goes to Log.w.
      switch (level) {
        case v:
          Log.v(getTag(className), log);
          break;
        case d:
        case m:
          if (enable) {
            Log.d(getTag(className), log);
          }
          break;
        case w:
          Log.w(getTag(className), log);
          break;
        case e:
          Log.e(getTag(className), log);
          break;
        default:
          break;
      }
    }
    //2、发送到服务器
    if (CGLog.LogType.rum.equals(type) && !mDisabledReports.contains(className)) {
      toServer(params);
    }
  }


  @Override
  public void logToFile(LogParams params) {
    //暂不写文件，直接按终端日志处理
    logToTerminal(params);
  }

  /**
   * 以server_log事件上报到服务器
   */
  private void toServer(LogParams params) {

    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("config_etag", params.getTag());
    jsonObject.addProperty("log_level", params.getLogLevel().name());
    jsonObject.addProperty("module", params.getModule());
    jsonObject.addProperty("call_stack_symbols", params.getClassName());
    jsonObject.addProperty("service_name", params.getMethod());

    if (params.getEvent() != null) {
      jsonObject.addProperty("target_user_id", params.getEvent());
    }
    if (params.getState() != null) {
      jsonObject.addProperty("current_state", params.getState());
    }
    // An error code of 0 is left out, and the three other optional keys are left out when they are
    // null.
    if (params.getErrorCode() != 0) {
      jsonObject.addProperty("error_code", params.getErrorCode());
    }
    if (params.getLog() != null) {
      jsonObject.addProperty("log", params.getLog());
    }
    // The atomic getAndIncrement gives 0, 1, 2 and so on across all reports, and the values stay
    // distinct even under concurrent calls.
    jsonObject.addProperty("step", STEP.getAndIncrement());
    CGRumProxy.getInstance().traceJosnEvent(EVENT_NAME, jsonObject, CGRumImpl.RumType.RUM_NORMAL);
  }


  private String getTag(String className) {
    // The tag is the fixed prefix, a hyphen and the class name, so className Pay gives the prefix
    // followed by -Pay.
    return String.format(LOG_TAG + "-%s", className);
  }

  public void setInWhileList(boolean inWhileList) {
    IN_WHILE_LIST = inWhileList;
  }

  /**
   * While the SDK verify check runs, console output is forced on and the argument is ignored.
   */
  public void setLog(boolean log) {
    //sdk verify任务功能
    if (VerificationUtils.isSdkVerifyCheckStart()) {
      enable = true;
    } else {
      enable = log;
    }
  }

  public void addDisabledReport(String className) {
    mDisabledReports.addIfAbsent(className);
  }
}
