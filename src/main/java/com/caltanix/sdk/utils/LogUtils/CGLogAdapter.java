package com.caltanix.sdk.utils.LogUtils;

/**
 * Base of the log implementations; both outputs do nothing unless a subclass overrides them.
 */
public abstract class CGLogAdapter implements CGLog {

    @Override
    public void logToTerminal(LogParams params) {
    }

    @Override
    public void logToFile(LogParams params) {
    }
}
