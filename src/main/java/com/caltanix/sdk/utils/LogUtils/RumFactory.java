package com.caltanix.sdk.utils.LogUtils;

/**
 * 日志实现的工厂；CGLogUtil 依赖其结果为 RumLog
 */
public class RumFactory {

    private static final RumFactory instance = new RumFactory();

    public static RumFactory getInstance() {
        return instance;
    }

    public CGLog buildLog() {
        return RumLog.getInstance();
    }
}
