/*
 * Robolectric tests that drive the Adjust integration through the Unity-facing CGSdkWrapper calls
 * and CGAdjustHelper, then check what reached the Adjust default instance: its config, events, ad
 * revenues, revenue payloads, third-party sharings, opened URLs and push token. Each test first
 * calls install. It clears state left by an earlier test, starts the launcher, points the config
 * endpoint at the launcher's backend and runs a sandbox install, so every later call works on a
 * freshly started module. The tokens and last helpers read the recorded events. freshAdjust is
 * package-visible because ShortLinkTest and ThinkingDataTest call it too.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.InstallTest;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.melnelia.ane.Launcher;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Adjust through the marketing module: start, events by channel, ad revenue, attribution. */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
  @Rule public final Launcher launcher = new Launcher();

  /**
   * The assertions read this default instance, so they expect the helper to report to the same
   * object.
   */
  private final AdjustInstance adjust = Adjust.getDefaultInstance();

  /** A new process: the Adjust SDK and the helper singleton keep nothing of an earlier test. */
  static void freshAdjust() throws Exception {
    // Nulls LocalStorageUtils' static spObj, so the next storage call does not reuse the object an
    // earlier test cached, along with values such as ADJUST_FIRST_OPEN_SEND.
    Field preferences = LocalStorageUtils.class.getDeclaredField("spObj");
    preferences.setAccessible(true);
    preferences.set(null, null);
    AdjustInstance adjust = Adjust.getDefaultInstance();
    // Tests read adjust.config after install, so it must start out null here and be filled only by
    // the module starting Adjust.
    adjust.config = null;
    adjust.setAttribution(null);
    adjust.setAdid(null);
    adjust.events.clear();
    adjust.adRevenues.clear();
    adjust.adRevenuePayloads.clear();
    adjust.thirdPartySharings.clear();
    adjust.openedUrls.clear();
    // Each listed field must be a reference type, because Field.set with null throws on a
    // primitive.
    for (String name : new String[]{"campaign", "mUid", "mRoleId", "adjustClickLabel", "marketingListener"}) {
      Field field = CGAdjustHelper.class.getDeclaredField(name);
      field.setAccessible(true);
      // Field.set ignores its target for a static field but needs the singleton for an instance
      // field, so the isStatic check lets one loop clear both kinds.
      field.set(Modifier.isStatic(field.getModifiers()) ? null : CGAdjustHelper.getInstance(), null);
    }
  }

  /**
   * The order matters: state is cleared before the launcher starts, and the endpoint is set before
   * install so the config comes from the launcher's backend.
   */
  private void install() throws Exception {
    freshAdjust();
    launcher.start(null);
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
  }

  private List<String> tokens() {
    List<String> tokens = new ArrayList<>();
    // Holds the list's monitor while iterating, so additions that lock the same monitor cannot
    // interleave with the scan.
    synchronized (adjust.events) {
      for (AdjustEvent event : adjust.events) {
        tokens.add(event.eventToken);
      }
    }
    return tokens;
  }

  /**
   * Returns the newest event with this token, or null if none. The loop does not stop at the first
   * match, so a later duplicate wins.
   */
  private AdjustEvent last(String token) {
    AdjustEvent found = null;
    synchronized (adjust.events) {
      for (AdjustEvent event : adjust.events) {
        if (event.eventToken.equals(token)) {
          found = event;
        }
      }
    }
    return found;
  }

  @Test
  public void startsFromTheConfigAndTracksEventsOfItsChannel() throws Exception {
    install();
    assertTrue(CGDataControl.getEnabledModules().get("marketing").isModuleInitialized());
    assertEquals("coloroasis_adjust_token", adjust.config.appToken);
    assertEquals("sandbox", adjust.config.environment);
    // Install alone is enough for the third-party sharing to be recorded; the test expects the
    // google_dma eea option "0" in the first one.
    assertEquals("0", adjust.thirdPartySharings.get(0).granularOptions.get("google_dma").get("eea"));

    CGSdkWrapper.logUserLogin("1234567");
    // The mask 0x10 | 4 = 20 contains bit 0x10 and the test expects it to be tracked. The test
    // expects 4 alone, and also -1 with every bit set, to send nothing to Adjust.
    CGSdkWrapper.traceData("tok_purchase", "{\"coins\":5}", 0x10 | 4);
    CGSdkWrapper.traceData("tok_bi_only", "{}", 4);
    CGSdkWrapper.traceData("tok_all", "{}", -1);
    AdjustEvent purchase = last("tok_purchase");
    assertEquals("5", purchase.callbackParameters.get("coins"));
    // The uid from logUserLogin is added to the event as both fpid and user_id.
    assertEquals("1234567", purchase.callbackParameters.get("fpid"));
    assertEquals("1234567", purchase.callbackParameters.get("user_id"));
    assertFalse(tokens().contains("tok_bi_only"));
    assertFalse(tokens().contains("tok_all"));

    CGSdkWrapper.logNewUser("1234567");
    // Unity passes server id, role id, role name, level, vip level, paid.
    CGSdkWrapper.logUserInfoUpdate("s1", "role-9", "Hero", "3", "0", false);
    CGSdkWrapper.logUserInfoUpdate("s1", "role-9", "Hero", "4", "0", false);
    // Two info updates and a new-user call still give exactly one new_user and one first_open.
    // first_open carries the role id of the first update.
    assertEquals(1, tokens().stream().filter("new_user"::equals).count());
    assertEquals(1, tokens().stream().filter("first_open"::equals).count());
    assertEquals("role-9", last("first_open").callbackParameters.get("role_id"));

    // Going to the background is expected to pause Adjust, and coming back to resume it.
    launcher.background();
    assertFalse(adjust.resumed);
    launcher.foreground();
    assertTrue(adjust.resumed);
  }

  @Test
  public void eventsCarryTheRoleAfterARestartOnceFirstOpenWasSent() throws Exception {
    install();
    // Setting the stored flag models a restart after first_open was already sent. The next update
    // then only records the role, which later events carry as role_id.
    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", true);
    CGSdkWrapper.logUserInfoUpdate("s1", "role-9", "Hero", "3", "0", false);
    CGSdkWrapper.traceData("tok_level", "{}", 0x10);
    assertEquals("role-9", last("tok_level").callbackParameters.get("role_id"));
    assertFalse(tokens().contains("first_open"));
  }

  @Test
  public void reportsAdRevenueInCurrencyUnits() throws Exception {
    install();
    CGSdkWrapper.logUserLogin("1234567");
    // The test expects 2500000.0 to arrive as 2.5, that is 2,500,000 / 1,000,000, in the given
    // currency.
    CGAdjustHelper.getInstance().reportAdRevenueToAdjust("applovin_max_sdk", 2500000.0, "EUR");
    CGAdjustHelper.getInstance().reportAdMaxRevenueToAdjust(0.5, "admob", "unit-1", "home");
    CGAdjustHelper.getInstance().reportAdRevenueMopubToAdjust("mopub", new JSONObject("{\"revenue\":0.1}"));

    // The mopub call adds to adRevenuePayloads, not adRevenues, so the first two calls are the
    // last two revenues. The max one is expected in USD, though no currency was passed.
    AdjustAdRevenue micros = adjust.adRevenues.get(adjust.adRevenues.size() - 2);
    assertEquals(2.5, micros.revenue, 1e-9);
    assertEquals("EUR", micros.currency);
    assertEquals("1234567", micros.callbackParameters.get("user_id"));
    AdjustAdRevenue max = adjust.adRevenues.get(adjust.adRevenues.size() - 1);
    assertEquals(0.5, max.revenue, 1e-9);
    assertEquals("USD", max.currency);
    assertEquals("home", max.adRevenuePlacement);
    JSONObject mopub = adjust.adRevenuePayloads.get(adjust.adRevenuePayloads.size() - 1);
    assertEquals("mopub", mopub.getString("source"));
  }

  @Test
  public void attributionIsSavedAndAnswered() throws Exception {
    install();
    List<String> labels = new ArrayList<>();
    // Each callback is recorded as source:clickLabel:uid, so the expected entry is
    // adjust:gift:1234567.
    CGAdjustHelper.registerMarketingListener((source, clickLabel, uid) -> labels.add(source + ":" + clickLabel + ":" + uid));
    assertNull(CGAdjustHelper.getInstance().getAdjustAttribution());

    AdjustAttribution attribution = new AdjustAttribution();
    attribution.adid = "adid-1";
    attribution.network = "Facebook";
    attribution.trackerName = "fb_tracker";
    attribution.campaign = "spring_vo_2";
    attribution.clickLabel = "gift";
    adjust.setAttribution(attribution);
    // Attribution that arrives before login is held. The listener is expected to fire only once a
    // uid exists.
    assertTrue(labels.isEmpty());
    CGSdkWrapper.logUserLogin("1234567");
    assertEquals("[adjust:gift:1234567]", labels.toString());

    assertEquals("adid-1", CGAdjustHelper.getInstance().getAdjustId());
    assertEquals("fb_tracker", CGAdjustHelper.getInstance().getCampaign());
    assertEquals("spring_vo_2", new JSONObject(CGAdjustHelper.getInstance().getAdjustAttribution()).getString("campaign"));
    assertTrue(CGAdjustHelper.getInstance().isHighQualityUserFromAds());
  }

  @Test
  public void gettersAskAdjustWhenNothingIsSavedYet() throws Exception {
    install();
    // Known to the SDK, but not yet told through the listener.
    AdjustAttribution attribution = new AdjustAttribution();
    attribution.network = "unattributed";
    attribution.trackerName = "organic";
    attribution.fbInstallReferrer = "fb_ref_aeo_1";
    // With the SDK's listener cleared, the helper never hears of this attribution, so each getter
    // has to query the SDK directly.
    adjust.config.onAttributionChangedListener = null;
    adjust.setAttribution(attribution);
    adjust.setAdid("adid-2");

    assertEquals("organic", CGAdjustHelper.getInstance().getCampaign());
    assertEquals("organic", new JSONObject(CGAdjustHelper.getInstance().getAdjustAttribution()).getString("trackerName"));
    assertEquals("adid-2", CGAdjustHelper.getInstance().getAdjustId());
    // An unattributed install takes the Facebook install referrer as its campaign.
    assertTrue(CGAdjustHelper.getInstance().isHighQualityUserFromAds());
  }

  @Test
  public void deferredDeeplinkIsOpened() throws Exception {
    install();
    Uri link = Uri.parse("coloroasis://gametransmit?cg_type=other&code=abc");
    // The deeplink listener returning true is expected to leave the link in openedUrls.
    assertTrue(adjust.config.onDeeplinkResponseListener.launchReceivedDeeplink(link));
    CGAdjustHelper.getInstance().setPushToken("push-1");
    assertEquals(link, adjust.openedUrls.get(adjust.openedUrls.size() - 1));
    assertEquals("push-1", adjust.pushToken);
  }
}
