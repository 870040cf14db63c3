/*
 * Exercises the static methods that the Unity utils wrapper exposes, on a Robolectric device whose
 * configuration, settings and system services each test shapes first. start() only launches the
 * activity and sets CallScript.CALLBACK as the wrapper's delegate. startInstalled() also runs the
 * sandbox install against the launcher's fake backend before setting that delegate. Synchronous
 * getters are asserted directly. Answers sent back to Unity land in CallScript.results and are
 * read with answer(), while waitUntil polls when the work finishes on another thread. The last
 * tests cover string replacement and the common thread pool without launching anything.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.caltanix.sdk.unity3d.CGSdkUtilsWrapper;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.ThreadPool.CommonThreadPool;
import com.melnelia.ane.GameActivity;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Unity utils wrapper's jobs, called as Unity calls them, with answers through setDelegate. */
@RunWith(RobolectricTestRunner.class)
public class UtilsWrapperTest {
  @Rule public final Launcher launcher = new Launcher();

  private GameActivity start() {
    launcher.start(null);
    // Answers from the wrapper to Unity go through this delegate, which records them in
    // CallScript.results where answer() reads them.
    CGSdkUtilsWrapper.setDelegate(CallScript.CALLBACK);
    return GameActivity.instance;
  }

  /** Installs first, then hands Unity's callback to the wrapper. */
  private GameActivity startInstalled() throws Exception {
    launcher.start(null);
    // The callback field is cleared before install, and the delegate is set only once install has
    // answered.
    CGSdkUtilsWrapper.internlUnityCallback = null;
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGSdkUtilsWrapper.setDelegate(CallScript.CALLBACK);
    return GameActivity.instance;
  }

  /**
   * Polls up to 300 times at 20 ms, about six seconds, and returns quietly on timeout so that the
   * following assertion reports the failure.
   */
  private void waitUntil(BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      launcher.waitMillis(20);
    }
  }

  /** The last answer sent to Unity under that callback name. */
  static JSONObject answer(String name) throws Exception {
    // Locked because answers can be appended from worker threads while this scan runs.
    synchronized (CallScript.results) {
      // Scans from the newest entry back, so a repeated callback name yields its latest answer;
      // returns null when nothing matches.
      for (int i = CallScript.results.size() - 1; i >= 0; i--) {
        JSONObject result = new JSONObject(CallScript.results.get(i));
        if (name.equals(result.optString("callback_function_name"))) {
          return result;
        }
      }
    }
    return null;
  }

  @Test
  @Config(qualifiers = "de-rDE-w411dp-h891dp-normal-long-xxhdpi")
  public void deviceInfo() {
    GameActivity activity = start();
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // 8L << 30 is 8 GiB, 8589934592 bytes; the wrapper must return the shadow's totalMem as a
    // decimal string.
    memory.totalMem = 8L << 30;
    memory.availMem = 3L << 30;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

    assertEquals(String.valueOf(8L << 30), CGSdkUtilsWrapper.getTotalMemory());
    assertEquals(String.valueOf(3L << 30), CGSdkUtilsWrapper.getAvailableMemory());
    assertEquals("android", CGSdkUtilsWrapper.getOsName());
    // Language and country come from the de-rDE qualifier.
    assertEquals("de", CGSdkUtilsWrapper.getLanguage());
    assertEquals("DE", CGSdkUtilsWrapper.getCountry());
    assertEquals("phone", CGSdkUtilsWrapper.getDeviceType());
    assertEquals("normal", CGSdkUtilsWrapper.getScreenSize());
    assertEquals("long", CGSdkUtilsWrapper.getScreenOrientation());
    // The xxhdpi qualifier gives density 480, three times the 160 baseline.
    assertEquals("480", CGSdkUtilsWrapper.getScreenDensity());
    // Width and height are the qualifier's dp sizes times that factor: 411 × 3 = 1233 and 891 × 3
    // = 2673.
    assertEquals("1233", CGSdkUtilsWrapper.getDisplayWidth());
    assertEquals("2673", CGSdkUtilsWrapper.getDisplayHeight());
    assertEquals("a1b2c3", CGSdkUtilsWrapper.getAndroidID());
    // Registers 100 total, 20 free and 10 available blocks. The expected value uses the available
    // count, 10 × BLOCK_SIZE, not the free one.
    ShadowStatFs.registerStats(activity.getFilesDir(), 100, 20, 10);
    assertEquals(10L * ShadowStatFs.BLOCK_SIZE, CGSdkUtilsWrapper.GetFreeDiskSpaceBytes(true));
    assertEquals(2, CGSdkUtilsWrapper.GetPLayAudioType());
    // Read from the app manifest's meta-data.
    assertEquals("1079", CGSdkUtilsWrapper.getMetaData("dd_sdk_game_id"));
    assertTrue(CGSdkUtilsWrapper.isAppInstalled(activity.getPackageName()));
    assertFalse(CGSdkUtilsWrapper.isAppInstalled("com.whatsapp"));
  }

  @Test
  @Config(qualifiers = "sw720dp-xlarge-notlong")
  public void tabletScreen() {
    start();
    // The sw720dp qualifier yields the tablet device type.
    assertEquals("tablet", CGSdkUtilsWrapper.getDeviceType());
    assertEquals("xlarge", CGSdkUtilsWrapper.getScreenSize());
    assertEquals("notlong", CGSdkUtilsWrapper.getScreenOrientation());
  }

  @Test
  public void batteryBrightnessAndNetwork() {
    GameActivity activity = start();
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    battery.putExtra(BatteryManager.EXTRA_LEVEL, 37);
    battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
    // A sticky broadcast stays queryable, so a later read of the battery state returns this
    // intent.
    activity.sendStickyBroadcast(battery);
    assertTrue(CGSdkUtilsWrapper.GetBatteryStateCharging());
    // The level is EXTRA_LEVEL over EXTRA_SCALE as a percentage: 37 / 50 × 100 = 74.
    assertEquals(74.0, CGSdkUtilsWrapper.GetBatteryLevel(), 0);

    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
    // The system setting runs from 0 to 255, so 51 reads back as 51 / 255 = 0.2.
    assertEquals(0.2, CGSdkUtilsWrapper.GetBrightness(), 0.001);
    CGSdkUtilsWrapper.SetBrightness(0.75);
    // SetBrightness applies on the main looper, so idling first lets the new value be read back.
    launcher.idle();
    assertEquals(0.75, CGSdkUtilsWrapper.GetBrightness(), 0.001);

    // Only checks that some network type is reported, not which one.
    assertTrue(CGSdkUtilsWrapper.GetNetworkType() > 0);
  }

  @Test
  public void idsAndStringsAfterInstall() throws Exception {
    GameActivity activity = startInstalled();
    LocalStorageUtils.save(activity, "CG_BI_GOOGLE_PLAY_AD_ID", "gaid-9");
    assertEquals("gaid-9", CGSdkUtilsWrapper.getGAID());
    // The seid must match what install stored under cg_seid and must not be empty.
    assertEquals(LocalStorageUtils.retrieve(activity, "cg_seid", null), CGSdkUtilsWrapper.getCGSeid());
    assertFalse(CGSdkUtilsWrapper.getCGSeid().isEmpty());
    assertEquals("APA", CGSdkUtilsWrapper.getAcc());
    // The string resource becomes available some time after install, so the test polls for it
    // before asserting.
    waitUntil(() -> "Welcome back, {}!".equals(CGSdkUtilsWrapper.getStringResource("fp__account_login_welcome")));
    assertEquals("Welcome back, {}!", CGSdkUtilsWrapper.getStringResource("fp__account_login_welcome"));

    CGSdkUtilsWrapper.fetchCountryCode();
    // No wait precedes this read, so the country code answer is already in CallScript.results when
    // fetchCountryCode returns.
    assertEquals("US", answer("onFetchCountryCodeResult").getString("countryCode"));
    CGSdkUtilsWrapper.setConfigParams("server", "s7");
    assertEquals("s7", ContextConstantUtils.getConfigParams("server"));
  }

  @Test
  public void permissionRequestAnswersUnity() throws Exception {
    GameActivity activity = start();
    // Starts denied, so the check below sees the false case before the request.
    shadowOf(activity).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    assertFalse(CGSdkUtilsWrapper.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE));
    CGSdkUtilsWrapper.requestPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The request carries request code 2001, and the same code is passed back below.
    assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    // The result is delivered by hand, as the system would deliver it after the user grants.
    activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
        new int[]{PackageManager.PERMISSION_GRANTED});
    JSONObject permissions = new JSONObject(answer("OnRequestPermissionResult").getString("permissions"));
    // Grant status 0 equals PackageManager.PERMISSION_GRANTED.
    assertEquals(0, permissions.getInt(Manifest.permission.ACCESS_NETWORK_STATE));
    assertTrue(CGSdkUtilsWrapper.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE));
    assertFalse(CGSdkUtilsWrapper.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE));
  }

  @Test
  public void systemScreensAndExit() {
    GameActivity activity = start();
    CGSdkUtilsWrapper.hideBottomUIMenu();
    // The flag is set on the main looper, so it is read only after idle.
    launcher.idle();
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

    CGSdkUtilsWrapper.OpenSystemSettingsHome();
    // Each getNextStartedActivity call removes one intent from the queue, so these checks must
    // follow the calls in order.
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    CGSdkUtilsWrapper.OpenSystemSettingsStorage();
    assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    CGSdkUtilsWrapper.OpenSystemSettingsApp();
    Intent app = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
    assertEquals("package:" + activity.getPackageName(), app.getDataString());

    String store = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    android.content.pm.ResolveInfo vending = new android.content.pm.ResolveInfo();
    vending.activityInfo = new android.content.pm.ActivityInfo();
    vending.activityInfo.packageName = "com.android.vending";
    vending.activityInfo.name = "com.android.vending.AssetBrowserActivity";
    // Lets the store link's VIEW intent resolve to an activity.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(store)), vending);
    CGSdkUtilsWrapper.gotoGooglePlayStore();
    assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());

    CGSdkUtilsWrapper.ShowWebViewDialog("https://example.org/help");
    launcher.idle();
    Dialog web = ShadowDialog.getLatestDialog();
    assertTrue(web.isShowing());
    // The WebView is found by searching the dialog's view tree rather than by a known layout id.
    WebView view = findWebView(web.getWindow().getDecorView());
    assertEquals("https://example.org/help", shadowOf(view).getLastLoadedUrl());

    CGSdkUtilsWrapper.exitGame();
    assertTrue(activity.isFinishing());
    // exitGame both finishes the activity and kills the current process, as ShadowProcess records.
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  /**
   * Depth-first search that returns the first WebView in child order, or null if the tree holds
   * none.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void deviceLevelFromTheServer() throws Exception {
    startInstalled();
    // A request with the full set of device fields is answered with OnQueryDeviceLevelSuccess. Its
    // query_result JSON holds the level and the game name.
    CGSdkUtilsWrapper.quaryDeviceLevel("{\"gameName\":\"ColorOasis\",\"model\":\"Pixel 8\",\"width\":\"1080\",\"height\":\"2400\","
        + "\"sysversion\":\"14\",\"gravendor\":\"ARM\",\"graname\":\"Mali\",\"graversion\":\"3.2\",\"sysmemory\":\"7800\","
        + "\"gramemory\":\"0\",\"mrt\":\"8\",\"processor\":\"arm64\",\"processorfrequency\":\"2900\",\"processorcount\":\"8\"}");
    // Matches any callback name that contains OnQueryDeviceLevel, so either success or failure
    // ends the wait.
    waitUntil(() -> CallScript.results.stream().anyMatch(r -> r.contains("OnQueryDeviceLevel")));
    JSONObject result = new JSONObject(answer("OnQueryDeviceLevelSuccess").getString("query_result"));
    assertEquals("high", result.getString("level"));
    assertEquals("ColorOasis", result.getString("game_name"));

    // A request with only two fields is expected to fail.
    CGSdkUtilsWrapper.quaryDeviceLevel("{\"gameName\":\"ColorOasis\",\"model\":\"Pixel 8\"}");
    waitUntil(() -> {
      // answer throws a checked exception, which the supplier must catch; a parse error counts as
      // not done yet.
      try {
        return answer("OnQueryDeviceLevelFail") != null;
      } catch (Exception e) {
        return false;
      }
    });
    assertNotNull(answer("OnQueryDeviceLevelFail"));
  }

  @Test
  public void traceLogWritesAtTheGivenLevel() {
    start();
    // Level 0 is expected to be written at Android's ERROR level.
    CGSdkUtilsWrapper.traceLog(0, "UnityGame", "boss fight failed");
    assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream()
        .anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.contains("boss fight failed")));
  }

  @Test
  public void literalReplaceLeavesTheRegexCallsTheirPattern() {
    // replace treats "." literally, giving "1-2". replaceAll treats it as a regex that matches
    // every character, so all three characters become "-".
    assertEquals("1-2", LibStringUtil.replace("1.2", ".", "-"));
    assertEquals("---", LibStringUtil.replaceAll("1.2", ".", "-"));
  }

  @Test
  public void commonPoolGrowsWhileTasksWait() throws Exception {
    // Core size 1 with an unbounded queue: a plain ThreadPoolExecutor would keep one thread and
    // queue everything, so any growth has to come from submitRunnable.
    CommonThreadPool pool = new CommonThreadPool(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
        Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy()) {};
    CountDownLatch gate = new CountDownLatch(1);
    // One task runs and 16 wait; the next submit grows the pool.
    for (int i = 0; i < 18; i++) {
      pool.submitRunnable(() -> {
        try {
          // Every task blocks on the gate, so none finishes while the submits run and the queue
          // keeps filling.
          gate.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      });
    }
    // Core size 5 after 18 submits is the growth the pool is expected to make.
    assertEquals(5, pool.getCorePoolSize());
    gate.countDown();
    pool.shutdown();
    assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
    // awaitTermination returns true only once every task has ended, and all 18 must have completed
    // with none rejected.
    assertEquals(18, pool.getCompletedTaskCount());
  }
}
