/*
 * Checks the account removal jobs against the backend: the status before and after login, which
 * platforms may verify an account, and the remove-then-revoke cycle. Each answer is read through
 * AccountJobsTest.await. The platform and China-build cases reuse AccountJobsTest.install, which
 * also logs out a session left by an earlier test.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.unity3d.CGRemoveAccountWrapper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account removal jobs that Unity starts through CGRemoveAccountWrapper. */
@RunWith(RobolectricTestRunner.class)
public class AccountRemovalTest {
  @Rule public final Launcher launcher = new Launcher();

  private JSONObject await(String name) throws Exception {
    return AccountJobsTest.await(launcher, name);
  }

  /**
   * The error is a JSON string inside the message; its code is what the tests compare.
   */
  private static int errorCode(JSONObject message) throws Exception {
    return new JSONObject(message.getString("error")).getInt("code");
  }

  @Test
  public void guestRemovesAndRevokes() throws Exception {
    // The steps of AccountJobsTest.install written out, without its logout of a left-over session.
    launcher.start(null);
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGAccountWrapper.setDelegate(CallScript.CALLBACK);
    CGRemoveAccountWrapper.setRemoveAccountDelegate(CallScript.CALLBACK);

    CGRemoveAccountWrapper.requestAccountRemovalStatus();
    // Before any login, the status request answers with UserNotLoggedIn in place of a status.
    assertEquals(CGError.UserNotLoggedIn.getErrCode(), errorCode(await("OnRequestAccountRemovalStatusCallback")));

    // A login refreshes the removal status.
    CGAccountWrapper.login(0);
    String fpid = new JSONObject(await("OnLoginSuccess").getString("session")).getString("fpid");
    // The status starts at 2; the removal below turns it to 0 and the revoke turns it back to 2.
    JSONObject status = await("OnRequestAccountRemovalStatusCallback");
    assertEquals(fpid, status.getString("fpid"));
    assertEquals(2, status.getInt("accountRemoveGeneralStatus"));

    // A guest has no platform bound to verify with, so it verifies as a guest.
    CGRemoveAccountWrapper.requestAvailableSocialList("[2,10]");
    // Platform types 2 and 10 are asked for, but a guest has none bound, so the list comes back
    // empty.
    assertEquals("[]", await("OnRequestValidSocialListCallback").getString("typeList"));
    // Region 0 and account type 0 verify as the guest itself, answering with its fpid and the
    // Express type.
    CGRemoveAccountWrapper.verifyUserIdentity("{\"region\":0,\"account_type\":0}");
    JSONObject info = new JSONObject(await("OnVerifyUserIdentityCallback").getString("removalAccountInfo"));
    assertEquals(fpid, info.getString("fpid"));
    assertEquals("Express", info.getString("account_type"));

    // Revoking needs a removal first, and a removal needs an email.
    CGRemoveAccountWrapper.revokeAccountRemoval();
    assertEquals(CGAccountError.CurrentAccountStatus().getErrCode(), errorCode(await("OnRevokeAccountRemovalCallback")));
    CGRemoveAccountWrapper.removeAccount("{\"region\":0,\"account_type\":0,\"fpid\":\"" + fpid + "\"}");
    assertEquals(CGAccountError.EmailIsNull().getErrCode(), errorCode(await("OnRemoveAccountCallback")));
    // With an email and the fpid, the removal goes through: status 0 and no error field.
    CGRemoveAccountWrapper.removeAccount("{\"region\":0,\"account_type\":0,\"email\":\"me@example.com\",\"fpid\":\"" + fpid + "\"}");
    JSONObject removed = await("OnRemoveAccountCallback");
    assertEquals(fpid, removed.getString("fpid"));
    assertEquals(0, removed.getInt("accountRemoveGeneralStatus"));
    assertFalse(removed.has("error"));

    CGRemoveAccountWrapper.requestAccountRemovalStatus();
    assertEquals(0, await("OnRequestAccountRemovalStatusCallback").getInt("accountRemoveGeneralStatus"));
    CGRemoveAccountWrapper.revokeAccountRemoval();
    JSONObject revoked = await("OnRevokeAccountRemovalCallback");
    assertEquals(2, revoked.getInt("accountRemoveGeneralStatus"));
    assertFalse(revoked.has("error"));

    // The revoke dialog and the removal details belong to the China build.
    assertEquals("", CGRemoveAccountWrapper.GetAccountRemovalDetailInfo());
    CGRemoveAccountWrapper.ShowRevokeAccountView();
    assertEquals(CGError.CGMethodNotImplemented.getErrCode(), errorCode(await("OnRevokeAccountRemovalCallback")));
  }

  @Test
  public void socialAccountVerifiesWithItsBoundPlatform() throws Exception {
    AccountJobsTest.install(launcher);
    CGSocial.getInstance().setPlatformUser("facebook", "{\"uid\":\"fb31\",\"access_token\":\"t31\",\"name\":\"Eve\"}");
    CGAccountWrapper.login(2);
    // awaitLogin also consumes the login's removal-status message, so later awaits see only this
    // test's answers.
    String fpid = AccountJobsTest.awaitLogin(launcher);

    // Only the platforms bound to the account are offered.
    CGRemoveAccountWrapper.requestAvailableSocialList("[2,10]");
    // Of types 2 and 10, only the platform the account signed in with comes back, by name.
    assertEquals("[\"Facebook\"]", await("OnRequestValidSocialListCallback").getString("typeList"));
    CGRemoveAccountWrapper.verifyUserIdentity("{\"region\":0,\"account_type\":2}");
    JSONObject info = new JSONObject(await("OnVerifyUserIdentityCallback").getString("removalAccountInfo"));
    assertEquals(fpid, info.getString("fpid"));
    assertEquals("Facebook", info.getString("account_type"));

    // A cancelled sign-in proves nothing.
    CGSocial.getInstance().setPlatformUser("facebook", null);
    // With the platform's player cleared, verification through it ends as LoginCancel.
    CGRemoveAccountWrapper.verifyUserIdentity("{\"region\":0,\"account_type\":2}");
    assertEquals(CGError.LoginCancel.getErrCode(), errorCode(await("OnVerifyUserIdentityCallback")));
  }

  @Test
  public void revokeViewOfTheChinaBuildNeedsALogin() throws Exception {
    AccountJobsTest.install(launcher);
    // IS_CHINA is a process-wide static, so finally puts it back for later tests even if the call
    // throws.
    ContextConstantUtils.IS_CHINA = true;
    try {
      CGRemoveAccountWrapper.ShowRevokeAccountView();
    } finally {
      ContextConstantUtils.IS_CHINA = false;
    }
    // AccountJobsTest.install logged out any earlier session, so the China path finds no user.
    assertEquals(CGError.UserNotLoggedIn.getErrCode(), errorCode(await("OnRevokeAccountRemovalCallback")));
  }
}
