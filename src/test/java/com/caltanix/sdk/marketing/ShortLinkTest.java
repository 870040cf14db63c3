/*
 * Tests for Adjust short links. A link is built through CGAdjustHelper on the launcher's backend,
 * its 302 redirect is followed, and the resulting app link is delivered to the activity as a new
 * intent. Each test checks the delegate's answers, the requests the backend received and the BI
 * events. Delegate turns every callback into one string, such as "payload gift=7 null", so a whole
 * answer can be compared at once. install repeats AdjustTest's setup and then registers the
 * delegate. build and waitUntil poll for asynchronous answers for at most 300 × 20 ms = 6 s.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.caltanix.backend.BackendServer;
import com.caltanix.backend.BiService;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.InstallTest;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.config.CGSLFacebookConfig;
import com.caltanix.sdk.shortlink.config.CGSLFirebaseConfig;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.Gson;
import com.melnelia.ane.GameActivity;
import com.melnelia.ane.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Adjust short links: built on the short-link server, opened by the app, their payload redeemed. */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkTest {
  @Rule public final Launcher launcher = new Launcher();

  /**
   * Set by install or by the launch with a link, and used by open to pause and resume the
   * activity.
   */
  private ActivityController<GameActivity> activity;
  private BackendServer backend;

  /** What the game's Adjust deeplink delegate was told, in order. */
  private static final class Delegate implements CGAdjustHelper.AdjustDeepLinkDelegate {
    /**
     * A CopyOnWriteArrayList lets the test poll and scan the answers while callbacks append,
     * without taking a lock.
     */
    final List<String> answers = new CopyOnWriteArrayList<>();

    @Override
    public void OnBuildShortLinkCallback(String urlString, CGError error) {
      // A missing error prints as "null", so a successful answer ends in " null".
      answers.add("link " + urlString + " " + (error == null ? null : error.getErrCode()));
    }

    @Override
    public void OnRequestPayloadCallback(String deeplinkJson, CGError error) {
      answers.add("payload " + deeplinkJson + " " + (error == null ? null : error.getErrCode()));
    }

    @Override
    public void OnShareToMessengerCallback(CGError error) {
      answers.add("share " + (error == null ? null : error.getErrCode()));
    }

    /**
     * Null when nothing has been answered yet.
     */
    String last() {
      return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }
  }

  private final Delegate delegate = new Delegate();

  private void install() throws Exception {
    AdjustTest.freshAdjust();
    activity = launcher.start(null);
    backend = launcher.backend();
    RuntimeConstantsUtils.setConfigEndpoint(backend.url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    // The delegate is set after install, so it hears only answers caused by the test itself.
    CGAdjustHelper.getInstance().setAdjustDeepLinkDelegate(delegate);
  }

  private void waitUntil(BooleanSupplier done) {
    // Gives up without failing after 300 rounds; the caller's next assertion then reports the
    // timeout.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      launcher.waitMillis(20);
    }
  }

  private String build(String beanJson) {
    // Takes the count before the call, so the wait ends on an answer caused by this call and not
    // an earlier one.
    int before = delegate.answers.size();
    CGAdjustHelper.getInstance().buildShortDynamicLink(new Gson().fromJson(beanJson, ShortDynamicLinkBean.class));
    waitUntil(() -> delegate.answers.size() > before);
    return delegate.last();
  }

  /** The game comes back to the front with this link, as Android delivers it. */
  private void open(String link) {
    // Pausing, delivering the new intent and resuming models the app coming back to the front.
    // idle then runs the work this posted.
    activity.pause();
    launcher.newIntent(link, Collections.emptyMap());
    activity.resume();
    launcher.idle();
  }

  @Test
  public void builtLinkOpensTheAppWithItsPayload() throws Exception {
    install();
    CGSdkWrapper.logUserLogin("1234567");
    String answer = build("{\"campaign\":\"spring\",\"creative\":\"banner\",\"payload\":\"gift=7\"}");
    // Success means a link under the backend's "s/" path and an error code of null.
    assertTrue(answer, answer.startsWith("link " + backend.url() + "s/") && answer.endsWith(" null"));
    // The answer has the form "link <url> <code>", and a URL has no spaces, so field 1 is the
    // short link.
    String shortLink = answer.split(" ")[1];
    BackendServer.Received request = backend.received("/deeplink").get(0);
    assertEquals("adjust", request.params.get("type"));
    assertEquals("1234567", request.params.get("sender_id"));
    assertEquals("normal", request.params.get("scene"));
    assertEquals(BiService.APP_TAG, request.params.get("app_id"));
    assertEquals("spring", request.params.get("campaign"));
    assertNotNull(request.params.get("bi_data"));

    HttpURLConnection connection = (HttpURLConnection) new URL(shortLink).openConnection();
    // Redirects are turned off so the 302 and its Location header, the app link, can be read.
    connection.setInstanceFollowRedirects(false);
    assertEquals(302, connection.getResponseCode());
    String appLink = connection.getHeaderField("Location");
    open(appLink);
    waitUntil(() -> delegate.answers.contains("payload gift=7 null"));
    assertEquals("payload gift=7 null", delegate.last());
    // The code is the last path segment of the short link. Opening the app link is expected to
    // redeem it through /deeplink/params.
    String code = shortLink.substring(shortLink.lastIndexOf('/') + 1);
    assertEquals(code, backend.received("/deeplink/params").get(0).params.get("code"));
    assertTrue(Adjust.getDefaultInstance().openedUrls.contains(Uri.parse(appLink)));
    waitUntil(() -> backend.bi.events().contains("login_from_shortlink"));
    assertTrue(backend.bi.events().contains("installed_from_shortlink"));
    // The test expects the intent's data to be cleared once the link has been handled.
    assertNull(activity.get().getIntent().getData());

    delegate.answers.clear();
    // No wait is needed: the stored payload is expected to come back at once.
    CGAdjustHelper.getInstance().requestPayload();
    assertEquals("[payload gift=7 null]", delegate.answers.toString());
  }

  @Test
  public void linksNeedAUserAndUnknownCodesFallBackToTheLinksPayload() throws Exception {
    install();
    // Without a login, building answers UserNotLoggedIn and sends nothing to the backend. A null
    // bean answers MissingRequiredParams.
    assertEquals("link null " + CGError.UserNotLoggedIn.getErrCode(), build("{\"payload\":\"gift=7\"}"));
    assertTrue(backend.received("/deeplink").isEmpty());
    CGAdjustHelper.getInstance().buildShortDynamicLink(null);
    assertEquals("link null " + CGError.MissingRequiredParams.getErrCode(), delegate.last());

    CGSdkWrapper.logUserLogin("1234567");
    // gift%253D9 decodes once to gift%3D9 and twice to gift=9, which is what the delegate is
    // expected to get. The unknown code still costs one /deeplink/params request before the link's
    // own payload is used.
    open("coloroasis://gametransmit?cg_type=adjust&code=nosuchcode&sender_id=42&payload=gift%253D9");
    waitUntil(() -> delegate.answers.contains("payload gift=9 null"));
    assertEquals(1, backend.received("/deeplink/params").size());
    assertEquals("payload gift=9 null", delegate.last());
  }

  @Test
  public void sharingToMessengerReportsTheLinkAndStartsMessenger() throws Exception {
    install();
    CGSdkWrapper.logUserLogin("1234567");
    ShortDynamicLinkBean bean = new Gson().fromJson("{\"campaign\":\"spring\"}", ShortDynamicLinkBean.class);
    CGAdjustHelper.getInstance().shareToMessenger(bean);
    // With no Messenger installed, the link is still requested with scene "messenger", and the
    // delegate is then told AppNotInStalled.
    waitUntil(() -> delegate.answers.contains("share " + CGError.AppNotInStalled.getErrCode()));
    assertEquals("messenger", backend.received("/deeplink").get(0).params.get("scene"));

    PackageInfo messenger = new PackageInfo();
    messenger.packageName = "com.facebook.orca";
    // Installing com.facebook.orca in the shadow package manager lets the second share start an
    // ACTION_SEND to that package, with the short link as its text.
    shadowOf(activity.get().getPackageManager()).installPackage(messenger);
    delegate.answers.clear();
    CGAdjustHelper.getInstance().shareToMessenger(bean);
    // The share is started for a result, so the wait peeks at the started-for-result queue.
    waitUntil(() -> shadowOf(activity.get()).peekNextStartedActivityForResult() != null);
    Intent share = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("com.facebook.orca", share.getPackage());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(backend.url() + "s/"));
    waitUntil(() -> backend.bi.events().contains("share_shortlink"));
    assertTrue(backend.bi.events().contains("redeem_shortLink"));
  }

  @Test
  public void adjustLinkOpenedBeforeInstallKeepsItsPayloadForTheHandler() throws Exception {
    // A new process: the short-link manager knows no handler yet.
    CGShortLinkManager.getInstance().onDestroy();
    AdjustTest.freshAdjust();
    activity = launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("coloroasis://gametransmit?cg_type=adjust&payload=gift%253D7")));
    backend = launcher.backend();
    RuntimeConstantsUtils.setConfigEndpoint(backend.url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGAdjustHelper.getInstance().setAdjustDeepLinkDelegate(delegate);
    CGAdjustHelper.getInstance().requestPayload();
    assertEquals("payload gift=7 null", delegate.last());
  }

  @Test
  public void configsWithAnUnsetFieldReportItAsLost() {
    StringBuilder facebook = new StringBuilder();
    // A null field makes isAvailable false and adds that field's name and a comma to the builder,
    // such as "domain," here and "AppId," for Firebase.
    assertFalse(new CGSLFacebookConfig.Builder("url").domain(null).build().isAvailable(facebook));
    assertTrue(facebook.toString(), facebook.toString().startsWith("domain,"));
    StringBuilder firebase = new StringBuilder();
    assertFalse(new CGSLFirebaseConfig.Builder("url").appId(null).build().isAvailable(firebase));
    assertTrue(firebase.toString(), firebase.toString().contains("AppId,"));
  }
}
