/*
 * Drives SDK installation from the Unity side and checks what reaches the config endpoint and what
 * the SDK keeps afterwards. The static install helper, which SdkJobsTest also reuses, calls
 * CGSdkWrapper.install and polls the shared CallScript.results list for the first message added
 * after the call. The tests cover three cases: two installs against the launcher's backend, a
 * failing endpoint followed by a backup, and both JSON request types decoding replies whose
 * Content-Type names no charset.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.BackendServer;
import com.caltanix.sdk.internal.CGJsonCommonRequest;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.melnelia.ane.Launcher;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Installing the SDK against the backend stand-in (job 1 of the SDK core). */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
  /**
   * The Launcher rule provides start, backend, waitMillis and idle; each test here calls start
   * before anything else.
   */
  @Rule public final Launcher launcher = new Launcher();

  /** Installs through the wrapper as Unity does and gives the first answer. */
  public static JSONObject install(Launcher launcher, String environment) throws Exception {
    // Setting the callback on every call means the helper does not depend on an earlier call
    // having routed wrapper answers into CallScript.results.
    CGSdkWrapper.internlUnityCallback = CallScript.CALLBACK;
    // The list size before installing is the index of this install's answer, so messages from
    // earlier installs are skipped.
    int before = CallScript.results.size();
    CGSdkWrapper.install(environment);
    // Polls at most 300 rounds of 20 ms, about 6 seconds; if nothing arrives, results.get(before)
    // throws and the test fails there.
    for (int i = 0; i < 300 && CallScript.results.size() == before; i++) {
      launcher.waitMillis(20);
    }
    return new JSONObject(CallScript.results.get(before));
  }

  @Test
  public void installsAgainstTheConfigServer() throws Exception {
    launcher.start(null);
    BackendServer backend = launcher.backend();
    // Without this the install would target whatever endpoint RuntimeConstantsUtils already holds
    // instead of the local backend.
    RuntimeConstantsUtils.setConfigEndpoint(backend.url());
    assertEquals("OnSdkInstallSuccess", install(launcher, "sandbox").getString("callback_function_name"));
    assertTrue(CGSdkWrapper.isSdkInstalled());

    // The backend records requests per path; index 0 is the first install's config call, whose
    // parameters and signed Authorization header are checked.
    BackendServer.Received config = backend.received("/api/config").get(0);
    assertEquals("1079", config.params.get("game_id"));
    assertEquals("sandbox", config.params.get("environment"));
    assertTrue(config.headers.get("Authorization").startsWith("FP 1079:"));
    assertEquals("US", ContextConstantUtils.country_code);
    // The app live time must lie within one minute of now, which shows it was set during this
    // install.
    assertTrue(Math.abs(SystemUtil.getAppLiveTime() - System.currentTimeMillis()) < 60000);
    assertNotNull(ContextConstantUtils.getRequestHeader().get("cg-seid"));

    // The environment is sent as "Production" but must arrive as "production"; this second
    // install's request is at index 1.
    assertEquals("OnSdkInstallSuccess", install(launcher, "Production").getString("callback_function_name"));
    assertEquals("production", backend.received("/api/config").get(1).params.get("environment"));
  }

  @Test
  public void failedConfigUsesTheBackupOrReportsTheError() throws Exception {
    launcher.start(null);
    // Nothing is expected to answer on port 1 of loopback, so the install must report
    // OnSdkInstallError with an error JSON whose message starts "config request failed".
    RuntimeConstantsUtils.setConfigEndpoint("http://127.0.0.1:1/");
    JSONObject failed = install(launcher, "sandbox");
    assertEquals("OnSdkInstallError", failed.getString("callback_function_name"));
    assertTrue(new JSONObject(failed.getString("error")).getString("message").startsWith("config request failed"));

    // An empty backup must throw IllegalArgumentException; reaching the AssertionError means the
    // wrapper accepted it.
    try {
      CGSdkWrapper.setConfigEndPointBackUp("");
      throw new AssertionError("an empty backup is refused");
    } catch (IllegalArgumentException expected) {
    }
    CGSdkWrapper.setConfigEndPointBackUp(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", install(launcher, "sandbox").getString("callback_function_name"));
    // Only one config request reaches the backend, because the failed install above never got
    // there and this one arrives through the backup.
    assertEquals(1, launcher.backend().received("/api/config").size());
  }

  @Test
  public void requestsWithoutParamsGetRepliesWithoutCharsetAsUtf8() throws Exception {
    launcher.start(null);
    // Port 0 makes the OS pick a free port, which is read back through getAddress when the URL is
    // built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The body has a non-ASCII character encoded as UTF-8 while Content-Type names no charset,
      // so the name check passes only if the client decodes as UTF-8.
      byte[] body = "{\"status\":1,\"name\":\"Café\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // Both the success and the error listener add to this list, so an error also counts as an
      // answer; the instanceof check tells them apart.
      List<Object> answers = Collections.synchronizedList(new ArrayList<>());
      // One request has null params and the other an empty map, which covers both ways of sending
      // no parameters.
      NetworkUtils.add(new CGJsonRequest(url, null, answers::add, answers::add));
      NetworkUtils.add(new CGJsonCommonRequest(url, new HashMap<>(), answers::add, answers::add));
      for (int i = 0; i < 300 && answers.size() < 2; i++) {
        launcher.waitMillis(20);
      }
      assertEquals(2, answers.size());
      for (Object answer : answers) {
        assertTrue(String.valueOf(answer), answer instanceof JSONObject);
        assertEquals("Café", ((JSONObject) answer).getString("name"));
      }
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }
}
