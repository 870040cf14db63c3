/*
 * Starts GameActivity with various launch intents and new intents, then checks how IntentCenter
 * classifies them and when messages reach Unity. Deep links, ad links and pushes are held in
 * IntentCenter buffers until NAPI.Init runs. After that, the same kinds of intent produce Unity
 * messages at once, which the sent helper reads back. Each test starts a fresh app through the
 * Launcher rule, so IsInit and the recorded Unity messages begin empty.
 */
package com.melnelia.ane;

import static com.melnelia.ane.Launcher.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.ContextConstantUtils;
import com.melnelia.ane.util.IntentCenter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Launch, deep links and pushes (job 1) and the foreground count (job 2). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Rule public final Launcher launcher = new Launcher();

  /**
   * Builds a push intent with push_from set; a null key adds no second extra.
   */
  private static Intent push(String from, String key, String value) {
    Intent intent = new Intent().putExtra("push_from", from);
    return key == null ? intent : intent.putExtra(key, value);
  }

  @Test
  public void deepLinkIsBufferedBeforeInitAndSentAfter() {
    launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("coloroasis://gametransmit?gift=a%20b")));
    IntentCenter center = GameActivity.getIntentCenter();
    assertSame(GameActivity.instance, ContextConstantUtils.getCurrentActivity());
    assertEquals(4, center.getLaunchType());
    // The launch content is the decoded URI, with %20 turned into a space, while the raw string
    // survives only in the JSON ori data.
    assertEquals("coloroasis://gametransmit?gift=a b", center.getLaunchContent());
    assertEquals("coloroasis://gametransmit?gift=a b", center.getFbReceiveBuffer());
    assertTrue(center.getFbReceiveOriData().contains("\"GetUriToString\":\"coloroasis://gametransmit?gift=a%20b\""));
    // Nothing reaches Unity before Init, although the link is buffered.
    assertTrue(sent("TurnFromFbCallBack").isEmpty());

    NAPI.Init("ColorOasis");
    // After Init a deep link in a new intent goes straight to TurnFromFbCallBack, and an ads URL
    // to TurnFromAdsCallBack.
    launcher.newIntent("coloroasis://gametransmit?gift=2", Collections.emptyMap());
    assertEquals(Collections.singletonList("coloroasis://gametransmit?gift=2"), sent("TurnFromFbCallBack"));

    launcher.newIntent("https://www.example.com/?src=googleads", Collections.emptyMap());
    assertEquals(Collections.singletonList("https://www.example.com/?src=googleads"), sent("TurnFromAdsCallBack"));
  }

  @Test
  public void pushesSetTheLaunchTypeAndReachUnityOnlyAfterInit() {
    launcher.start(push("LocalPush", "local_push_type", "daily"));
    IntentCenter center = GameActivity.getIntentCenter();
    assertEquals(0, center.getLaunchType());
    assertEquals("daily", center.getLaunchContent());
    assertEquals("daily", center.getStringDataFromLaunchBundle("local_push_type"));
    // A bundle key that is missing reads as an empty string, not null.
    assertEquals("", center.getStringDataFromLaunchBundle("missing"));

    launcher.newIntent("", Collections.singletonMap("push_from", "FcmPush"));
    assertEquals(2, center.getLaunchType());

    // CmsPush with jumpUrl sets type 5 and buffers the target rather than sending it before Init.
    launcher.newIntent("", java.util.Map.of("push_from", "CmsPush", "jumpUrl", "shop"));
    assertEquals(5, center.getLaunchType());
    assertEquals("shop", center.getFirebaseNotificationBuffer());
    assertTrue(sent("TurnFromFirebaseNotification").isEmpty());

    launcher.newIntent("https://www.example.com/?src=googleads", Collections.emptyMap());
    assertEquals("https://www.example.com/?src=googleads", center.getAdsReceiveBuffer());

    NAPI.Init("ColorOasis");
    // After Init an FcmPush carrying open_deeplink switches the type to 4 and sends key and value
    // joined by a comma, open_deeplink,event/7.
    launcher.newIntent("", java.util.Map.of("push_from", "FcmPush", "open_deeplink", "event/7"));
    assertEquals(4, center.getLaunchType());
    assertEquals(Collections.singletonList("open_deeplink,event/7"), sent("TurnFromFirebaseCallBack"));

    launcher.newIntent("", java.util.Map.of("push_from", "CmsPush", "jumpUrl", "mail"));
    assertEquals(Collections.singletonList("mail"), sent("TurnFromFirebaseNotification"));

    launcher.newIntent("", Collections.singletonMap("push_from", "LocalPush_Reboot"));
    assertEquals(3, center.getLaunchType());
  }

  @Test
  public void foregroundIsCountedOnlyAfterInit() {
    launcher.start(null);
    // Backgrounding and foregrounding before Init still update the foreground flag but send
    // nothing to Unity.
    launcher.background();
    assertEquals(false, ContextConstantUtils.getIsAppInForeground());
    launcher.foreground();
    assertTrue(ContextConstantUtils.getIsAppInForeground());
    assertTrue(sent("OnApplicationForeground").isEmpty());

    NAPI.Init("ColorOasis");
    launcher.background();
    launcher.foreground();
    launcher.background();
    launcher.foreground();
    // The first count is read back instead of assumed, and the next foreground return must send
    // exactly one more.
    int first = Integer.parseInt(sent("OnApplicationForeground").get(0));
    assertEquals(java.util.Arrays.asList(String.valueOf(first), String.valueOf(first + 1)), sent("OnApplicationForeground"));
  }

}
