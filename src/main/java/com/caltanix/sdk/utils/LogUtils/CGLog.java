package com.caltanix.sdk.utils.LogUtils;

/**
 * 日志实现接口：输出到终端或写文件
 */
public interface CGLog {

    void logToTerminal(LogParams params);

    void logToFile(LogParams params);

    /**
     * 日志级别，与 LogUtil.LogType 一一对应
     */
    enum LogLevel {
        v, d, w, e, m
    }

    /**
     * 日志上报类型；rum 类型的日志会上报到服务器
     */
    enum LogType {
        bi, rum, bizlog
    }
}
