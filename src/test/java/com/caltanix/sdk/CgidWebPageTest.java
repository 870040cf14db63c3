/*
 * installAndOpen logs in a guest, clears any CGID left from an earlier test and opens the CGID
 * dialog, keeping its web view in page. call() builds the message the page's script would post
 * with a fresh callbackId and hands it to the bridge's JS interface. It then polls the last script
 * the bridge evaluated until one carries that id as responseId. toPage() unwraps that script into
 * the JSON message. Each test drives one group of handlers and checks their answers, the CGID
 * helper's state and the requests the backend received.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import com.caltanix.backend.BackendServer;
import com.caltanix.backend.RumService;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.CGIdWebViewDialog;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.webview.CGSWebView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnelia.ane.Launcher;
import com.unity3d.player.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The CGID web page: the SDK opens it over the game, and the page's messages reach the native
 * handlers through the bridge's JS interface, as the page's script posts them. Robolectric's
 * WebView runs no JavaScript, so each answer is read from the script that the bridge hands the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CgidWebPageTest {
  @Rule public final Launcher launcher = new Launcher();

  /**
   * Set by installAndOpen; tests read received requests, BI events and monitoring from it.
   */
  private BackendServer backend;
  private CGSWebView page;
  /**
   * Counts the calls of one test, giving the ids js_1, js_2 and so on; JUnit's new instance for
   * each test starts it again at zero.
   */
  private int callbackId;

  /** Installs the SDK, logs in a guest and opens the CGID page; gives the guest's fpid. */
  private String installAndOpen() throws Exception {
    backend = AccountJobsTest.install(launcher);
    CGAccountWrapper.login(0);
    String fpid = AccountJobsTest.awaitLogin(launcher);
    // Starts with no local CGID, so tests can compare getCgid() with the empty string.
    CGIdHelper.getInstance().clearLocalCGidInfo();
    // The helper outlives one test as a process static: a page of an earlier test's app is gone.
    java.lang.reflect.Field open = CGIdHelper.class.getDeclaredField("dialog");
    open.setAccessible(true);
    // With the field null, showWebView builds a new dialog for this test's activity.
    open.set(CGIdHelper.getInstance(), null);

    CGIdHelper.getInstance().showWebView();
    // idle runs the queued main-thread work, so the dialog is showing before it is looked up.
    launcher.idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(String.valueOf(dialog), dialog instanceof CGIdWebViewDialog);
    assertTrue(dialog.isShowing());
    page = dialog.findViewById(R.id.web_view);
    return fpid;
  }

  /** Posts the page's call of that handler to the bridge and gives the bridge's answer to it. */
  private JsonObject call(String handler, String data) throws Exception {
    // A fresh id for each call keeps a late answer to an earlier call from matching this one.
    String id = "js_" + (++callbackId);
    // Builds the message with handler name, data and callbackId, and hands it as one JSON string
    // to the object registered under JS_INTERFACE.
    JsonObject message = new JsonObject();
    message.addProperty("handlerName", handler);
    message.addProperty("data", data);
    message.addProperty("callbackId", id);
    ((CGSWebView.JsBridge) shadowOf(page).getJavascriptInterface(CGSWebView.JS_INTERFACE)).postMessage(message.toString());
    // Up to 500 checks 20 ms apart, about ten seconds; each check sees only the latest evaluated
    // script.
    for (int i = 0; i < 500; i++) {
      launcher.waitMillis(20);
      JsonObject sent = toPage();
      if (sent != null && sent.has("responseId") && sent.get("responseId").getAsString().equals(id)) {
        // responseData is a JSON string inside the message and is parsed once more.
        return JsonParser.parseString(sent.get("responseData").getAsString()).getAsJsonObject();
      }
    }
    throw new AssertionError("no answer to " + handler + ", last: " + toPage());
  }

  /** The last message that the bridge handed to the page's script. */
  private JsonObject toPage() {
    String script = shadowOf(page).getLastEvaluatedJavascript();
    // Any other script, or none yet, gives null, which call() treats as not answered.
    if (script == null || !script.startsWith("window.CGSWebViewJavascriptBridge._handleMessageFromNative(")) {
      return null;
    }
    // The argument between the first '(' and the last ')' is a JSON string literal; Gson decodes
    // it to text, which is then parsed as the message. For a script ending in
    // ("{\"responseId\":\"js_1\"}") the literal decodes to {"responseId":"js_1"}.
    String literal = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
    return JsonParser.parseString(new Gson().fromJson(literal, String.class)).getAsJsonObject();
  }

  private static void assertSuccess(JsonObject answer) {
    // success is the string "1" on success and "0" on failure; the answer's text is the failure
    // message.
    assertEquals(answer.toString(), "1", answer.get("success").getAsString());
  }

  private static int errorCode(JsonObject answer) {
    assertEquals(answer.toString(), "0", answer.get("success").getAsString());
    return answer.getAsJsonObject("error").get("code").getAsInt();
  }

  @Test
  public void pageShowsTheBundledAppFollowsTheAppAndClosesItself() throws Exception {
    installAndOpen();
    ShadowWebView shadow = shadowOf(page);
    // The page is the bundled asset, not a server URL.
    assertEquals("file:///android_asset/cgid/dist/index.html", shadow.getLastLoadedUrl());

    // Sending the app to the background pauses the web view, and bringing it back resumes it.
    launcher.background();
    assertTrue(shadow.wasOnPauseCalled());
    launcher.foreground();
    assertTrue(shadow.wasOnResumeCalled());

    // close_type 1 dismisses the dialog and destroys the web view.
    assertSuccess(call("cgid_UIClose", "{\"close_type\":1}"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(shadow.wasDestroyCalled());
  }

  @Test
  public void registerBindsTheCgidToTheLoggedInAccountOnly() throws Exception {
    String fpid = installAndOpen();
    // A CGID registered for another passport account is kept aside, not bound.
    assertSuccess(call("cgid_register", "{\"status\":\"1\",\"data\":{\"fpid\":\"other\",\"cg_social_id\":\"c7\","
        + "\"access_token\":\"tok7\",\"cgid_info\":{\"cgid\":\"c7\"}}}"));
    // The fpid "other" isn't the logged-in guest, so the answer succeeds but no CGID is set.
    assertEquals("", CGIdHelper.getInstance().getCgid());

    assertSuccess(call("cgid_register", "{\"status\":\"1\",\"data\":{\"fpid\":\"" + fpid + "\",\"cg_social_id\":\"c7\","
        + "\"access_token\":\"tok7\",\"cgid_info\":{\"cgid\":\"c7\",\"nick_name\":\"Ann\"}}}"));
    assertEquals("c7", CGIdHelper.getInstance().getCgid());
    assertEquals("Ann", CGIdHelper.getInstance().getLocalCGIDInfo().nick_name);
    // The bind reaches the passport's client_api.php with platform_id cgid:c7 and the guest's
    // fpid.
    assertTrue(backend.received("/passport/client_api.php").stream()
        .anyMatch(r -> "cgid:c7".equals(r.params.get("platform_id")) && fpid.equals(r.params.get("fpid"))));

    // Data that isn't JSON fails with code 2002.
    assertEquals(2002, errorCode(call("cgid_register", "not json")));
  }

  @Test
  public void pageKeepsShowsAndDropsTheCgidProfile() throws Exception {
    installAndOpen();
    assertSuccess(call("cgid_getCGIDInfo", "{\"status\":\"1\",\"data\":{\"cgid\":\"c9\",\"nick_name\":\"Bo\",\"is_vip\":true}}"));
    // inquireInfo returns the stored profile under result, fields such as is_vip included.
    JsonObject info = call("cgid_inquireInfo", "").getAsJsonObject("result");
    assertEquals("c9", info.get("cgid").getAsString());
    assertTrue(info.get("is_vip").getAsBoolean());

    assertSuccess(call("cgid_cgidLogout", ""));
    assertEquals("", CGIdHelper.getInstance().getCgid());
    // After cgidLogout the answer has no result at all.
    assertFalse(call("cgid_inquireInfo", "").has("result"));
  }

  @Test
  public void switchLogsInWithTheCgidAndAnswersWhenDone() throws Exception {
    String fpid = installAndOpen();
    // The CGID is bound to this guest first, then a new guest switches to it from the page.
    assertSuccess(call("cgid_register", "{\"status\":\"1\",\"data\":{\"fpid\":\"" + fpid + "\",\"cg_social_id\":\"c8\","
        + "\"access_token\":\"tok8\",\"cgid_info\":{\"cgid\":\"c8\"}}}"));
    CGAccountWrapper.logout();
    AccountJobsTest.await(launcher, "OnLogout");
    CGAccountWrapper.createNewExpressAccount();
    String guest = AccountJobsTest.awaitLogin(launcher);
    assertFalse(fpid.equals(guest));

    // switch_type "1" with the bound CGID's social id and token logs in to the account that owns
    // it rather than binding it to the new guest.
    assertSuccess(call("cgid_cgidSwitch", "{\"switch_type\":\"1\",\"cg_social_id\":\"c8\",\"access_token\":\"tok8\"}"));
    assertFalse(AccountJobsTest.await(launcher, "OnBindOrLoginSuccess").getBoolean("isbind"));
    assertEquals(fpid, ContextConstantUtils.getUserId());
    // The CGID account's code is checked with the CGID server, which gives the profile.
    for (int i = 0; i < 300 && CGIdHelper.getInstance().getCgid().isEmpty(); i++) {
      launcher.waitMillis(20);
    }
    assertEquals("c8", CGIdHelper.getInstance().getCgid());

    // Any other switch type drops the local CGID.
    assertSuccess(call("cgid_cgidSwitch", "{\"switch_type\":\"0\"}"));
    assertEquals("", CGIdHelper.getInstance().getCgid());
  }

  @Test
  public void passportLogoutTellsThePage() throws Exception {
    installAndOpen();
    CGAccountWrapper.logout();
    AccountJobsTest.await(launcher, "OnLogout");
    // Logging out of the passport makes the bridge call the page's cgid_fpidLogout handler, with a
    // callbackId like the page's own calls.
    JsonObject sent = toPage();
    assertNotNull(sent);
    assertEquals("cgid_fpidLogout", sent.get("handlerName").getAsString());
    assertTrue(sent.has("callbackId"));
  }

  @Test
  public void biEventGoesToTheLogAgent() throws Exception {
    installAndOpen();
    assertSuccess(call("cgid_biEvent", "{\"event_name\":\"cgid_page_open\",\"event_data\":{\"from\":\"menu\"}}"));
    // The event is sent on, so the test polls the backend's BI events for up to about six seconds.
    for (int i = 0; i < 300 && !backend.bi.events().contains("cgid_page_open"); i++) {
      launcher.waitMillis(20);
    }
    assertTrue(backend.bi.events().toString(), backend.bi.events().contains("cgid_page_open"));

    // Empty data fails with code 2003.
    assertEquals(2003, errorCode(call("cgid_biEvent", "")));
  }

  @Test
  public void platformTypesAreTheBoundAccounts() throws Exception {
    String fpid = installAndOpen();
    assertSuccess(call("cgid_register", "{\"status\":\"1\",\"data\":{\"fpid\":\"" + fpid + "\",\"cg_social_id\":\"c5\","
        + "\"access_token\":\"tok5\",\"cgid_info\":{\"cgid\":\"c5\"}}}"));
    CGAccountWrapper.getBindSocialInfo();
    // The bind info is fetched and awaited before the page asks; the guest's only bound platform
    // is then the CGID.
    AccountJobsTest.await(launcher, "OnGetBindInfoSuccess");
    JsonObject result = call("cgid_inquirePlatformType", "").getAsJsonObject("result");
    assertEquals("[\"cgid\"]", result.getAsJsonArray("platform_types").toString());
  }

  @Test
  public void permissionIsAskedForThePageAndItsAnswerHandedOn() throws Exception {
    installAndOpen();
    Activity activity = ContextConstantUtils.getCurrentActivity();
    // The page's storage permission is the media one on Android 13 and later; the user allows it.
    String id = "js_" + (++callbackId);
    JsonObject message = new JsonObject();
    message.addProperty("handlerName", "permission_granted");
    message.addProperty("data", "{\"permission\":\"" + Manifest.permission.READ_EXTERNAL_STORAGE + "\"}");
    message.addProperty("callbackId", id);
    ((CGSWebView.JsBridge) shadowOf(page).getJavascriptInterface(CGSWebView.JS_INTERFACE)).postMessage(message.toString());
    launcher.idle();
    // The first permission requested is the media one, not the storage one the page named.
    assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    // The test delivers the user's grant to the activity with request code 2002, and the activity
    // hands it on to the page.
    activity.onRequestPermissionsResult(2002, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
        new int[] {PackageManager.PERMISSION_GRANTED});
    JsonObject sent = toPage();
    assertEquals(id, sent.get("responseId").getAsString());
    JsonObject answer = JsonParser.parseString(sent.get("responseData").getAsString()).getAsJsonObject();
    // permission_status "1" reports the grant.
    assertEquals("1", answer.getAsJsonObject("result").get("permission_status").getAsString());

    // Once granted, the page gets its answer at once.
    assertEquals("1", call("permission_granted", "{\"permission\":\"" + Manifest.permission.READ_MEDIA_IMAGES + "\"}")
        .getAsJsonObject("result").get("permission_status").getAsString());
  }

  @Test
  public void pageRequestsGoToItsServerSigned() throws Exception {
    installAndOpen();
    // %s fills the sign flag; the request goes to the backend's unread_message path with a cgid
    // parameter and a timeout of 5.
    String request = "{\"URLString\":\"" + backend.url() + "cgid/api/account/unread_message\",\"method\":\"POST\","
        + "\"sign\":%s,\"timeout\":5,\"param\":{\"cgid\":\"c1\"}}";
    JsonObject answer = call("requestWithParamString", String.format(request, "true"));
    assertSuccess(answer);
    assertEquals("1", answer.getAsJsonObject("result").get("status").getAsString());
    // The backend received the cgid parameter, so the request went out with the page's param.
    assertEquals("c1", backend.received("/cgid/api/account/unread_message").get(0).params.get("cgid"));

    // Unsigned, the server refuses it and the page gets the failure.
    assertEquals(2001, errorCode(call("requestWithParamString", String.format(request, "false"))));
  }

  @Test
  public void pageDownloadsIntoItsOwnFolderOnly() throws Exception {
    installAndOpen();
    String request = "{\"URLString\":\"" + backend.url() + "cdn/cgid/config.json\",\"method\":\"GET\","
        + "\"downloadFileName\":\"%s\"}";
    JsonObject answer = call("downloadFileWithParamString", String.format(request, "config.json"));
    assertSuccess(answer);
    java.io.File file = new java.io.File(answer.getAsJsonObject("result").get("filePath").getAsString());
    // The file lands in Download under the activity's files directory, with the name the page
    // gave.
    assertEquals(new java.io.File(ContextConstantUtils.getCurrentActivity().getFilesDir(), "Download/config.json"), file);
    // Its content holds the backend's RESOURCE_MD5, so the bytes came from the server.
    assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains(BackendServer.RESOURCE_MD5));

    // A name that leaves the download folder is refused.
    assertEquals(2001, errorCode(call("downloadFileWithParamString", String.format(request, "../escape.json"))));
  }

  @Test
  public void pageDownloadSendsItsParameters() throws Exception {
    installAndOpen();
    assertSuccess(call("downloadFileWithParamString", "{\"URLString\":\"" + backend.url() + "cdn/cgid/config.json\","
        + "\"method\":\"POST\",\"param\":{\"lang\":\"pt\"},\"downloadFileName\":\"config.json\"}"));
    // The POST's param object reaches the backend as request parameters.
    assertEquals("pt", backend.received("/cdn/cgid/config.json").get(0).params.get("lang"));
  }

  @Test
  public void pageUploadsFilesOfItsDownloadFolderOnly() throws Exception {
    installAndOpen();
    String download = "{\"URLString\":\"" + backend.url() + "cdn/cgid/config.json\",\"method\":\"GET\",\"downloadFileName\":\"config.json\"}";
    String downloaded = call("downloadFileWithParamString", download).getAsJsonObject("result").get("filePath").getAsString();
    String upload = "{\"URLString\":\"" + backend.url() + "cgid/api/upload\",\"method\":\"POST\",\"uploadFilePath\":\"%s\"}";
    // The upload's own answer isn't checked; the backend's count of upload requests is.
    call("uploadFileWithParamString", String.format(upload, downloaded));
    int sent = backend.received("/cgid/api/upload").size();
    assertTrue(sent > 0);

    // The app's other files stay on the device.
    java.io.File own = new java.io.File(ContextConstantUtils.getCurrentActivity().getFilesDir(), "own.txt");
    // own.txt lies in the files directory but outside Download; it is refused with 2001 and the
    // upload count stays the same.
    java.nio.file.Files.write(own.toPath(), "own".getBytes("UTF-8"));
    assertEquals(2001, errorCode(call("uploadFileWithParamString", String.format(upload, own.getPath()))));
    assertEquals(sent, backend.received("/cgid/api/upload").size());
  }

  @Test
  public void certificateErrorIsNeverProceededWith() throws Exception {
    installAndOpen();
    // One-element arrays let the anonymous handler record calls, since captured locals must be
    // effectively final.
    boolean[] proceeded = {false};
    boolean[] cancelled = {false};
    SslErrorHandler handler = new SslErrorHandler() {
      @Override
      public void proceed() {
        proceeded[0] = true;
      }

      @Override
      public void cancel() {
        cancelled[0] = true;
      }
    };
    SslCertificate certificate = new SslCertificate("CN=cgid", "CN=unknown", new java.util.Date(), new java.util.Date());
    // The page's own WebViewClient gets an untrusted-certificate error for an https page.
    shadowOf(page).getWebViewClient().onReceivedSslError(page, handler,
        new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cgid.example/"));
    // Even pressing the dialog's positive button ends in cancel, not proceed.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    launcher.idle();
    assertFalse(proceeded[0]);
    assertTrue(cancelled[0]);
  }

  @Test
  public void pageSecretsStayOutOfLogsAndMonitoring() throws Exception {
    String fpid = installAndOpen();
    assertSuccess(call("cgid_register", "{\"status\":\"1\",\"data\":{\"fpid\":\"" + fpid + "\",\"cg_social_id\":\"c6\","
        + "\"access_token\":\"tok-secret-6\",\"cgid_info\":{\"cgid\":\"c6\"}}}"));
    String request = "{\"URLString\":\"" + backend.url() + "cgid/api/account/unread_message\",\"method\":\"POST\","
        + "\"sign\":%s,\"param\":{\"cgid\":\"c6\",\"password\":\"pw-secret-6\"}}";
    assertSuccess(call("requestWithParamString", String.format(request, "true")));
    assertEquals(2001, errorCode(call("requestWithParamString", String.format(request, "false"))));

    // The page's own requests are monitored, the success and the failure, without their values.
    RumService rum = RumService.of(backend);
    // Counts monitoring events for unread_message that mention the password parameter's name; the
    // success and the refusal each give one.
    java.util.function.Supplier<Long> monitored = () -> rum.events("service_monitoring").stream()
        .filter(m -> m.toString().contains("unread_message") && m.toString().contains("password")).count();
    // The events arrive later, so the count is polled for up to about six seconds.
    for (int i = 0; i < 300 && monitored.get() < 2; i++) {
      launcher.waitMillis(20);
    }
    assertEquals(2L, (long) monitored.get());
    // rum.posted is locked while it is read, so posts added meanwhile can't disturb the loop; none
    // may carry the password's value.
    synchronized (rum.posted) {
      for (RumService.Posted posted : rum.posted) {
        assertFalse(posted.message.toString(), posted.message.toString().contains("pw-secret-6"));
      }
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Only tags ending in one of these names are checked; \w+ admits every class whose name
      // starts with CGSWebViewBridge.
      if (item.tag.matches(".*-(CGSWebJsonRequest|CGSWebViewBridge\\w+|RegisterMethod)")) {
        assertFalse(item.msg, item.msg.contains("pw-secret-6") || item.msg.contains("tok-secret-6"));
      }
    }
  }
}
