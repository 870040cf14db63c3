/*
 * Drives the SDK's account jobs through the static wrapper calls and checks the messages they send
 * back, which land as JSON strings in the shared CallScript.results list. install() points the SDK
 * at the launcher's backend, installs it, routes the account and removal delegates to that list
 * and logs out any session left by an earlier test. await() then takes matching messages out of
 * the list one at a time, so each assertion consumes the message it checks. accounts() reaches the
 * backend's account records by reflection, so tests can read SMS codes, stored fields and
 * sessions. The static helpers are reused by the other account test classes.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.AccountService;
import com.caltanix.backend.BackendServer;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.unity3d.CGRemoveAccountWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The account jobs that Unity starts through CGAccountWrapper, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
  /**
   * JUnit runs this rule around each test; the helpers below start the app, reach the backend and
   * wait through it.
   */
  @Rule public final Launcher launcher = new Launcher();

  /**
   * Set only by install(); accounts() reads it, so a test must install first.
   */
  private BackendServer backend;

  /** Installs the SDK with its default config and registers Unity's account callback. */
  private void install() throws Exception {
    backend = install(launcher);
  }

  /** As install(), for the account page's tests; gives the backend stand-in. */
  static BackendServer install(Launcher launcher) throws Exception {
    launcher.start(null);
    BackendServer backend = launcher.backend();
    // Set before the install call, so the install already uses the backend's URL.
    RuntimeConstantsUtils.setConfigEndpoint(backend.url());
    // InstallTest.install gives the install's message; its callback_function_name must be
    // OnSdkInstallSuccess before any account job runs.
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    // Both delegates point at CallScript.CALLBACK, so account and removal messages reach
    // CallScript.results, where await() reads them.
    CGAccountWrapper.setDelegate(CallScript.CALLBACK);
    CGRemoveAccountWrapper.setRemoveAccountDelegate(CallScript.CALLBACK);
    // The SDK's statics outlive one test: a session of an earlier test is logged out first.
    if (CGAccountWrapper.isUserLoggedIn()) {
      CGAccountWrapper.logout();
      // Waiting takes the OnLogout message out of the list, so a later await of OnLogout in the
      // test can't match this one.
      await(launcher, "OnLogout");
    }
    return backend;
  }

  private JSONObject await(String name) throws Exception {
    return await(launcher, name);
  }

  /** Waits for the next Unity message of that name and gives it. */
  static JSONObject await(Launcher launcher, String name) throws Exception {
    // Polls up to 500 times with 20 ms waits, about ten seconds, before failing.
    for (int i = 0; i < 500; i++) {
      // The list is locked while it is scanned, so an index stays valid against messages added
      // meanwhile. The oldest message with that name is taken and removed, so two awaits of one
      // name need two messages.
      synchronized (CallScript.results) {
        for (int j = 0; j < CallScript.results.size(); j++) {
          JSONObject result = new JSONObject(CallScript.results.get(j));
          if (result.getString("callback_function_name").equals(name)) {
            CallScript.results.remove(j);
            return result;
          }
        }
      }
      // The wait sits outside the lock, so callbacks can add to the list in the meantime.
      launcher.waitMillis(20);
    }
    // The failure lists the messages still queued, which shows what arrived instead.
    throw new AssertionError("no " + name + " in " + CallScript.results);
  }

  /**
   * Waits for the next login and for its own account-info answer to be handled (which may drop
   * a local CGID); the removal status that the handling sends last tells. Gives the fpid.
   */
  static String awaitLogin(Launcher launcher) throws Exception {
    // The session is a JSON string inside the message, so it is parsed a second time to read the
    // fpid.
    String fpid = new JSONObject(await(launcher, "OnLoginSuccess").getString("session")).getString("fpid");
    // An earlier session's answer, handled after its logout, carries no fpid and is passed over.
    String statusFpid;
    do {
      statusFpid = await(launcher, "OnRequestAccountRemovalStatusCallback").getString("fpid");
    } while (statusFpid.isEmpty());
    // The first status that carries an fpid must name the new login, which shows that the login's
    // own answer was handled.
    assertEquals(fpid, statusFpid);
    return fpid;
  }

  /** The passport stand-in among the backend's services. */
  private AccountService accounts() throws Exception {
    // Reads BackendServer's private services list by reflection and gives its first
    // AccountService. Renaming that field breaks every test that reads accounts, sessions or SMS
    // codes.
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
    // login(0) signs in as a guest; the no-argument login() below resumes the saved session
    // instead.
    CGAccountWrapper.login(0);
    JSONObject session = new JSONObject(await("OnLoginSuccess").getString("session"));
    String fpid = session.getString("fpid");
    assertTrue(CGAccountWrapper.isUserLoggedIn());
    assertEquals(fpid, ContextConstantUtils.getUserId());

    // The next start resumes the session after the server has checked it.
    CGAccountWrapper.login();
    assertEquals(fpid, new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid"));
    // Only one server_api.php request has arrived so far, the resume's check, so the first guest
    // login sent none there.
    assertEquals(1, backend.received("/passport/server_api.php").size());

    // A session the server no longer knows ends the auto-login: the game shows its login.
    accounts().sessions.clear();
    CGAccountWrapper.login();
    assertEquals(CGError.UnknownAccountType.getErrCode(), error(await("OnLoginError")).getInt("code"));
    assertFalse(CGAccountWrapper.isUserLoggedIn());
    // The same device logs in to the same guest account again.
    CGAccountWrapper.login(0);
    assertEquals(fpid, new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid"));

    CGAccountWrapper.logout();
    await("OnLogout");
    assertFalse(CGAccountWrapper.isUserLoggedIn());
  }

  @Test
  public void emailRegisterLoginAndReset() throws Exception {
    install();
    // A three-character password is refused with PasswordLength before the account is created.
    CGAccountWrapper.registerWithEmail("ann@example.com", "123");
    assertEquals(CGError.PasswordLength.getErrCode(), error(await("OnLoginError")).getInt("code"));
    CGAccountWrapper.registerWithEmail("ann@example.com", "secret1");
    String fpid = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    // The backend's stored record for the new fpid holds the registered email.
    assertEquals("ann@example.com", accounts().accounts.get(fpid).email);
    CGAccountWrapper.logout();
    await("OnLogout");

    CGAccountWrapper.loginWithEmail("ann@example.com", "wrong12");
    // A wrong password for a known email gives error code 1201.
    assertEquals(1201, error(await("OnLoginError")).getInt("code"));
    CGAccountWrapper.loginWithEmail("ann@example.com", "secret1");
    JSONObject session = new JSONObject(await("OnLoginSuccess").getString("session"));
    assertEquals(fpid, session.getString("fpid"));
    assertEquals("Email", session.getString("account_type"));

    // The reset answer carries the fpid of the account that owns the email.
    CGAccountWrapper.resetPassword("ann@example.com");
    assertEquals(fpid, await("OnResetPasswordSuccess").getString("fpid"));
  }

  @Test
  public void mobileRegisterLoginAndReset() throws Exception {
    install();
    // The third argument changes the outcome. For a number not yet registered, "1" fails with 1209
    // and "0" sends a code; once the number is registered, "1" succeeds, as the login below shows.
    CGAccountWrapper.sendSmsCode("5550100", "1", "1");
    assertEquals(1209, error(await("OnSendSmsCodeError")).getInt("code"));
    CGAccountWrapper.sendSmsCode("5550100", "1", "0");
    await("OnSendSmsCodeSuccess");
    // The backend keys sent codes by calling code and number joined by a space, here "1 5550100".
    String code = accounts().smsCodes.get("1 5550100");
    CGAccountWrapper.registerMobile("{\"mobile\":\"5550100\",\"csc\":\"1\",\"code\":\"" + code + "\",\"password\":\"secret1\"}");
    String fpid = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    assertEquals("5550100", accounts().accounts.get(fpid).mobile);
    CGAccountWrapper.logout();
    await("OnLogout");

    CGAccountWrapper.sendSmsCode("5550100", "1", "1");
    await("OnSendSmsCodeSuccess");
    CGAccountWrapper.loginWithMobile("5550100", "1", accounts().smsCodes.get("1 5550100"));
    JSONObject session = new JSONObject(await("OnLoginSuccess").getString("session"));
    assertEquals(fpid, session.getString("fpid"));
    assertEquals("Mobile", session.getString("account_type"));

    CGAccountWrapper.sendSmsCode("5550100", "1", "1");
    await("OnSendSmsCodeSuccess");
    // Code "x" doesn't match the sent code, so the reset fails with 1210.
    CGAccountWrapper.resetMobilePassword("{\"mobile\":\"5550100\",\"csc\":\"1\",\"code\":\"x\",\"password\":\"secret2\"}");
    assertEquals(1210, error(await("OnResetMobilePasswordError")).getInt("code"));
    CGAccountWrapper.resetMobilePassword("{\"mobile\":\"5550100\",\"csc\":\"1\",\"code\":\"" + accounts().smsCodes.get("1 5550100") + "\",\"password\":\"secret2\"}");
    assertEquals(fpid, await("OnResetMobilePasswordSuccess").getString("fpid"));
    // The backend's record now holds the new password, so the reset reached the server.
    assertEquals("secret2", accounts().accounts.get(fpid).password);

    CGAccountWrapper.countryCallingCode();
    // The message field holds a JSON array as a string; its first entry pairs a country with its
    // calling code.
    JSONObject first = new org.json.JSONArray(await("OnCountryCallingCodeSuccess").getString("message")).getJSONObject(0);
    assertEquals("US", first.getString("country"));
    assertEquals("1", first.getString("csc"));
  }

  @Test
  public void guestBindsEmailAndMobileAndListsThem() throws Exception {
    install();
    CGAccountWrapper.login(0);
    String fpid = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    // Both binds answer with the guest's own fpid, so binding adds to the guest rather than
    // creating an account.
    CGAccountWrapper.bindEmail("bob@example.com", "secret1");
    assertEquals(fpid, new JSONObject(await("OnBindAccountSuccess").getString("session")).getString("fpid"));
    // Calling code "44" with "0" sends a code for an unregistered number, which the mobile bind
    // then uses.
    CGAccountWrapper.sendSmsCode("5550111", "44", "0");
    await("OnSendSmsCodeSuccess");
    CGAccountWrapper.bindMobile("{\"mobile\":\"5550111\",\"csc\":\"44\",\"code\":\"" + accounts().smsCodes.get("44 5550111") + "\",\"password\":\"secret1\"}");
    assertEquals(fpid, new JSONObject(await("OnBindAccountSuccess").getString("session")).getString("fpid"));

    CGAccountWrapper.getBindSocialInfo();
    JSONObject info = await("OnGetBindInfoSuccess");
    assertEquals(fpid, info.getString("fpid"));
    assertEquals("bob@example.com", info.getString("email"));

    // A bind needs an account type.
    CGAccountWrapper.bind();
    assertEquals(CGError.UnknownAccountType.getErrCode(), error(await("OnBindAccountError")).getInt("code"));

    // An email of another account can't be bound.
    CGAccountWrapper.bindEmail("bob@example.com", "secret1");
    // Binding the email this account already holds fails with 1203.
    assertEquals(1203, error(await("OnBindAccountError")).getInt("code"));

    // A new guest account replaces the bound one on this device.
    CGAccountWrapper.logout();
    await("OnLogout");
    CGAccountWrapper.createNewExpressAccount();
    assertFalse(fpid.equals(new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid")));
  }

  @Test
  public void cgidBindsThenSwitchesAccounts() throws Exception {
    install();
    CGAccountWrapper.login(0);
    // awaitLogin also consumes the login's removal-status message, so no stale status is left for
    // later awaits.
    String fpid = awaitLogin(launcher);
    CGAccountWrapper.loginWithCgid("c42", "code1");
    JSONObject bound = await("OnBindOrLoginSuccess");
    // isbind is true: the CGID was bound to the logged-in guest, whose fpid the session keeps.
    assertTrue(bound.getBoolean("isbind"));
    assertEquals(fpid, new JSONObject(bound.getString("session")).getString("fpid"));
    // The passport's CGID code is checked with the CGID server, which gives the CGID profile.
    for (int i = 0; i < 300 && CGIdHelper.getInstance().getCgid().isEmpty(); i++) {
      launcher.waitMillis(20);
    }
    assertEquals("c42", CGIdHelper.getInstance().getCgid());

    // Another guest who signs in with that CGID switches to the CGID's account.
    CGAccountWrapper.logout();
    await("OnLogout");
    // Logging out clears the local CGID.
    assertEquals("", CGIdHelper.getInstance().getCgid());
    CGAccountWrapper.createNewExpressAccount();
    String guest = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    assertFalse(fpid.equals(guest));
    CGAccountWrapper.loginWithCgid("c42", "code2");
    JSONObject switched = await("OnBindOrLoginSuccess");
    // isbind is false: the SDK logged in to the account that owns the CGID in place of the new
    // guest.
    assertFalse(switched.getBoolean("isbind"));
    assertEquals(fpid, new JSONObject(switched.getString("session")).getString("fpid"));
    assertEquals(fpid, ContextConstantUtils.getUserId());
  }

  @Test
  public void socialBindThenBindOrLoginSwitches() throws Exception {
    install();
    // setPlatformUser gives the platform keyed "facebook" a signed-in player; type 2 below uses
    // it, and the session reports that type as Facebook.
    CGSocial.getInstance().setPlatformUser("facebook", "{\"uid\":\"fb1\",\"access_token\":\"t1\",\"name\":\"Ann\"}");
    CGAccountWrapper.login(0);
    String owner = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    CGAccountWrapper.bind(2);
    JSONObject bound = new JSONObject(await("OnBindAccountSuccess").getString("session"));
    assertEquals(owner, bound.getString("fpid"));
    assertEquals("Facebook", bound.getString("account_type"));
    // The backend stores social ids under short keys; the player's uid is the first element under
    // "fb".
    assertEquals("fb1", accounts().accounts.get(owner).social.get("fb")[0]);

    // A social session resumes while the platform still has its player signed in.
    CGAccountWrapper.login();
    assertEquals(owner, new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid"));

    // Another guest: a plain bind of that Facebook player is refused, bind-or-login switches.
    CGAccountWrapper.logout();
    await("OnLogout");
    CGAccountWrapper.createNewExpressAccount();
    String guest = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    CGAccountWrapper.bind(2);
    // The refusal's extra is a JSON string that names the owning account as bound_id; the current
    // user stays the new guest.
    JSONObject refused = error(await("OnBindAccountError"));
    assertEquals(CGError.FacebookAccountBoundToOther.getErrCode(), refused.getInt("code"));
    assertEquals(owner, new JSONObject(refused.getString("extra")).getString("bound_id"));
    assertEquals(guest, ContextConstantUtils.getUserId());
    CGAccountWrapper.bindOrLogin(2);
    JSONObject switched = await("OnBindOrLoginSuccess");
    assertFalse(switched.getBoolean("isbind"));
    assertEquals(owner, new JSONObject(switched.getString("session")).getString("fpid"));

    // With confirmation, the game is asked first and logs in only when the player agrees.
    CGAccountWrapper.logout();
    await("OnLogout");
    CGAccountWrapper.createNewExpressAccount();
    await("OnLoginSuccess");
    // This variant only sends OnBindOrLoginWithAgainConfirm; the login goes ahead once
    // AgainConfirmLogin(true) answers it.
    CGAccountWrapper.BindOrLoginWithAgainConfirmLogin(2);
    await("OnBindOrLoginWithAgainConfirm");
    CGAccountWrapper.AgainConfirmLogin(true);
    assertEquals(owner, new JSONObject(await("OnBindOrLoginSuccess").getString("session")).getString("fpid"));

    // A platform without a signed-in player cancels.
    CGSocial.getInstance().setPlatformUser("facebook", null);
    CGAccountWrapper.logout();
    await("OnLogout");
    CGAccountWrapper.login(2);
    assertEquals(CGError.LoginCancel.getErrCode(), error(await("OnLoginError")).getInt("code"));
  }

  @Test
  public void playGamesSignsInAsGuestFirstThenSilently() throws Exception {
    install();
    // Without a Play Games player the game shows its login UI.
    CGAccountWrapper.loginWithPGSPrior();
    assertEquals(0, await("OnSwitchPGSAccountStatus").getInt("CGSwitchAccountStatus"));

    CGSocial.getInstance().setPlatformUser("googlepgs", "{\"uid\":\"p1\",\"access_token\":\"a1\",\"player_id\":\"p1\"}");
    // Type 17 signs in with the player keyed "googlepgs"; the session calls it Googlepgs and the
    // backend stores its uid under "google-pgs".
    CGAccountWrapper.login(17);
    JSONObject session = new JSONObject(await("OnLoginSuccess").getString("session"));
    String fpid = session.getString("fpid");
    assertEquals("Googlepgs", session.getString("account_type"));
    assertEquals("p1", accounts().accounts.get(fpid).social.get("google-pgs")[0]);

    CGAccountWrapper.logout();
    await("OnLogout");
    CGAccountWrapper.loginWithPGSPrior();
    // With a player present and an account it signed in before, the prior call logs in to that
    // same account without a separate login call.
    assertEquals(fpid, new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid"));
  }

  /** The saved session as the next start reads it; the live session stays. */
  private static CGLoginSession reloadSavedSession() throws Exception {
    // Keeps the live static instance and runs the private loader on the stored account_session
    // string, which is empty if none is saved. It reads the instance the loader left and restores
    // the live one in finally, even when the load throws, so the test's session is untouched.
    java.lang.reflect.Field instance = CGLoginSession.class.getDeclaredField("instance");
    instance.setAccessible(true);
    Object live = instance.get(null);
    java.lang.reflect.Method load = CGLoginSession.class.getDeclaredMethod("jsonConvertObject", String.class);
    load.setAccessible(true);
    try {
      load.invoke(null, LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "account_session", ""));
      return (CGLoginSession) instance.get(null);
    } finally {
      instance.set(null, live);
    }
  }

  @Test
  public void savedSessionReloadsWhole() throws Exception {
    install();
    CGAccountWrapper.sendSmsCode("5550122", "44", "0");
    await("OnSendSmsCodeSuccess");
    CGAccountWrapper.registerMobile("{\"mobile\":\"5550122\",\"csc\":\"44\",\"code\":\"" + accounts().smsCodes.get("44 5550122") + "\",\"password\":\"secret1\"}");
    await("OnLoginSuccess");
    CGLoginSession reloaded = reloadSavedSession();
    // The mobile number and calling code survive the save and reload.
    assertEquals("5550122", reloaded.getMobile());
    assertEquals("44", reloaded.getCsc());

    // A China media channel session keeps its type.
    CGLoginSession session = CGLoginSession.getInstance();
    session.setAccountType(CGAccountType.CNMedia);
    session.save();
    assertEquals(CGAccountType.CNMedia, reloadSavedSession().getAccountType());

    // A session whose type can't be read still logs out.
    session.setAccountType(null);
    CGAccountWrapper.logout();
    await("OnLogout");
    assertFalse(CGAccountWrapper.isUserLoggedIn());
  }

  @Test
  public void accountSecretsStayOutOfLogs() throws Exception {
    install();
    CGAccountWrapper.sendSmsCode("5550133", "44", "0");
    await("OnSendSmsCodeSuccess");
    CGAccountWrapper.registerMobile("{\"mobile\":\"5550133\",\"csc\":\"44\",\"code\":\"" + accounts().smsCodes.get("44 5550133") + "\",\"password\":\"pw-secret-9\"}");
    // The session key is read from the login message so the log check below can look for it.
    String sessionKey = new JSONObject(await("OnLoginSuccess").getString("session")).getString("session_key");
    CGAccountWrapper.logout();
    await("OnLogout");
    CGSocial.getInstance().setPlatformUser("facebook", "{\"uid\":\"fb9\",\"access_token\":\"fbtok-secret-9\",\"name\":\"Ida\"}");
    CGAccountWrapper.login(2);
    await("OnLoginSuccess");
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Only tags that end in a hyphen and one of these class names are checked; other log lines
      // are not.
      if (item.tag.matches(".*-(CGAccountWrapper|CGAccountPresenter|RequestHelper|CGJsonRequest|EncryptionUtils)")) {
        // The log message is the assertion's text, so a failure shows the offending line.
        assertFalse(item.msg, item.msg.contains("pw-secret-9") || item.msg.contains(sessionKey) || item.msg.contains("fbtok-secret-9"));
      }
    }
  }

  /**
   * The error is itself a JSON string inside the message and is parsed again to read code or
   * extra.
   */
  private static JSONObject error(JSONObject message) throws Exception {
    return new JSONObject(message.getString("error"));
  }
}
