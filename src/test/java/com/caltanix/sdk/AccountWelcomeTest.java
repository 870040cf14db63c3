/*
 * Checks the popup shown after a login when the backend's account module sets enable_welcome_msg:
 * when it appears, how long it stays and how the player's name is filled in.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome popup after a login, when the account config turns it on. */
@RunWith(RobolectricTestRunner.class)
public class AccountWelcomeTest {
  @Rule public final Launcher launcher = new Launcher();

  @Test
  public void loginShowsWelcomeForThreeSeconds() throws Exception {
    launcher.start(null);
    // The flag is added to the backend's account module before the install, so the installed
    // config carries it.
    launcher.backend().modules.get("account").addProperty("enable_welcome_msg", true);
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGAccountWrapper.setDelegate(CallScript.CALLBACK);
    CGAccountWrapper.login(0);
    AccountJobsTest.await(launcher, "OnLoginSuccess");
    // Right after the login answer no popup exists yet; it is showing by 2.1 s and gone 3.1 s
    // after that.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

    launcher.waitMillis(2100);
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    TextView message = popup.getContentView().findViewById(
        ResourceUtils.getId(popup.getContentView().getContext(), "fp__account_login_welcome_msg"));
    // The pattern rejects braces, so a placeholder left in the text fails the check.
    assertTrue(message.getText().toString().matches("Welcome back, [^{}]+!"));
    launcher.waitMillis(3100);
    assertFalse(popup.isShowing());
  }

  @Test
  public void welcomeShowsANameWithADollarSign() throws Exception {
    launcher.backend().modules.get("account").addProperty("enable_welcome_msg", true);
    // Here the flag is set before AccountJobsTest.install, which starts the launcher itself.
    AccountJobsTest.install(launcher);
    CGSocial.getInstance().setPlatformUser("facebook", "{\"uid\":\"fb5\",\"access_token\":\"t5\",\"name\":\"Jo$1\"}");
    CGAccountWrapper.login(2);
    AccountJobsTest.await(launcher, "OnLoginSuccess");
    launcher.waitMillis(2100);
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    TextView message = popup.getContentView().findViewById(
        ResourceUtils.getId(popup.getContentView().getContext(), "fp__account_login_welcome_msg"));
    // A "$1" passed through a regex replacement would be read as a group reference. The text must
    // show it literally, followed by the platform's type in parentheses.
    assertEquals("Welcome back, Jo$1 (Facebook)!", message.getText().toString());
  }
}
