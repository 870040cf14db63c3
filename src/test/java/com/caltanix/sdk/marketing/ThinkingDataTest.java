/*
 * Tests for ThinkingData reached through the marketing module and the Unity wrappers: identity,
 * the channel mask of traced events, user property operations, level tracking and auto-track
 * types. install clears the Adjust state and the analytics SDK's static instance and config maps,
 * then starts the launcher. It can add a ta_typelist to the backend's thinkinggame config before
 * running the sandbox install. Afterwards it looks up the shared SDK instance that the assertions
 * read, and last finds the newest event with a given name.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.caltanix.backend.BiService;
import com.caltanix.sdk.InstallTest;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.unity3d.CGThinkinggameWrapper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.JsonParser;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** ThinkingData through the marketing module and the Unity wrapper: identity, events, user properties. */
@RunWith(RobolectricTestRunner.class)
public class ThinkingDataTest {
  @Rule public final Launcher launcher = new Launcher();

  private ThinkingAnalyticsSDK ta;

  private void install() throws Exception {
    install(null);
  }

  private void install(String typelist) throws Exception {
    AdjustTest.freshAdjust();
    // A new process: the analytics SDK keeps nothing of an earlier test.
    for (Class<?> type : new Class<?>[]{ThinkingAnalyticsSDK.class, TDConfig.class}) {
      // TDConfig keeps its map in "configs", ThinkingAnalyticsSDK in "instances". Both are static,
      // hence get(null).
      Field kept = type.getDeclaredField(type == TDConfig.class ? "configs" : "instances");
      kept.setAccessible(true);
      ((Map<?, ?>) kept.get(null)).clear();
    }
    launcher.start(null);
    // The config must be edited after start, when the backend exists, and before install, which
    // fetches it.
    if (typelist != null) {
      launcher.backend().modules.get("marketing").getAsJsonObject("thinkinggame").add("ta_typelist", JsonParser.parseString(typelist));
    }
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    ta = ThinkingAnalyticsSDK.sharedInstance(TDConfig.getInstance(null, "coloroasis_ta", null));
  }

  private ThinkingAnalyticsSDK.Event last(String name) {
    ThinkingAnalyticsSDK.Event found = null;
    // Same newest-match scan as in AdjustTest, under the event list's monitor.
    synchronized (ta.events) {
      for (ThinkingAnalyticsSDK.Event event : ta.events) {
        if (event.name.equals(name)) {
          found = event;
        }
      }
    }
    return found;
  }

  @Test
  public void tracksGameEventsOfItsChannelUnderTheLoggedInUser() throws Exception {
    install();
    assertEquals(CGThinkinggameWrapper.getDistinctId(), ta.getDistinctId());
    assertEquals("UTC", ta.config.getDefaultTimeZone().getID());

    // A first guest login makes a new user.
    CGAccountWrapper.setDelegate(CallScript.CALLBACK);
    CGAccountWrapper.login(0);
    String fpid = null;
    for (int i = 0; i < 500 && fpid == null; i++) {
      launcher.waitMillis(20);
      synchronized (CallScript.results) {
        for (String result : CallScript.results) {
          JSONObject answer = new JSONObject(result);
          if (answer.getString("callback_function_name").equals("OnLoginSuccess")) {
            fpid = new JSONObject(answer.getString("session")).getString("fpid");
          }
        }
      }
    }
    assertEquals(fpid, ta.getLoginId());
    ThinkingAnalyticsSDK.Event newUser = last("new_user");
    assertEquals(fpid, newUser.accountId);
    assertNotNull(newUser.properties.optString("install_ts", null));
    assertNotNull(newUser.properties.optString("social_type", null));
    assertEquals(fpid, ta.getUserProperties().getString("fpid"));

    // 2 | 4 = 6 contains bit 2 and is expected to be tracked, while 4 alone is not. -1 is expected
    // here, unlike in AdjustTest, where it sends nothing.
    CGSdkWrapper.traceData("chest_open", "{\"coins\":5}", 2 | 4);
    CGSdkWrapper.traceData("bi_only", "{}", 4);
    CGSdkWrapper.traceData("everywhere", null, -1);
    JSONObject chest = last("chest_open").properties;
    assertEquals(5, chest.getInt("coins"));
    assertEquals(fpid, chest.getString("fpid"));
    assertEquals(BiService.APP_TAG, chest.getString("app_id"));
    // Every traced event is expected to gain fpid, app_id and the frontend marker on top of its
    // own properties.
    assertEquals("android_frontend", chest.getString("cg_sdk_event_from_frontend"));
    assertEquals(fpid, last("chest_open").accountId);
    assertNull(last("bi_only"));
    assertNotNull(last("everywhere"));

    CGThinkinggameWrapper.traceEvent("shop_open", "{\"tab\":\"gems\"}");
    // An empty properties string still tracks the event.
    CGThinkinggameWrapper.traceEvent("shop_close", "");
    assertEquals("gems", last("shop_open").properties.getString("tab"));
    assertNotNull(last("shop_close"));

    CGAccountWrapper.logout();
    // Logout finishes asynchronously, so the 200 ms wait comes before the event that should carry
    // no account id.
    launcher.waitMillis(200);
    CGThinkinggameWrapper.traceEvent("after_logout", null);
    assertNull(last("after_logout").accountId);
  }

  @Test
  public void userPropertiesAreSetOnceOrAdded() throws Exception {
    install();
    CGSdkWrapper.logUserLogin("1234567");
    // Type 0 overwrites (blue wins), type 1 sets once (cat stays) and type 2 adds (5 + 7 = 12).
    // Text that is not JSON is expected to leave gems at 12.
    CGThinkinggameWrapper.userSet(0, "{\"guild\":\"red\"}");
    CGThinkinggameWrapper.userSet(0, "{\"guild\":\"blue\"}");
    CGThinkinggameWrapper.userSet(1, "{\"first_pet\":\"cat\"}");
    CGThinkinggameWrapper.userSet(1, "{\"first_pet\":\"dog\"}");
    CGThinkinggameWrapper.userSet(2, "{\"gems\":5}");
    CGThinkinggameWrapper.userSet(2, "{\"gems\":7}");
    CGThinkinggameWrapper.userSet(2, "not json");
    JSONObject user = ta.getUserProperties();
    assertEquals("blue", user.getString("guild"));
    assertEquals("cat", user.getString("first_pet"));
    assertEquals(12, user.getInt("gems"));

    // Levels: the first value is remembered, a rise is tracked, a fall is not.
    CGSdkWrapper.logUserInfoUpdate("s1", "role-9", "Hero", "3", "0", false);
    CGSdkWrapper.logUserInfoUpdate("s1", "role-9", "Hero", "5", "0", false);
    CGSdkWrapper.logUserInfoUpdate("s1", "role-9", "Hero", "4", "0", false);
    assertEquals(1, ta.events.stream().filter(e -> e.name.equals("level_up")).count());
    assertEquals(5, last("level_up").properties.getInt("level"));
    assertEquals("role-9", last("level_up").properties.getString("role_id"));
    assertTrue(user.has("cg_faid"));
  }

  @Test
  public void autoTracksOnlyTheListedEventTypes() throws Exception {
    // Only the listed type is expected in autoTrack.
    install("[\"APP_INSTALL\"]");
    assertEquals("[APP_INSTALL]", ta.autoTrack.toString());
  }
}
