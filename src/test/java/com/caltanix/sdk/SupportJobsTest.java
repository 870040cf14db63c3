/*
 * Drives the support module's rating helper and adapter plumbing through a real install against
 * the launcher's fake backend, the way Unity would after startup. The install helper points the
 * config endpoint at that backend and runs the sandbox install. It then makes the package manager
 * resolve the store URL and records every rating listener message, in order, into actions. Tests
 * show the rate alert or open the store directly, then check the started intents, the dialog's
 * buttons and which listener message arrived. One test instead edits the backend's module config
 * before install to add probe adapters, and watches which lifecycle calls each adapter receives.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.melnelia.ane.GameActivity;
import com.melnelia.ane.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The support module's rating jobs, reached as Unity reaches them after install. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {
  /**
   * Expected data string of the VIEW intent the rating helper starts; the package id in its query
   * matches the name passed to showRateAlert and gotoRating.
   */
  private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.unity3d.player";

  @Rule public final Launcher launcher = new Launcher();

  /**
   * Filled by the listener registered in install(), one entry per callback in arrival order, so
   * tests read it by index.
   */
  private final List<String> actions = new ArrayList<>();

  /** Installs with the backend's default support config and a device whose store opens links. */
  private GameActivity install() throws Exception {
    launcher.start(null);
    install(launcher);
    // Registers a resolver entry for exactly the VIEW intent on STORE_URL, so the shadow package
    // manager finds an activity that handles the store link.
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "com.android.vending";
    store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
    shadowOf(GameActivity.instance.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)), store);
    CGRatingHelper.getInstance().registerRateListener(new CGRatingHelper.OnAlertToRateListener() {
      @Override
      public void onFeedbackAction(String message) {
        actions.add(message);
      }

      @Override
      public void onCloseUIAction(String message) {
        actions.add(message);
      }

      @Override
      public void onRateAction(String message) {
        actions.add(message);
      }
    });
    return GameActivity.instance;
  }

  private static void install(Launcher launcher) throws Exception {
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    // Install must answer OnSdkInstallSuccess, since every later assertion depends on the modules
    // it set up.
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
  }

  @Test
  public void helpersGetTheEventsTheirModulesGet() throws Exception {
    launcher.start(null);
    // The module config is edited before install(launcher) runs, so the install fetches it with
    // the probe adapters already listed.
    JsonObject support = launcher.backend().modules.get("support");
    support.getAsJsonArray("adapters").add("Probe");
    support.add("probe", JsonParser.parseString("{\"faq\":\"on\"}"));
    launcher.backend().modules.put("firebase", JsonParser.parseString("{\"adapters\":[\"probe\"],\"probe\":{}}").getAsJsonObject());
    install(launcher);
    List<String> supportCalls = com.caltanix.sdk.support.probe.CGProbeHelper.getInstance().calls;
    List<String> firebaseCalls = com.caltanix.sdk.firebase.probe.CGProbeHelper.getInstance().calls;
    // The probe's first call is initialize, with only its own config section, here {"faq":"on"}.
    assertEquals("initialize {\"faq\":\"on\"}", supportCalls.get(0));
    assertTrue(CGSupport.getInstance().isHelperEnabled("rating"));
    assertTrue(CGSupport.getInstance().isHelperEnabled("probe"));
    assertTrue(CGDataControl.getEnabledModules().get("firebase").isModuleInitialized());

    // Install-time calls are dropped, so the lists below hold only calls made by the lifecycle,
    // login and support-method steps.
    supportCalls.clear();
    firebaseCalls.clear();
    launcher.background();
    launcher.foreground();
    CGSdk.logUserLogin("u-7");
    CGSupport.openSupportMethod("probe", "showFaq");
    // For the same background and foreground cycle, the support adapter sees pause and resume
    // while the firebase adapter sees stop and start. Only support receives the login and the
    // method called by name.
    assertEquals(Arrays.asList("onPause", "onResume", "onUserLogin u-7", "showFaq"), supportCalls);
    assertEquals(Arrays.asList("onStop", "onStart"), firebaseCalls);
  }

  @Test
  public void rateAlertOpensTheStoreOrCloses() throws Exception {
    GameActivity activity = install();
    assertTrue(CGDataControl.getEnabledModules().get("support") instanceof CGSupport);
    assertTrue(CGSupport.getInstance().isHelperEnabled("rating"));

    CGRatingHelper.getInstance().showRateAlert("com.unity3d.player");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Enjoying ColorOasis?", shadowOf(dialog).getTitle().toString());
    assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // The neutral button exists but carries no text.
    assertEquals(0, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().length());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs queued main-looper work, so that the click's effects, the started intent and the
    // listener message, can be seen.
    launcher.idle();
    assertEquals(STORE_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals("go to rate", actions.get(0));

    CGRatingHelper.getInstance().showRateAlert("com.unity3d.player");
    // Showing the alert again reuses the same dialog object, which is why the earlier reference is
    // checked.
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    launcher.idle();
    assertFalse(dialog.isShowing());
    assertEquals("close rate", actions.get(1));
    // The store intent was already taken from the queue above, so null here means the negative
    // button started nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void gotoRatingOpensTheStorePage() throws Exception {
    GameActivity activity = install();
    CGRatingHelper.getInstance().gotoRating("com.unity3d.player");
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertNotNull(opened);
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(STORE_URL, opened.getDataString());
  }
}
