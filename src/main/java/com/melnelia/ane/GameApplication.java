/*
 * Application subclass that registers itself with the process-wide lifecycle, so it hears when the
 * whole app leaves or returns to the foreground. On each return after NAPI.Init, it tells Unity
 * through OnApplicationForeground how many returns this process has seen.
 */
package com.melnelia.ane;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.caltanix.sdk.CGSDKApplication;
import com.melnelia.ane.util.LogCenter;

public class GameApplication extends CGSDKApplication implements LifecycleObserver {

    private static boolean AppIsInBackground;
    private static int SessionForegroundCount;

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        AppIsInBackground = true;
        LogCenter.eTest("-------> background");
    }

    /**
     * 切前台时通知 Unity，并附带本次会话切前台的次数
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        AppIsInBackground = false;

        if (NAPI.IsInit) {
            // The count only grows once Init has run, so the first return after Init sends "1"
            // even if the app was backgrounded before Init.
            ++SessionForegroundCount;
            NAPI.sendUnity("OnApplicationForeground", String.valueOf(SessionForegroundCount));
            LogCenter.eTest("-------> foreground: " + SessionForegroundCount);
        }
    }
}
