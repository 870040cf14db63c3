package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * SDK 的 Application：保存 Application，跟踪当前 Activity 与前后台状态，并记录首次启动
 */
public class CGSDKApplication extends Application {

    private static final String LOG_TAG = "CGSDKApplication";

    /**
     * 处于 started 状态的 Activity 数量，从 0 变 1 为切前台，从 1 变 0 为切后台
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextConstantUtils.setApplication(this);
        ContextConstantUtils.setIsAppInForeground(false);
        LocalStorageUtils.saveFirstLaunchIfNeed(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ContextConstantUtils.setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    ContextConstantUtils.setIsAppInForeground(true);
                    CGRumProxy.getInstance().appForeGround();
                    log("app foreground");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ContextConstantUtils.setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    ContextConstantUtils.setIsAppInForeground(false);
                    CGRumProxy.getInstance().appBackGround();
                    log("app background");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void log(String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .methodName("onCreate")
                .logLevel(CGLog.LogLevel.d)
                .logs(msg)
                .build());
    }
}
