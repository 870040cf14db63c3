/*
 * Drives the RUM module end to end against a local backend. Each test starts the app through the
 * Launcher rule and installs the SDK. It then triggers events through Unity-facing wrappers,
 * lifecycle changes, logging or network callbacks, and polls the backend's record of posted
 * log-agent messages. event and monitored poll RumService until a match appears, and tagOf maps a
 * message back to its posting tag. queued reads the module's storage by reflection. rum is only
 * set in installStarted, so the helpers that read it work only after that.
 */
package com.caltanix.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.ConnectivityManager;

import com.caltanix.backend.RumService;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.InstallTest;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.unity3d.CGRumWrapper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.webresource.CGWebResourceManager;
import com.google.gson.JsonObject;
import com.melnelia.ane.GameActivity;
import com.melnelia.ane.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The RUM module's jobs: Unity's CGRumWrapper calls and the module's own events, to the log agent. */
@RunWith(RobolectricTestRunner.class)
public class RumJobsTest {
  @Rule public final Launcher launcher = new Launcher();

  private RumService rum;

  /**
   * A plain start followed by install; tests that must change backend config or device state
   * before installing call launcher.start and installStarted separately.
   */
  private void install() throws Exception {
    launcher.start(null);
    installStarted();
  }

  private void installStarted() throws Exception {
    // rum and the config endpoint both use the backend that launcher.backend() creates on first
    // use, and both are set before InstallTest.install fetches config from it.
    rum = RumService.of(launcher.backend());
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
  }

  private void waitUntil(BooleanSupplier done) {
    // Polls at most 300 times with 20 ms waits, about six seconds, and returns silently on
    // timeout; callers assert afterwards, so a timeout shows up as their failure.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      launcher.waitMillis(20);
    }
  }

  private JsonObject event(String name) {
    waitUntil(() -> !rum.events(name).isEmpty());
    List<JsonObject> found = rum.events(name);
    assertFalse(name + " was not posted", found.isEmpty());
    // Returns the newest match, so a repeated event name gives its latest posting.
    return found.get(found.size() - 1);
  }

  private String tagOf(JsonObject message) {
    // Holds the list's lock for the whole loop, so posts added meanwhile cannot disturb the
    // iteration.
    synchronized (rum.posted) {
      for (RumService.Posted posted : rum.posted) {
        // Compares by identity, not equals, so only a message object taken from rum.posted itself
        // is found; two equal messages under different tags stay distinct.
        if (posted.message == message) {
          return posted.tag;
        }
      }
    }
    return null;
  }

  /** Whether the module's send queue holds that event. */
  private static boolean queued(String name) {
    try {
      // Reads CGRum's private storageSmart field and then RumStorageSmart's queue field; a renamed
      // field turns into an AssertionError, not a false result.
      Field storage = CGRum.class.getDeclaredField("storageSmart");
      storage.setAccessible(true);
      Object smart = storage.get(CGRum.getInstance());
      Field queue = RumStorageSmart.class.getDeclaredField("queue");
      queue.setAccessible(true);
      synchronized (smart) {
        // A substring test on the quoted name: for "kept", any entry whose text contains "kept" in
        // quotes counts, wherever it appears.
        return ((List<?>) queue.get(smart)).stream().anyMatch(entry -> entry.toString().contains("\"" + name + "\""));
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private void network(boolean available) {
    ConnectivityManager connectivity = (ConnectivityManager) ContextConstantUtils.getActiveContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Delivers onAvailable or onLost to each callback registered with the shadow
    // ConnectivityManager, passing the currently active network in both cases.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      if (available) {
        callback.onAvailable(connectivity.getActiveNetwork());
      } else {
        callback.onLost(connectivity.getActiveNetwork());
      }
    }
  }

  @Test
  public void unityTrackEventsReachTheLogAgent() throws Exception {
    install();
    CGRumWrapper.trackEvent("level_up");
    CGRumWrapper.trackEvent("shop_open", "{\"item\":\"sword\"}");

    JsonObject levelUp = event("level_up");
    // The newest level_up must have been posted under the rum_normal tag and carry the app id,
    // data version and os property.
    assertEquals("rum_normal", tagOf(levelUp));
    assertEquals("coloroasis-rum", levelUp.get("app_id").getAsString());
    assertEquals("1.0", levelUp.get("data_version").getAsString());
    assertEquals("android", levelUp.getAsJsonObject("properties").get("os").getAsString());
    assertEquals("sword", event("shop_open").getAsJsonObject("properties").get("item").getAsString());
  }

  @Test
  public void unityServiceMonitoringReachesTheLogAgent() throws Exception {
    install();
    CGRumWrapper.traceServiceMonitoring("battle", "https://game.example/battle", "failure", 120, 30, 0);
    // The longer overload adds role, trace id, server id and two timestamps; trace-1, s12 and 1080
    // come back as req_id, gameserver_id and received_ts.
    CGRumWrapper.traceServiceMonitoring("shop", "https://game.example/shop", "success", 80, 20, 400,
        "role-7", "trace-1", "s12", 1000L, 1080L);
    waitUntil(() -> monitored("battle") != null && monitored("shop") != null);

    JsonObject battle = monitored("battle");
    assertEquals("failure", battle.get("http_status").getAsString());
    assertEquals(120, battle.get("http_latency").getAsInt());
    JsonObject shop = monitored("shop");
    assertEquals("s12", shop.get("gameserver_id").getAsString());
    assertEquals("trace-1", shop.get("req_id").getAsString());
    assertEquals(1080L, shop.get("received_ts").getAsLong());
  }

  @Test
  public void backgroundAndForegroundAreReported() throws Exception {
    install();
    // Counts the foreground events the start itself already posted, so the check below looks for
    // exactly one more rather than a fixed total.
    int foregrounds = rum.events("app_foreground").size();
    launcher.background();
    event("app_background");
    launcher.foreground();
    waitUntil(() -> rum.events("app_foreground").size() > foregrounds);
    assertEquals(foregrounds + 1, rum.events("app_foreground").size());
    // A second app_background would mean the single stop was reported twice.
    assertEquals(1, rum.events("app_background").size());
  }

  @Test
  public void exceptionsReachTheLogAgentAsCrashEvents() throws Exception {
    install();
    CGSdkWrapper.reportExceptionToCrashlytics("shop crashed", "null item");
    JsonObject crash = event("app_crash_event").getAsJsonObject("properties");
    assertEquals("shop crashed", crash.get("message").getAsString());
    assertEquals("null item", crash.get("cause").getAsString());
  }

  @Test
  public void sdkRequestsAreMonitored() throws Exception {
    install();
    // Makes a real request to the backend; the callback is empty because only the monitoring event
    // it produces is checked.
    CGWebResourceManager.updateWebResourceWithWebAppName("cgid", (app, error) -> { });
    waitUntil(() -> monitored("web/version_info") != null);
    JsonObject versionInfo = monitored("web/version_info");
    assertEquals("success", versionInfo.get("http_status").getAsString());
    // The monitored URL is the backend's base URL followed directly by api/web/version_info, so
    // that base URL must end in a slash.
    assertEquals(launcher.backend().url() + "api/web/version_info", versionInfo.get("http_url").getAsString());
  }

  /**
   * Returns the properties of the first service_monitoring event whose service_name matches, or
   * null while none does; callers poll with it.
   */
  private JsonObject monitored(String service) {
    for (JsonObject event : rum.events("service_monitoring")) {
      JsonObject properties = event.getAsJsonObject("properties");
      if (properties.has("service_name") && properties.get("service_name").getAsString().equals(service)) {
        return properties;
      }
    }
    return null;
  }

  @Test
  public void samplingAndSizeLimitDropEventsButNotServerLogs() throws Exception {
    launcher.start(null);
    JsonObject sampling = new JsonObject();
    // A sampling rate of 0 for both muted and server_log: the first is expected to be dropped and
    // server logs to be sent anyway.
    sampling.addProperty("muted", 0);
    sampling.addProperty("server_log", 0);
    launcher.backend().modules.get("rum").add("sampling", sampling);
    installStarted();

    CGRumWrapper.trackEvent("muted");
    // 100 × 1024 = 102400 characters of payload, expected to exceed the module's size limit.
    CGRumWrapper.trackEvent("huge", "{\"blob\":\"" + "x".repeat(100 * 1024) + "\"}");
    LogUtil.terminal(new CGNormalReportLog.Builder("RumJobsTest", CGNormalReportLog.RUM_MODULE)
        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("uploaded log").build());
    CGRumWrapper.trackEvent("heard");

    // Waiting for heard, tracked last, gives the earlier calls time to be posted before their
    // absence is checked.
    event("heard");
    boolean logged = false;
    for (JsonObject log : rum.events("server_log")) {
      // With |= any one matching server_log message is enough.
      logged |= "uploaded log".equals(log.getAsJsonObject("properties").get("log").getAsString());
    }
    assertTrue(logged);
    assertTrue(rum.events("muted").isEmpty());
    assertTrue(rum.events("huge").isEmpty());
  }

  @Test
  public void offlineEventsWaitForTheNetwork() throws Exception {
    install();
    network(false);
    assertFalse(SystemUtil.isNetworkConnected());
    CGRumWrapper.trackEvent("offline_event");
    // A fixed wait instead of waitUntil, since the check is that nothing arrives within 300 ms.
    launcher.waitMillis(300);
    assertTrue(rum.events("offline_event").isEmpty());

    network(true);
    event("offline_event");
    // Restoring the network also yields a network_switch event carrying current_state.
    JsonObject networkSwitch = event("network_switch").getAsJsonObject("properties");
    assertTrue(networkSwitch.has("current_state"));
  }

  @Test
  public void eventsLeftAtExitAreSentByTheNextRun() throws Exception {
    ActivityController<GameActivity> game = launcher.start(null);
    installStarted();
    network(false);
    CGRumWrapper.trackEvent("left_at_exit");
    // Lets the tracked event reach the module's queue before the activity is destroyed.
    launcher.waitMillis(100);
    game.pause().stop().destroy();
    network(true);
    launcher.waitMillis(300);
    // The network came back after the game was gone, and 300 ms later the event has still not been
    // sent.
    assertTrue(rum.events("left_at_exit").isEmpty());

    // The next process's module creates its storage with the same config.
    JsonObject config = launcher.backend().modules.get("rum");
    // A fresh storage built from the same app tag, key and log agent URL; sendQueueFirst must then
    // find and send what the earlier storage kept from the finished run.
    RumStorageSmart nextRun = new RumStorageSmart(ContextConstantUtils.getActiveContext(), new RumConfig.Builder()
        .addAppId(config.get("rum_app_tag").getAsString())
        .addAppKey(config.get("rum_app_key").getAsString())
        .addEndPoint(config.get("log_agent_url").getAsString())
        .build());
    nextRun.sendQueueFirst();
    event("left_at_exit");
  }

  @Test
  public void refusedPostKeepsItsEventsForTheNextSend() throws Exception {
    install();
    JsonObject config = launcher.backend().modules.get("rum");
    String key = config.get("rum_app_key").getAsString();
    // Changes the key in the backend's config, so the SDK's key no longer matches it and its next
    // post is refused.
    config.addProperty("rum_app_key", "rotated");
    CGRumWrapper.trackEvent("kept");
    // The refusal is handled once the event is back in the module's queue.
    waitUntil(() -> queued("kept"));
    assertTrue(rum.events("kept").isEmpty());

    config.addProperty("rum_app_key", key);
    CGRumWrapper.trackEvent("next");
    event("next");
    // Once the key is restored, sending next also delivers kept, and exactly once.
    assertEquals(1, rum.events("kept").size());
  }

  @Test
  public void paymentLogsGoToThePaymentAppUnwrapped() throws Exception {
    install();
    LogUtil.terminal(new CGPaymentReportLog.Builder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
        .errorCode(7).errorMsg("card declined").build());
    JsonObject payment = null;
    // Polls by hand because payment logs are matched by tag and by having error_msg, not by event
    // name; if none appears payment stays null and the next line throws NullPointerException.
    for (int i = 0; i < 300 && payment == null; i++) {
      launcher.waitMillis(20);
      synchronized (rum.posted) {
        for (RumService.Posted posted : rum.posted) {
          if (posted.tag.equals("rum_payment") && posted.message.has("error_msg")) {
            payment = posted.message;
          }
        }
      }
    }
    assertEquals("card declined", payment.get("error_msg").getAsString());
    // Unwrapped: error_msg and module sit at the message's top level, not under properties.
    assertEquals("payment", payment.get("module").getAsString());
  }

  @Test
  public void anrOfTheLastRunIsReportedOnce() throws Exception {
    launcher.start(null);
    Context context = ContextConstantUtils.getActiveContext();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ShadowActivityManager shadow = shadowOf(activityManager);
    // Seeds an ANR exit record 60000 ms, one minute, in the past before install, so the module
    // finds it as the previous run's exit when it starts.
    shadow.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(context.getPackageName())
        .setReason(ApplicationExitInfo.REASON_ANR)
        .setTimestamp(System.currentTimeMillis() - 60000)
        .setDescription("Input dispatching timed out")
        .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1 Blocked".getBytes(StandardCharsets.UTF_8)))
        .build());
    installStarted();

    JsonObject anr = event("anr_log");
    assertEquals("rum_anr", tagOf(anr));
    assertEquals("Input dispatching timed out", anr.getAsJsonObject("properties").get("reason").getAsString());
    assertEquals("\"main\" tid=1 Blocked", anr.getAsJsonObject("properties").get("log").getAsString());

    // Calling traceAnr again must not resend the same exit record; after_anr, tracked afterwards,
    // marks that posting has caught up before anr_log is counted.
    CGRumProxy.getInstance().traceAnr();
    launcher.waitMillis(300);
    CGRumWrapper.trackEvent("after_anr");
    event("after_anr");
    assertEquals(1, rum.events("anr_log").size());
  }
}
