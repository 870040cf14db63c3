/*
 * Tests for the payment module against the launcher's backend: provider order creation, binding a
 * payload to an order, order lookups from Java and from a Unity-style call, BI payment events,
 * stored click ids and the choice of payment domain. Both the delegate and the network callback
 * append to one results list, so next can read every answer in arrival order through the read
 * cursor. installAndLogin must come first in most tests, because the orders belong to the
 * logged-in user 1234567.
 */
package com.caltanix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.BiService;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.InstallTest;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.JsonArray;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The payment module: provider orders on the payment server, BI payment events, click ids, domains. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  @Rule public final Launcher launcher = new Launcher();

  /** What the game's delegate and callbacks received, oldest first. */
  private final List<String> results = Collections.synchronizedList(new ArrayList<>());

  private final CGPayment.Delegate delegate = new CGPayment.Delegate() {
    @Override public void onInitializeSuccess(String platformProductId) { results.add("onInitializeSuccess"); }
    @Override public void onInitializeError(CGError error) { results.add("onInitializeError"); }
    @Override public void onPurchaseSuccess(String productId, String sign) { results.add("onPurchaseSuccess"); }
    @Override public void OnPurchaseSuccessWithOrderId(String providerOrderId, String sign) { results.add("OnPurchaseSuccessWithOrderId"); }
    @Override public void onPurchaseError(CGError error) { results.add("onPurchaseError " + error.getErrCode()); }
    @Override public void onCheckOnGoingSubScriptOrder(String productList) { results.add("onCheckOnGoingSubScriptOrder"); }
    @Override public void onCreateOrderIdComplete(String productId, String providerId, String throughCargo) { results.add("onCreateOrderIdComplete"); }
    @Override public void onOrderInfoSuccess(String throughCargo, String productId) { results.add("onOrderInfoSuccess " + throughCargo + " " + productId); }
    @Override public void onOrderInfoError(CGError error) { results.add("onOrderInfoError " + error.toJsonString()); }
  };

  private final CGPayment.NetworkCallback callback = new CGPayment.NetworkCallback() {
    @Override public void success(String providerOrderId) { results.add("success " + providerOrderId); }
    @Override public void fail(CGError cgError) { results.add("fail " + cgError.getErrCode()); }
  };

  private CGPayment payment;
  private String url;

  private void installAndLogin() throws Exception {
    launcher.start(null);
    url = launcher.backend().url();
    RuntimeConstantsUtils.setConfigEndpoint(url);
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    CGSdkWrapper.logUserLogin("1234567");
    payment = CGPayment.getInstance();
    payment.setDelegate(delegate);
  }

  private void waitUntil(BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      launcher.waitMillis(20);
    }
  }

  /**
   * Index of the next unread result. JUnit builds a new instance for each test, so it starts at 0
   * every time.
   */
  private int read;

  /** Waits for the next result not read yet and gives it. */
  private String next() {
    // If nothing new arrives in time, get throws IndexOutOfBoundsException and the test fails.
    waitUntil(() -> results.size() > read);
    return results.get(read++);
  }

  private String createOrder(String productId, String throughCargo) {
    payment.getProviderOrder(url, "coloroasis", "1234567", productId, "USD", "0.99", "s1", throughCargo, "{\"level\":3}", callback);
    // Assumes the next answer is a success; with a failure it would return a wrongly cut string.
    return next().substring("success ".length());
  }

  @Test
  public void getProviderOrderCreatesTheUsersOrderOrRefusesMissingParams() throws Exception {
    installAndLogin();
    String id = createOrder("gems_1", "cargo-1");
    assertTrue(id.matches("\\d+"));
    assertEquals("1234567", launcher.backend().received("/payment/provider_order/").get(0).params.get("uid"));

    // An empty price and null server, cargo and extra data are refused before any request. The
    // delegate gets onPurchaseError, and the backend count stays at 1.
    payment.getProviderOrder(url, "coloroasis", "1234567", "gems_1", "USD", "", null, null, null, callback);
    assertEquals("onPurchaseError " + CGError.CGErrorPaymentPreOrderCreatFail.getErrCode(), next());
    assertEquals(1, launcher.backend().received("/payment/provider_order/").size());
  }

  @Test
  public void upLoadPayloadBindsThePayloadToAStoredOrder() throws Exception {
    installAndLogin();
    String id = createOrder("gems_1", "cargo-1");
    // Binding cargo-2 to the stored order is expected to replace cargo-1, as the following lookup
    // shows.
    payment.upLoadPayload("gems_1", "cargo-2", "coloroasis", id, url, null, callback);
    assertEquals("success " + id, next());
    payment.getOrderInfo(id, url);
    assertEquals("onOrderInfoSuccess cargo-2 gems_1", next());

    // Another product on the same order is refused with 403. The delegate is expected to answer
    // before the callback, in the order next reads them.
    payment.upLoadPayload("gems_2", "cargo-3", "coloroasis", id, url, null, callback);
    assertEquals("onPurchaseError 403", next());
    assertEquals("fail 403", next());
  }

  @Test
  public void getOrderInfoFromUnityAnswersTheDelegate() throws Exception {
    installAndLogin();
    String id = createOrder("gems_1", "cargo-1");
    new CallScript(launcher).play(Collections.singletonList(
        "com.caltanix.sdk.payment.CGPayment.getInstance().getOrderInfo(\"" + id + "\", \"$SERVER\")"));
    assertEquals("onOrderInfoSuccess cargo-1 gems_1", next());

    new CallScript(launcher).play(Collections.singletonList(
        "com.caltanix.sdk.payment.CGPayment.getInstance().getOrderInfo(\"7\", \"$SERVER\")"));
    // An unknown order id is expected to give a 404 error whose JSON carries the id that was asked
    // for.
    JSONObject error = new JSONObject(next().substring("onOrderInfoError ".length()));
    assertEquals(404, error.getInt("code"));
    assertEquals("7", error.getString("provider_order_id"));
  }

  @Test
  public void sendBiPaymentReachesBiUnlessTheConfigTurnsItOff() throws Exception {
    installAndLogin();
    BiService bi = launcher.backend().bi;
    JSONObject purchase = new JSONObject("{\"real_amount\":\"0.99\",\"real_currency\":\"USD\",\"title\":\"Gems\",\"product_type\":\"inapp\"}");
    payment.sendBiPayment("gems_1", "order-1", "cargo", purchase, null);
    waitUntil(() -> bi.events().contains("payment"));
    // Streams over a copy of the messages and takes the transaction id of the first payment event.
    assertEquals("order-1", new java.util.ArrayList<>(bi.messages).stream().filter(m -> m.get("event").getAsString().equals("payment"))
        .findFirst().get().getAsJsonObject("properties").get("transaction_id").getAsString());

    // With is_send_bi_payment_event turned off and the config installed again, the second
    // sendBiPayment is expected to add no payment event.
    launcher.backend().modules.get("payment").addProperty("is_send_bi_payment_event", false);
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    payment.sendBiPayment("gems_1", "order-2", "cargo", purchase, null);
    // The marker is traced after the second payment and waited for, so the count is checked only
    // once later BI traffic has arrived.
    CGSdkWrapper.traceData("after_payment", "{}", 4);
    waitUntil(() -> bi.events().contains("after_payment"));
    assertEquals(1, bi.events().stream().filter("payment"::equals).count());
  }

  @Test
  public void clickIdsAreReadAndDeletedFromLocalStorage() throws Exception {
    installAndLogin();
    // A stored click id gives type normal. Once it is deleted, the lookup returns "" and the type
    // becomes unknown.
    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "buy_gems_1", "click-9");
    assertEquals(CGPayment.PaymentClickType.normal, payment.getClickType(payment.getClickId("buy_gems_1")));
    payment.deleteClickId("buy_gems_1");
    assertEquals("", payment.getClickId("buy_gems_1"));
    assertEquals(CGPayment.PaymentClickType.unknown, payment.getClickType(payment.getClickId("buy_gems_1")));
  }

  @Test
  public void paymentUrlIsTheFirstReachableDomain() throws Exception {
    launcher.start(null);
    url = launcher.backend().url();
    JsonArray domains = new JsonArray();
    // Port 1 on localhost is expected to be unreachable, so the backend, listed second without its
    // trailing slash, has to be chosen.
    domains.add("http://127.0.0.1:1/");
    domains.add(url.substring(0, url.length() - 1));
    launcher.backend().modules.get("payment").add("mobile_domain_list", domains);
    RuntimeConstantsUtils.setConfigEndpoint(url);
    assertEquals("OnSdkInstallSuccess", InstallTest.install(launcher, "sandbox").getString("callback_function_name"));
    // The domain is picked asynchronously after install, so the test waits before asserting.
    waitUntil(() -> url.equals(CGPayment.getInstance().getPaymentUrl()));

    // The chosen URL is expected back with its trailing slash and saved under
    // domain_key_payment_server_url, while the first listed domain is kept as it was.
    assertEquals(url, CGPayment.getInstance().getPaymentUrl());
    assertEquals("http://127.0.0.1:1/", CGPayment.getInstance().getPaymentFirstDomainUrl());
    assertEquals(url, LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "domain_key_payment_server_url", ""));
  }
}
