/*
 * Follows BI events from the SDK's Unity-facing calls to the fake log agent held by the launcher's
 * backend. installAndLogin installs in sandbox mode, logs in user 1234567 and waits for the
 * sdk_collection event, so each test starts with a known session. Tests then trigger sessions,
 * game events, payments or an offline spell. They inspect bi.events() for order and count, and
 * last() for a message's fields. Delivery happens off the test thread, so every check is preceded
 * by a polling wait.
 */
package com.caltanix.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.BiService;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.InstallTest;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.melnelia.ane.Launcher;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The BI module: session, game and payment events reach the log agent, signed and in order. */
@RunWith(RobolectricTestRunner.class)
public class BiTest {
  @Rule public final Launcher launcher = new Launcher();

  private BiService bi;

  private void installAndLogin() throws Exception {
    launcher.start(null);
    bi = launcher.backend().bi;
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGSdkWrapper.logUserLogin("1234567");
    // Login sends sdk_collection, so its arrival marks the SDK as ready for the test's own events.
    waitUntil(() -> bi.events().contains("sdk_collection"));
  }

  /**
   * Polls up to 300 × 20 ms and returns quietly on timeout, leaving the failure to the assertion
   * that follows.
   */
  private void waitUntil(BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      launcher.waitMillis(20);
    }
  }

  /**
   * Scans every message under the lock on bi.messages and keeps the latest one whose event name
   * matches, or null if none does.
   */
  private JsonObject last(String event) {
    JsonObject found = null;
    synchronized (bi.messages) {
      for (JsonObject message : bi.messages) {
        if (message.get("event").getAsString().equals(event)) {
          found = message;
        }
      }
    }
    return found;
  }

  @Test
  public void sessionEventsFollowStartGameServerAndLogout() throws Exception {
    installAndLogin();
    assertEquals("sdk_sdk_collection", last("sdk_collection").get("_tag").getAsString());

    CGSdkWrapper.startGameServer();
    // The second startGameServer must not open another session, so only one session_start is
    // expected.
    CGSdkWrapper.startGameServer();
    waitUntil(() -> bi.events().contains("game_info"));
    JsonObject start = last("session_start");
    assertEquals(BiService.APP_TAG, start.get("_tag").getAsString());
    assertEquals("1234567", start.get("user_id").getAsString());
    String session = start.get("session_id").getAsString();
    // The session id starts with a fixed prefix that ends in the logged-in user id.
    assertTrue(session.startsWith("a001079000001234567"));
    assertEquals(1, bi.events().stream().filter("session_start"::equals).count());

    CGSdkWrapper.logUserLogout();
    waitUntil(() -> bi.events().contains("session_end"));
    // session_end carries the same id as the session it closes, along with a non-negative length.
    assertEquals(session, last("session_end").get("session_id").getAsString());
    assertTrue(last("session_end").getAsJsonObject("properties").get("session_length").getAsLong() >= 0);
  }

  @Test
  public void sessionIdsKeepAsciiDigitsInAnArabicLocale() throws Exception {
    installAndLogin();
    CGSdkWrapper.logUserLogout();
    Locale before = Locale.getDefault();
    // In an Arabic locale, locale-aware number formatting can produce non-ASCII digits, and the
    // regexes below accept ASCII digits only.
    Locale.setDefault(Locale.forLanguageTag("ar-EG"));
    try {
      CGSdkWrapper.logUserLogin("1234567");
      assertTrue(CGSDKBiSession.getSessionId(), CGSDKBiSession.getSessionId().matches("a001079000001234567[0-9]+"));
      CGSdkWrapper.logUserLogout();
      ContextConstantUtils.setIsOffLineMode(true);
      CGSdkWrapper.startGameServer();
      // In offline mode with no user logged in, the part of the id after the prefix may also
      // contain lowercase letters.
      assertTrue(CGSDKBiSession.getSessionId(), CGSDKBiSession.getSessionId().matches("a001079[0-9a-z]+"));
    } finally {
      Locale.setDefault(before);
      ContextConstantUtils.setIsOffLineMode(false);
    }
  }

  @Test
  public void gameEventsGoByTheChannelMask() throws Exception {
    installAndLogin();
    CGSdkWrapper.traceData("level_up", "{\"level\":3}", 2);
    // Only the mask 4 call reaches BI: a single level_up arrives, and it carries level 4.
    CGSdkWrapper.traceData("level_up", "{\"level\":4}", 4);
    // Mask 64 sends an attribution event. Its properties keep only param_1, turned into the string
    // "5", and drop coins.
    CGSdkWrapper.traceData("event_3", "{\"param_1\":5,\"coins\":9}", 64);
    CGSdkWrapper.traceData("event_31", "{\"param_1\":5}", 64);
    waitUntil(() -> bi.events().contains("event_3"));
    // Extra time after event_3 means event_31, traced after it, would have arrived by now if it
    // were sent.
    launcher.waitMillis(200);

    assertEquals(4, last("level_up").getAsJsonObject("properties").get("level").getAsInt());
    assertEquals(1, bi.events().stream().filter("level_up"::equals).count());
    JsonObject attribution = last("event_3");
    assertEquals("sdk_self_attribution_event", attribution.get("_tag").getAsString());
    assertEquals("{\"param_1\":\"5\"}", attribution.getAsJsonObject("properties").get("param").toString());
    assertFalse(bi.events().contains("event_31"));
  }

  @Test
  public void paymentsAreKpiOrFailureEvents() throws Exception {
    installAndLogin();
    JSONObject purchase = new JSONObject("{\"real_amount\":\"0.99\",\"real_currency\":\"USD\",\"title\":\"Gems\","
        + "\"product_type\":\"inapp\",\"type\":\"google\",\"orderId\":\"GPA.1\",\"is_test\":1}");
    // A null last argument logs a payment event. A non-null object turns it into payment_fail,
    // with that object's type as the processor.
    CGDataControl.logPayment("gems_1", "order-1", "cargo", purchase, null);
    CGDataControl.logPayment("gems_1", "order-2", "cargo", purchase, new JSONObject("{\"type\":\"purchase\"}"));
    waitUntil(() -> bi.events().contains("payment_fail"));

    JsonObject payment = last("payment").getAsJsonObject("properties");
    assertEquals("0.99", payment.get("amount").getAsString());
    assertEquals("order-1", payment.get("transaction_id").getAsString());
    assertEquals("google", payment.get("payment_processor").getAsString());
    assertEquals(1, payment.get("is_test").getAsInt());
    JsonObject failure = last("payment_fail").getAsJsonObject("properties");
    assertEquals("order-2", failure.get("transaction_id").getAsString());
    assertEquals("purchase", failure.get("payment_processor").getAsString());
  }

  @Test
  public void eventsWaitOfflineAndGoWhenTheNetworkReturns() throws Exception {
    installAndLogin();
    // The static flag makes the SDK treat the network as down, so traced events are held back.
    SystemUtil.isNetWorkAvailable = false;
    CGSdkWrapper.traceData("chest_open", "{}", 4);
    // Mask -1 is also expected to reach BI once the network is back.
    CGSdkWrapper.traceData("chest_close", "{}", -1);
    launcher.waitMillis(300);
    assertFalse(bi.events().contains("chest_open"));

    SystemUtil.isNetWorkAvailable = true;
    // Signals the network's return to the enabled modules, which releases the held events.
    CGDataControl.getEnabledModules().onNetWorkConnect(true);
    waitUntil(() -> bi.events().contains("chest_close"));
    List<String> events = bi.events();
    // Both held events arrive last, in the order they were traced.
    assertEquals(Arrays.asList("chest_open", "chest_close"), events.subList(events.size() - 2, events.size()));
  }
}
