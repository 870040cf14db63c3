package com.caltanix.sdk.support.probe;

import com.caltanix.sdk.support.BaseSupportHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A support helper for tests: the support config lists it as "probe", so CGSupport loads it as it
 * loads any helper, and it records each call that reaches it.
 */
public class CGProbeHelper extends BaseSupportHelper {
  /**
   * The one instance; tests read its calls through getInstance.
   */
  private static final CGProbeHelper instance = new CGProbeHelper();

  /**
   * Synchronized for adds from other threads; iterating still needs the list's lock.
   */
  public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  public static CGProbeHelper getInstance() {
    return instance;
  }

  @Override
  public void initialize(JSONObject helperConfig) {
    // Records the config as its string form.
    calls.add("initialize " + helperConfig);
  }

  @Override
  public void onPause() {
    calls.add("onPause");
  }

  @Override
  public void onResume() {
    calls.add("onResume");
  }

  @Override
  public void onUserLogin(String uid) {
    calls.add("onUserLogin " + uid);
  }

  /** Opened by name through CGSupport.openSupportMethod. */
  public void showFaq() {
    calls.add("showFaq");
  }
}
