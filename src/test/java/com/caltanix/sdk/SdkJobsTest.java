/*
 * Checks the CGSdkWrapper calls a game makes after install: debug logging, the privacy flag, the
 * media channel id, user, session, lifecycle and network events, language tables, crash reports
 * and the AOP proxy. installWithProbe adds a "probe" module and a media channel id to the backend
 * config before installing through InstallTest.install. CGProbe then records each module callback
 * the SDK forwards, in order, and tests clear probe.calls after install and compare the list with
 * what they expect. waitUntil and logged handle asynchronous results and Robolectric's captured
 * log.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.caltanix.backend.BackendServer;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.probe.CGProbe;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.melnelia.ane.GameActivity;
import com.melnelia.ane.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The CGSdkWrapper jobs after install (jobs 2 to 7 of the SDK core). */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
  @Rule public final Launcher launcher = new Launcher();

  /**
   * Its calls list is cleared after install so that only the events under test are compared.
   */
  private final CGProbe probe = CGProbe.getInstance();

  private void installWithProbe(String environment) throws Exception {
    launcher.start(null);
    // An empty "probe" entry in the backend's modules is enough for the config to enable the probe
    // module, as isModuleInitialized confirms.
    launcher.backend().modules.put("probe", new JsonObject());
    // This value must come back through getCnMediaChannelId.
    launcher.backend().mediaChannelId = 31;
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, environment).getString("callback_function_name"));
  }

  /**
   * Gives up after about 6 seconds without failing, which leaves the decision to the assertion
   * that follows.
   */
  private void waitUntil(BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      launcher.waitMillis(20);
    }
  }

  /**
   * Matches by substring against every message ShadowLog has captured.
   */
  private static boolean logged(String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void settingsAndIds() throws Exception {
    installWithProbe("production");
    // With debug off a terminal warning must not be logged, and with debug on it must be.
    CGSdkWrapper.setDebug(false);
    LogUtil.terminal(LogUtil.LogType.w, null, "SdkJobsTest", "quiet line");
    CGSdkWrapper.setDebug(true);
    LogUtil.terminal(LogUtil.LogType.w, null, "SdkJobsTest", "debug line");
    assertFalse(logged("quiet line"));
    assertTrue(logged("debug line"));

    // After a fresh install the privacy flag is false until it is set.
    assertFalse(CGSdkWrapper.getPrivacyAgreementStatus());
    CGSdkWrapper.setPrivacyAgreementStatus(true);
    assertTrue(CGSdkWrapper.getPrivacyAgreementStatus());

    assertEquals(31, CGSdkWrapper.getCnMediaChannelId());
  }

  @Test
  public void userSessionAndDataReachEveryModule() throws Exception {
    installWithProbe("sandbox");
    assertTrue(probe.isModuleInitialized());
    probe.calls.clear();

    CGSdkWrapper.logNewUser("u1");
    assertEquals("u1", ContextConstantUtils.getUserId());
    assertTrue(ContextConstantUtils.getCurrentUser().isIsNewUser());
    CGSdkWrapper.logUserLogin("u2");
    assertEquals("u2", ContextConstantUtils.getUserId());
    CGSdkWrapper.logUserInfoUpdate("s9", "r1", "Hero", "12", "0", true);
    assertEquals("s9", ContextConstantUtils.getCurrentUser().getGameServerId());
    CGSdkWrapper.startGameServer();
    CGSdkWrapper.traceData("level_up", "{\"level\":3}", 4);
    // Text that is not JSON reaches the modules as null, while the name and the level -1 are still
    // forwarded.
    CGSdkWrapper.traceData("bad", "not json", -1);
    CGSdkWrapper.logUserLogout();
    // Logout resets the user id to an empty string, not null.
    assertEquals("", ContextConstantUtils.getUserId());

    // Order matters: startGameServer shows up as onSessionStart, and each call maps to exactly one
    // probe entry.
    assertEquals(Arrays.asList("onNewUser u1", "onUserLogin u2", "onUserInfoUpdate s9", "onSessionStart",
        "onTraceData level_up {\"level\":3} 4", "onTraceData bad null -1", "onUserLogout"), probe.calls);
  }

  @Test
  public void activityAndNetworkEventsReachTheModules() throws Exception {
    installWithProbe("sandbox");
    probe.calls.clear();
    // Of this background and foreground pair, only onResume is expected in the recorded calls.
    launcher.background();
    launcher.foreground();
    GameActivity activity = GameActivity.instance;
    Intent share = new Intent(Intent.ACTION_SEND);
    activity.startActivityForResult(share, 997);
    shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
    // Permission results are forwarded with their request code.
    activity.onRequestPermissionsResult(2003, new String[] {"android.permission.CAMERA"}, new int[] {0});
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    // Calling onLost on each registered network callback must clear isNetWorkAvailable and reach
    // the modules as netWorkConnection false.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onLost(connectivity.getActiveNetwork());
    }
    assertFalse(SystemUtil.isNetWorkAvailable);
    assertEquals(Arrays.asList("onResume", "onActivityResult 997", "onRequestPermissionsResult 2003", "netWorkConnection false"),
        probe.calls);
  }

  @Test
  public void gameLanguageLoadsDownloadedElseBundledStrings() throws Exception {
    installWithProbe("sandbox");
    // The install's own download of the device language's table is handled first, so that its
    // answer can't come after the game's choice.
    waitUntil(() -> CGDBInstance.getInstance().languageStrHasExist(BackendServer.RESOURCE_MD5, "en"));
    // Language 1 must lead to the zh-rCN table being stored under the backend's resource MD5.
    CGSdkWrapper.setGameLanguage(1);
    // The bundled table may answer first: the download is awaited, so that it can't come after the next choice.
    waitUntil(() -> CGDBInstance.getInstance().languageStrHasExist(BackendServer.RESOURCE_MD5, "zh-rCN"));
    assertEquals("欢迎回来，{}！", LanguageResourceUtils.getStringBean().getResourceString("fp__account_login_welcome"));

    // The CDN has no Traditional Chinese table: the bundled one answers.
    launcher.backend().strings.remove("-zh-rTW");
    // Language 2 asks for zh-rTW, which the backend no longer serves, so polling continues until
    // the bundled string is in place.
    CGSdkWrapper.setGameLanguage(2);
    waitUntil(() -> LanguageResourceUtils.getStringBean().getResourceString("fp__account_login_welcome").equals("歡迎回來，{}"));
    // The bean's field must hold the same text as the lookup by key.
    assertEquals("歡迎回來，{}", LanguageResourceUtils.getStringBean().fp__account_login_welcome);
  }

  @Test
  public void exceptionsGoToTheCrashReport() throws Exception {
    launcher.start(null);
    List<JsonObject> crashes = new ArrayList<>();
    // This proxy records the first argument of appCrashEvent and returns null for every other
    // method.
    CGRumProxy.getInstance().setCGRum((CGRumImpl) Proxy.newProxyInstance(CGRumImpl.class.getClassLoader(),
        new Class<?>[] {CGRumImpl.class}, (proxy, method, args) -> {
          if (method.getName().equals("appCrashEvent")) {
            crashes.add((JsonObject) args[0]);
          }
          return null;
        }));
    // The message and cause must arrive as the same-named fields of the crash JsonObject.
    CGSdkWrapper.reportExceptionToCrashlytics("shop crashed", "null item");
    assertEquals("shop crashed", crashes.get(0).get("message").getAsString());
    assertEquals("null item", crashes.get(0).get("cause").getAsString());
    // Clearing the recorder keeps later code from reporting into this test's list.
    CGRumProxy.getInstance().setCGRum(null);
  }

  @Test
  public void proxiedCallsThrowTheTargetsOwnException() {
    // The handler must unwrap the reflective failure, so the caller sees the target's own
    // IllegalStateException rather than UndeclaredThrowableException.
    Runnable proxied = AopInvocationHandler.newInstance((Runnable) () -> {
      throw new IllegalStateException("no stock");
    });
    assertEquals("no stock", assertThrows(IllegalStateException.class, proxied::run).getMessage());
  }
}
