/*
 * Checks that the SDK reads the Play install referrer through the bound referrer service, sends it
 * to Unity once, and derives a channel from it. playStoreWithReferrer registers the vending
 * package, its referrer service, and a binder whose c method returns a Bundle with the given
 * referrer. It must run before NAPI.getGoogleInstallRef so that the bind finds the service.
 * launcher.idle drains the main looper, so the referrer result and its Unity message are complete
 * before the assertions.
 */
package com.melnelia.ane;

import static com.melnelia.ane.Launcher.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.melnelia.ane.util.GoogleInstallRef;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

/** The Play install referrer (job 13). */
@RunWith(RobolectricTestRunner.class)
public class InstallRefTest {
  @Rule public final Launcher launcher = new Launcher();

  /** Binds a stand-in for Google Play's referrer service, which the host would provide. */
  private static void playStoreWithReferrer(String referrer) {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName service = new ComponentName("com.android.vending",
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    PackageInfo vending = new PackageInfo();
    vending.packageName = "com.android.vending";
    vending.versionCode = 81010000;
    // Installs the package, declares the service and adds a ResolveInfo for the bind intent, so a
    // query for that action resolves to the service.
    shadowOf(app.getPackageManager()).installPackage(vending);
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, new android.content.pm.ResolveInfo() {{
      serviceInfo = new android.content.pm.ServiceInfo();
      serviceInfo.packageName = service.getPackageName();
      serviceInfo.name = service.getClassName();
    }});
    // Binding the intent now yields this binder; its Bundle holds the referrer under
    // install_referrer plus two fixed timestamps that no assertion here reads.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
      @Override
      public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", 1700000000L);
        details.putLong("install_begin_timestamp_seconds", 1700000100L);
        return details;
      }
    });
  }

  @Test
  public void referrerIsSentOnceAndGivesTheChannel() {
    launcher.start(null);
    playStoreWithReferrer("utm_source=google-play&gclid=abc");
    NAPI.getGoogleInstallRef();
    launcher.idle();
    assertEquals(Collections.singletonList("utm_source=google-play&gclid=abc"), sent("OnGetGoogleInstallRef"));
    // With utm_source=google-play in the referrer, the channel read back is google.
    assertEquals("google", GoogleInstallRef.getChannel());

    // A second request after the first result must not send OnGetGoogleInstallRef again, so the
    // count stays at 1.
    NAPI.getGoogleInstallRef();
    launcher.idle();
    assertEquals(1, sent("OnGetGoogleInstallRef").size());
  }

  @Test
  public void theChannelBeforeTheReferrerIsLoadedIsEmpty() throws Exception {
    launcher.start(null);
    // As in a new process, where nothing has called getGoogleInstallRef yet.
    Field buffer = GoogleInstallRef.class.getDeclaredField("mBuffer");
    buffer.setAccessible(true);
    // Clears the static buffer by reflection; with it null, getChannel returns an empty string
    // instead of failing.
    buffer.set(null, null);
    assertEquals("", GoogleInstallRef.getChannel());
  }
}
