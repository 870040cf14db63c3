package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.AccountService;
import com.caltanix.backend.BackendServer;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs that Unity starts through CGAccountWrapper, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
  @Rule public final Launcher launcher = new Launcher();

  private BackendServer backend;

  /** Installs the SDK with its default config and registers Unity's account callback. */
  private void install() throws Exception {
    launcher.start(null);
    backend = launcher.backend();
    RuntimeConstantsUtils.setConfigEndpoint(backend.url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGAccountWrapper.setDelegate(CallScript.CALLBACK);
    // The SDK's statics outlive one test: a session of an earlier test is logged out first.
    if (CGAccountWrapper.isUserLoggedIn()) {
      CGAccountWrapper.logout();
      await("OnLogout");
    }
  }

  /** Waits for the next Unity message of that name and gives it. */
  private JSONObject await(String name) throws Exception {
    for (int i = 0; i < 500; i++) {
      synchronized (CallScript.results) {
        for (int j = 0; j < CallScript.results.size(); j++) {
          JSONObject result = new JSONObject(CallScript.results.get(j));
          if (result.getString("callback_function_name").equals(name)) {
            CallScript.results.remove(j);
            return result;
          }
        }
      }
      launcher.waitMillis(20);
    }
    throw new AssertionError("no " + name + " in " + CallScript.results);
  }

  /** The passport stand-in among the backend's services. */
  private AccountService accounts() throws Exception {
    java.lang.reflect.Field services = BackendServer.class.getDeclaredField("services");
    services.setAccessible(true);
    for (Object service : (java.util.List<?>) services.get(backend)) {
      if (service instanceof AccountService) {
        return (AccountService) service;
      }
    }
    throw new AssertionError("no account service");
  }

  @Test
  public void guestLoginResumesAndLogsOut() throws Exception {
    install();
    CGAccountWrapper.login(0);
    JSONObject session = new JSONObject(await("OnLoginSuccess").getString("session"));
    String fpid = session.getString("fpid");
    assertTrue(CGAccountWrapper.isUserLoggedIn());
    assertEquals(fpid, ContextConstantUtils.getUserId());

    // The next start resumes the session after the server has checked it.
    CGAccountWrapper.login();
    assertEquals(fpid, new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid"));
    assertEquals(1, backend.received("/passport/server_api.php").size());

    CGAccountWrapper.logout();
    await("OnLogout");
    assertFalse(CGAccountWrapper.isUserLoggedIn());
    // The same device logs in to the same guest account again.
    CGAccountWrapper.login(0);
    assertEquals(fpid, new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid"));
  }
}
