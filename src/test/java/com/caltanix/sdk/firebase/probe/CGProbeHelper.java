package com.caltanix.sdk.firebase.probe;

import com.caltanix.sdk.firebase.BaseFirebaseHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A firebase helper for tests: the firebase config lists it as "probe", so CGFirebase loads it as
 * it loads any helper, and it records each call that reaches it.
 */
public class CGProbeHelper extends BaseFirebaseHelper {
  /**
   * A single instance for the whole process, so calls recorded in one test remain visible to later
   * tests unless cleared.
   */
  private static final CGProbeHelper instance = new CGProbeHelper();

  /**
   * Synchronized because the helper may be called off the test thread; readers that iterate it
   * should hold its lock.
   */
  public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  public static CGProbeHelper getInstance() {
    return instance;
  }

  @Override
  public void initialize(JSONObject helperConfig) {
    calls.add("initialize " + helperConfig);
  }

  @Override
  public void onStop() {
    calls.add("onStop");
  }

  @Override
  public void onStart() {
    calls.add("onStart");
  }
}
