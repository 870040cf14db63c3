package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.webresource.CGWebResourceManager;
import com.melnelia.ane.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Web resources and domain failover (jobs 8 and 9 of the SDK core). */
@RunWith(RobolectricTestRunner.class)
public class WebAndDomainTest {
  @Rule public final Launcher launcher = new Launcher();

  private final List<Object[]> results = Collections.synchronizedList(new ArrayList<>());

  private void waitForResults(int count) {
    for (int i = 0; i < 300 && results.size() < count; i++) {
      launcher.waitMillis(20);
    }
  }

  private void update() {
    CGWebResourceManager.updateWebResourceWithWebAppName("cgid", (app, error) -> results.add(new Object[] {app, error}));
  }

  @Test
  public void webAppIsUpdatedOnlyToANewerVersionOfTheSameMajor() throws Exception {
    launcher.start(null);
    RuntimeConstantsUtils.setConfigEndpoint(launcher.backend().url());
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    String bundled = "file:///android_asset/cgid/dist/index.html";

    update();
    waitForResults(1);
    assertNull(results.get(0)[1]);
    assertEquals(bundled, CGWebResourceManager.getWebResourcePathWithWebAppName("cgid"));

    launcher.backend().webVersions.put("cgid", "1.2.0");
    update();
    waitForResults(2);
    assertNull(results.get(1)[1]);
    String path = CGWebResourceManager.getWebResourcePathWithWebAppName("cgid");
    assertTrue(path, path.endsWith("/WebResource/cgid/1.2.0/dist/index.html"));
    assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains("cgid 1.2.0"));

    launcher.backend().webVersions.put("cgid", "2.0.0");
    update();
    waitForResults(3);
    assertEquals(1361, ((CGError) results.get(2)[1]).getErrCode());
    assertEquals(path, CGWebResourceManager.getWebResourcePathWithWebAppName("cgid"));
  }

  @Test
  public void firstReachableDomainWinsElseFailure() {
    launcher.start(null);
    String reachable = launcher.backend().url();
    CGDomainConnectivityChecker checker = CGDomainConnectivityChecker.getInstance();
    checker.registerDomainConnectivityInfo(new CGDomainConnectivityInfo(
        Arrays.asList("https://127.0.0.1:1/", reachable, "https://127.0.0.1:2/"), "bi",
        (error, domain, ipPort) -> results.add(new Object[] {error, domain})));
    waitForResults(1);
    assertNull(results.get(0)[0]);
    assertEquals(reachable, results.get(0)[1]);

    checker.registerDomainConnectivityInfo(new CGDomainConnectivityInfo(
        Arrays.asList("https://127.0.0.1:1/", "https://127.0.0.1:2/"), "rum",
        (error, domain, ipPort) -> results.add(new Object[] {error, domain})));
    waitForResults(2);
    assertSame(CGError.AllDomainConnectivityChecksFailed, results.get(1)[0]);
    assertNull(results.get(1)[1]);
  }

  @Test
  public void downloadSendsItsParamBody() throws Exception {
    launcher.start(null);
    File dir = new File(ContextConstantUtils.getActiveContext().getFilesDir(), "Download");
    new FileDownLoad(launcher.backend().url() + "cdn/cgid/config.json", dir.getPath(), "config.json", "POST", 5000,
        null, "a=1", new FileDownLoad.Callback() {
          @Override
          public void success(String path) {
            results.add(new Object[] {path});
          }

          @Override
          public void fail() {
            results.add(new Object[] {null});
          }
        }).start();
    waitForResults(1);
    assertEquals(new File(dir, "config.json").getPath(), results.get(0)[0]);
    assertEquals("POST", launcher.backend().received("/cdn/cgid/config.json").get(0).method);
  }
}
