/*
 * Records each callback the SDK delivers to this module, as one string in a synchronized list, so
 * tests can assert which calls arrived and in what order. The one static instance keeps both the
 * recorded calls and the last config given to initialize. State therefore carries from one test to
 * the next unless a test clears it. initialize is the only override that records nothing in calls;
 * it stores the config and sets moduleInitialized.
 */
package com.caltanix.sdk.probe;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A module for tests: the config names it "probe", so CGSdk creates it as it creates any module,
 * and it records each call that reaches it.
 */
public class CGProbe extends BaseModule {
  private static final CGProbe instance = new CGProbe();

  /**
   * A synchronized list, since callbacks may arrive on threads other than the test's; iterating it
   * still needs a lock on the list itself.
   */
  public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  public JSONObject config;

  public static CGProbe getInstance() {
    return instance;
  }

  @Override
  public void initialize(JSONObject moduleConfig) {
    config = moduleConfig;
    // Marks the module as initialized through the flag inherited from BaseModule.
    moduleInitialized = true;
  }

  @Override
  public void onNewUser(String uid) {
    calls.add("onNewUser " + uid);
  }

  @Override
  public void onUserLogin(String uid) {
    calls.add("onUserLogin " + uid);
  }

  @Override
  public void onUserLogout() {
    calls.add("onUserLogout");
  }

  @Override
  public void onUserInfoUpdate(UserInfo userInfo) {
    // Records only the game server id, so a test can check which UserInfo arrived without
    // comparing whole objects; a null userInfo throws here.
    calls.add("onUserInfoUpdate " + userInfo.getGameServerId());
  }

  @Override
  public void onSessionStart() {
    calls.add("onSessionStart");
  }

  @Override
  public void onTraceData(String name, JSONObject data, int channelMask) {
    calls.add("onTraceData " + name + " " + data + " " + channelMask);
  }

  @Override
  public void onResume() {
    calls.add("onResume");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    calls.add("onActivityResult " + requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    calls.add("onRequestPermissionsResult " + requestCode);
  }

  @Override
  public void netWorkConnection(boolean connect) {
    calls.add("netWorkConnection " + connect);
  }
}
