/*
 * Wraps android.util.Log with a shared tag and an on/off switch. The i, w, d and eTest methods
 * print only while isShow is true; e always prints. autoSetSwitch turns logging off when
 * Tools.isApkInDebug reports false, and nothing here turns it back on. Overloads that take a
 * header build the tag from TAGFORMAT, and a null or empty header falls back to TAG.
 */
package com.melnelia.ane.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * 输出控制台 Log 的辅助类
 *   在 Java 环境下，正式环境不显示 Log
 */
public class LogCenter {
  // 是否输出信息
  public static boolean isShow = true;
  public static String TAG = "[\uD83D\uDD25UnityNative\uD83D\uDD25]";
  private final static String TAGFORMAT = "[\uD83D\uDD25%s\uD83D\uDD25]";

  public static void autoSetSwitch(Context context) {
    // Call this early; any message logged before it is printed regardless of build type.
    if(!Tools.isApkInDebug(context))
    {
      isShow=false;
    }
  }

  public static void i(String headerName, String msg) {
    if(isShow) {
      if (TextUtils.isEmpty(headerName)) {
        Log.i(TAG, msg);
      } else {
        // The header is placed between the same markers that TAG uses, so filtering by marker
        // catches both forms.
        Log.i(String.format(TAGFORMAT, headerName), msg);
      }
    }
  }

  public static void i(String msg) {
    if(isShow) {
      Log.i(TAG, msg);
    }
  }

  public static void w(String headerName, String msg) {
    if(isShow) {
      if (TextUtils.isEmpty(headerName)) {
        Log.w(TAG, msg);
      } else {
        Log.w(String.format(TAGFORMAT, headerName), msg);
      }
    }
  }

  public static void w(String msg) {
    if(isShow) {
      Log.w(TAG, msg);
    }
  }

  public static void d(String headerName, String msg) {
    if(isShow) {
      if (TextUtils.isEmpty(headerName)) {
        Log.d(TAG, msg);
      } else {
        Log.d(String.format(TAGFORMAT, headerName), msg);
      }
    }
  }

  public static void d(String msg) {
    if(isShow) {
      Log.d(TAG, msg);
    }
  }

  public static void e(String headerName, String msg) {
    if (TextUtils.isEmpty(headerName)) {
      Log.e(TAG, msg);
    } else {
      Log.e(String.format(TAGFORMAT, headerName), msg);
    }
  }

  public static void e(String msg) {
    // Ignores isShow, so errors still appear after autoSetSwitch has turned logging off.
    Log.e(TAG, msg);
  }

  public static void eTest(String msg) {
    if(isShow) {
      Log.e(TAG, msg);
    }
  }

  public static void eTest(String header ,String msg) {
    if(isShow) {
      if (TextUtils.isEmpty(header)) {
        Log.e(TAG, msg);
      } else {
        Log.e(String.format(TAGFORMAT, header), msg);
      }
    }
  }
}
