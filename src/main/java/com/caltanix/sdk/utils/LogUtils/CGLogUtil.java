package com.caltanix.sdk.utils.LogUtils;

/**
 * <p>日志的封装类，构造日志参数并交给日志实现输出到终端或上报
 */
public class CGLogUtil {

  private String module, classname;             //模块，类名
  private CGLog currentLog;                     //日志实现
  private LogParams.Builder mBuilder;

  public CGLogUtil(String module, String classname) {
    this.module = module;
    this.classname = classname;
    init();
  }

  private void init() {
    // The cast to RumLog in the setters below assumes buildLog returns a RumLog; any other CGLog
    // implementation fails there with ClassCastException.
    currentLog = RumFactory.getInstance().buildLog();
  }

  /**
   * add log 各种参数
   * module classname 
   * @return builder
   */

  public LogParams.Builder setBuilder() {
     // A new builder on every call, so fields set for one log never leak into the next.
     return new LogParams.Builder()
        .module(module)
        .className(classname);
  }

  /**
   * add terminallog 各种参数，builder 只创建一次并复用
   */
  public LogParams.Builder setTerminalBuilder() {
    // Lazily created and then shared: fields set on one call stay on the same builder for every
    // later call, and concurrent callers share it.
    if (mBuilder == null) {
      // No module is set here, so terminal logs built from this builder carry a null module.
      mBuilder = new LogParams.Builder()
          .className(classname);
    }
    return mBuilder;
  }

  /**
   * 打印log 到终端的
   *
   * @param params 构造的参数
   */
  public void logToTerminal(LogParams params) {
    currentLog.logToTerminal(params);
  }

  /**
   * log in while list
   * @param inWhiteList 是否在白名单中
   */
  public void setInWhileList(boolean inWhiteList) {
    ((RumLog) currentLog).setInWhileList(inWhiteList);
  }

  /**
   * 是否开启终端log输出
   * @param logToServer 是否开启log
   */
  public void setLog(boolean logToServer) {
    ((RumLog) currentLog).setLog(logToServer);
  }

  /**
   * disabled report by specify className
   * @param className 禁用上报的类名
   */
  public void addDisabledReport(String className) {
    ((RumLog) currentLog).addDisabledReport(className);
  }
}
