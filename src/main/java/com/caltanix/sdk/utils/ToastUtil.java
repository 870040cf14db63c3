/*
 * Shows a short toast from any thread. The context is read on the calling thread, and the toast is
 * built and shown on the main looper.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * 在主线程弹出短提示
 */
public class ToastUtil {

    private static final ToastUtil instance = new ToastUtil();

    public static ToastUtil getInstance() {
        return instance;
    }

    public void toastMessage(final String message) {
        final Context context = ContextConstantUtils.getActiveContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
