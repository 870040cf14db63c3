/*
 * Robolectric tests call the plug-in's methods that return or act at once, and check each result
 * against the Android shadows. Those shadows cover started activities, the vibrator, the
 * wallpaper, the data directory's file-system stats, the phone type and the default WebView user
 * agent. Each test starts the activity through the Launcher rule before any plug-in call. PNG is a
 * shared fixture that MediaTest also decodes.
 */
package com.melnelia.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.melnelia.ane.util.MyWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebSettings;

/** The plug-in's own calls that answer at once (jobs 3, 4, 5, 9, 10, 11, 12). */
@RunWith(RobolectricTestRunner.class)
public class NapiTest {
  @Rule public final Launcher launcher = new Launcher();

  /** A 4x4 red PNG. */
  static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";

  @Test
  public void webViewExitAndBack() {
    launcher.start(null);
    // An empty URL must start no activity. This also leaves the queue empty, so the intent read
    // next is the help page's.
    NAPI.openWebView("", "nothing");
    assertNull(shadowOf(GameActivity.instance).getNextStartedActivity());

    NAPI.openWebView("https://www.example.com/help", "Help");
    Intent started = shadowOf(GameActivity.instance).getNextStartedActivity();
    assertEquals(MyWebViewActivity.class.getName(), started.getComponent().getClassName());
    // setup() takes the page through create, start and resume, so its WebView exists and has been
    // asked to load the URL.
    MyWebViewActivity page = Robolectric.buildActivity(MyWebViewActivity.class, started).setup().get();
    assertEquals("Help", page.getTitle());
    assertEquals("https://www.example.com/help", shadowOf(findWebView(page)).getLastLoadedUrl());

    NAPI.moveToBack();
    NAPI.forceExit();
    assertTrue(GameActivity.instance.isFinishing());
  }

  /**
   * Assumes the page makes its WebView the first child of the content view; the cast fails
   * otherwise.
   */
  private static WebView findWebView(MyWebViewActivity page) {
    android.view.ViewGroup content = page.findViewById(android.R.id.content);
    return (WebView) content.getChildAt(0);
  }

  @Test
  public void storage() {
    launcher.start(null);
    assertTrue(NAPI.checkStoragePermission());
    // The stats give 100 blocks, 40 free and 30 available. The free space must come from the
    // available count, 30 * BLOCK_SIZE, and not from the 40 free blocks.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
    assertEquals(30L * ShadowStatFs.BLOCK_SIZE, NAPI.getFreeStorageSpace());
    assertTrue(NAPI.getDeviceTotalBytes() > 0);
  }

  @Test
  public void vibration() {
    launcher.start(null);
    assertTrue(NAPI.hasVibrator());
    // Only the first argument, 120 ms, is checked as the running duration; the other two have no
    // check here.
    NAPI.vibrator(120, 200, 0);
    Vibrator vibrator = (Vibrator) GameActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(120, shadowOf(vibrator).getMilliseconds());
  }

  @Test
  public void wallpaper() {
    launcher.start(null);
    // An empty string is refused with false. The Base64 PNG string is accepted and ends up as the
    // system wallpaper bitmap.
    assertFalse(NAPI.setWallPaper(""));
    assertTrue(NAPI.setWallPaper(PNG));
    WallpaperManager manager = WallpaperManager.getInstance(GameActivity.instance);
    assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
  }

  @Test
  public void sqliteKeysWorkOnlyAfterInit() {
    launcher.start(null);
    // Before Init the set is lost, and get answers an empty string rather than the given default.
    NAPI.setSqliteString("sqlite_key", "before");
    assertEquals("", NAPI.getSqliteString("sqlite_key", "default"));

    NAPI.Init("ColorOasis");
    assertEquals("default", NAPI.getSqliteString("sqlite_key", "default"));
    // A miss stores the default, so a later miss with another default keeps the first.
    assertEquals("default", NAPI.getSqliteString("sqlite_key", "other"));
    NAPI.setSqliteString("sqlite_key", "after");
    assertEquals("after", NAPI.getSqliteString("sqlite_key", "default"));
  }

  @Test
  public void adRevenueReachesAdjust() {
    launcher.start(null);
    NAPI.adjustTraceAdRevenue("applovin", "unit-1", "home", 0.25);
    // The list is kept by the default instance of the Adjust stub; its last entry is the record
    // from the call above.
    java.util.List<AdjustAdRevenue> tracked = Adjust.getDefaultInstance().adRevenues;
    AdjustAdRevenue revenue = tracked.get(tracked.size() - 1);
    assertEquals("applovin_max_sdk", revenue.source);
    assertEquals(0.25, revenue.revenue, 0);
    assertEquals("USD", revenue.currency);
    assertEquals("applovin", revenue.adRevenueNetwork);
    assertEquals("unit-1", revenue.adRevenueUnit);
    assertEquals("home", revenue.adRevenuePlacement);
  }

  @Test
  public void deviceQueries() {
    launcher.start(null);
    assertTrue(NAPI.isInstallApp(GameActivity.instance.getPackageName()));
    assertFalse(NAPI.isInstallApp("com.example.missing"));

    NAPI.sendMail("help@example.com", "Hi", "Body");
    Intent chooser = shadowOf(GameActivity.instance).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

    // The WebView version comes from the Version/ token and the Chrome version from the Chrome/
    // token. The user agent below has no Chrome token, so it gives an empty string.
    ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.43 Mobile Safari/537.36");
    assertEquals("4.0", NAPI.getWebviewVersion());
    assertEquals("120.0.6099.43", NAPI.getChromeVersion());
    ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0");
    assertEquals("", NAPI.getChromeVersion());

    // Font scale maps to 0, 1 or 2: the default scale gives 1, 1.3 gives 2 and 0.85 gives 0.
    assertEquals(1, NAPI.getSystemFontSize());
    Settings.System.putFloat(GameActivity.instance.getContentResolver(), Settings.System.FONT_SCALE, 1.3f);
    assertEquals(2, NAPI.getSystemFontSize());
    Settings.System.putFloat(GameActivity.instance.getContentResolver(), Settings.System.FONT_SCALE, 0.85f);
    assertEquals(0, NAPI.getSystemFontSize());

    TelephonyManager telephony = (TelephonyManager) GameActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
    // A device that has a phone type counts as a phone; PHONE_TYPE_NONE makes it a tablet.
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    assertFalse(NAPI.isTablet());
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertTrue(NAPI.isTablet());
  }
}
