/*
 * Hosts the Unity player and forwards the activity's callbacks to the SDK. Launch and later
 * intents go to its IntentCenter, and lifecycle events go to the modules that CGDataControl
 * reports as enabled. Activity results and permission answers go to whichever helper owns their
 * request code. The static instance set in onCreate lets Unity-side calls reach the current
 * activity's IntentCenter.
 */
package com.melnelia.ane;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.melnelia.ane.util.IntentCenter;
import com.melnelia.ane.util.LogCenter;
import com.melnelia.ane.util.ShareCenter;
import com.melnelia.ane.util.StorageCenter;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

/**
 * 游戏主 Activity：Unity 的宿主，接收启动/推送/deeplink 信息并转发系统回调
 */
public class GameActivity extends UnityPlayerActivity {
  /**
   * Set in onCreate and never cleared here, so it is null only before the first onCreate; a
   * recreated activity replaces it.
   */
  public static GameActivity instance;

  private final IntentCenter mIntentCenter = new IntentCenter();

  /**
   * 供 Unity 读取启动方式与缓存的 deeplink/推送数据
   */
  public static IntentCenter getIntentCenter() {
    // Returns null when called before any GameActivity has been created.
    return instance == null ? null : instance.mIntentCenter;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    LogCenter.autoSetSwitch(this);
    // The second argument is true only for the launch intent; onNewIntent passes false for later
    // ones.
    mIntentCenter.getIntentInfo(this, true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // getIntentInfo reads getIntent(), so the new intent must replace the old one first.
    setIntent(intent);
    mIntentCenter.getIntentInfo(this, false);
  }

  @Override
  protected void onStart() {
    super.onStart();
    CGDataControl.getEnabledModules().onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    NAPI.onResume(this);
    CGDataControl.getEnabledModules().onResume();
    CGShortLinkManager.getInstance().onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    CGDataControl.getEnabledModules().onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    CGDataControl.getEnabledModules().onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    CGDataControl.getEnabledModules().onDestroy();
    CGShortLinkManager.getInstance().onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ShareCenter.onActivityResult(requestCode, resultCode, data);
    PhotoUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    CGDataControl.getEnabledModules().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request codes are checked in this order, so if two helpers shared a code, the earlier branch
    // would take it.
    if (requestCode == StorageCenter.REQUEST_EXTERNAL_STORAGE) {
      StorageCenter.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    } else if (requestCode == PermissionUtil.REQUEST_CODE) {
      HashMap<String, Integer> results = new HashMap<>();
      // Bounded by both arrays. When Android interrupts a request it delivers empty arrays, which
      // give an empty map.
      for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
        results.put(permissions[i], grantResults[i]);
      }
      PermissionUtil.onRequestPermissionsResult(results);
    } else {
      // Any other code goes to the enabled modules with the raw arrays.
      CGDataControl.getEnabledModules().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
