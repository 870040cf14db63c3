/*
 * Application subclass that registers itself with ContextConstantUtils at start-up and keeps
 * shared app state current: the current activity, a foreground flag driven by a count of started
 * activities, and the network flag in SystemUtil. Foreground and background changes go to
 * CGRumProxy; network changes go to every enabled module and, on reconnect, to the domain
 * connectivity checker.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;

import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

/**
 * SDK 的 Application：保存 Application，跟踪当前 Activity、前后台与网络状态，并记录首次启动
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
        // Done first so the application is stored before anything else in onCreate runs.
        ContextConstantUtils.setApplication(this);
        ContextConstantUtils.setIsAppInForeground(false);
        LocalStorageUtils.saveFirstLaunchIfNeed(this);
        watchNetwork();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on both create and resume, so after switching back the most recently resumed
                // activity is current; CGSdk.install reads it.
                ContextConstantUtils.setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old count: activity A started (0 to 1) switches to
                // foreground, then B started (1 to 2) does nothing.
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
                // Pre-decrement compares the new count: continuing the example, A stopped (2 to 1)
                // does nothing and B stopped (1 to 0) switches to background.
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

    /**
     * 网络变化时更新 SystemUtil.isNetWorkAvailable，通知各模块，并重新检测各模块的域名
     */
    private void watchNetwork() {
        // Seeds the flag once at start; after that only the callbacks below change it. A network
        // state of 0 counts as no network.
        SystemUtil.isNetWorkAvailable = SystemUtil.getNetworkState(this) != 0;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                onNetworkChanged(false);
            }
        });
    }

    private static void onNetworkChanged(boolean connected) {
        SystemUtil.isNetWorkAvailable = connected;
        log("network " + (connected ? "available" : "lost"));
        // Modules hear of every change; the domain re-check runs only when a network becomes
        // available.
        CGDataControl.getEnabledModules().onNetWorkConnect(connected);
        if (connected) {
            CGDomainConnectivityChecker.getInstance().networkSwitchingDomainConnectivity();
        }
    }

    private static void log(String msg) {
        // Every message from this class is logged under method name onCreate, including those from
        // the network callbacks.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .methodName("onCreate")
                .logLevel(CGLog.LogLevel.d)
                .logs(msg)
                .build());
    }
}
