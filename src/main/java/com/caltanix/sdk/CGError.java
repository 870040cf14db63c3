/*
 * SDK errors as a code plus message, with optional extra text and payment order details, turned
 * into JSON by toJsonString. The predefined constants are registered in KNOWN as they are built,
 * so fromCode maps a server status back to the same shared instance, while any other code gets a
 * fresh object. Account, payment and domain check errors sit in the 1100, 1200 and 1300 ranges.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK 错误：错误码、描述与附加信息；toJsonString 的结果原样交给 Unity
 */
public class CGError implements Proguard {

    /**
     * Must stay declared above the constants: static fields initialise in source order, and
     * known() would otherwise put into a null map. LinkedHashMap keeps the declaration order.
     */
    private static final Map<Integer, CGError> KNOWN = new LinkedHashMap<>();

    public static final CGError ErrorUnspecific = known(1000, "Unspecific error");
    public static final CGError SdkNotInstall = known(1001, "SDK is not installed");
    public static final CGError ParamsError = known(1002, "Invalid parameters");
    public static final CGError MissingRequiredParams = known(1003, "Missing required parameters");
    public static final CGError CGMethodNotImplemented = known(1004, "Method not implemented");
    public static final CGError AppNotInStalled = known(1005, "App not installed");
    public static final CGError OpenAppFailed = known(1006, "Failed to open the app");

    public static final CGError IpStateLocked = known(9, "IP is locked");
    public static final CGError FailedToConnectToAccountServer = known(1101, "Failed to connect to the account server");
    public static final CGError FailedToParseAccountResponse = known(1102, "Failed to parse the account server's response");
    public static final CGError UserNotLoggedIn = known(1103, "User not logged in");
    public static final CGError UnknownAccountType = known(1104, "Unknown account type");
    public static final CGError LoginCancel = known(1105, "Login cancelled");
    public static final CGError InvalidPlatformToken = known(1106, "Invalid platform token");
    public static final CGError EmailInvalid = known(1107, "Invalid email");
    public static final CGError PasswordLength = known(1108, "Invalid password length");
    public static final CGError FailedToBindWithSocialID = known(1109, "Failed to bind the social account");
    public static final CGError GetSocialBindINfoError = known(1110, "Failed to get social binding info");
    public static final CGError AccountBoundToOther = known(1111, "Account is bound to another user");
    public static final CGError FacebookAccountBoundToOther = known(1112, "Facebook account is bound to another user");
    public static final CGError GoogleAccountBoundToOther = known(1113, "Google account is bound to another user");
    public static final CGError TwitterAccountBoundToOther = known(1114, "Twitter account is bound to another user");
    public static final CGError NaverAccountBoundToOther = known(1115, "Naver account is bound to another user");
    public static final CGError FacebookException = known(1116, "Facebook error");
    public static final CGError FacebookGetPayloadFailed = known(1117, "Failed to get the Facebook payload");

    public static final CGError FailedToConnectPaymentServer = known(1201, "Failed to connect to the payment server");
    public static final CGError FailedToParsePaymentResponse = known(1202, "Failed to parse the payment server's response");
    public static final CGError CGErrorPaymentPreOrderCreatFail = known(1203, "Failed to create the pre-order");
    public static final CGError CGErrorPaymentGetThroughCargoFail = known(1204, "Failed to get the through cargo");

    public static final CGError DomainConnectivityChecksFailed = known(1301, "Domain connectivity check failed");
    public static final CGError SingleDomainConnectivityChecksFailed = known(1302, "Domain is not reachable");
    public static final CGError AllDomainConnectivityChecksFailed = known(1303, "No domain is reachable");
    public static final CGError DomainConnectivityCheckIPFailed = known(1304, "IP is not reachable");

    private final int errCode;
    private final String errMsg;
    /**
     * Mutable, unlike code and message; on a predefined constant, setting it changes what every
     * holder of that constant sees.
     */
    private String extra;
    private PaymentError paymentError;

    private CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * A second call with an already used code would overwrite the map entry, leaving fromCode with
     * the later instance.
     */
    private static CGError known(int code, String msg) {
        CGError error = new CGError(code, msg);
        KNOWN.put(code, error);
        return error;
    }

    /**
     * 任意错误码与描述的错误
     */
    public static CGError createUnKnowError(int code, String msg) {
        // Always a new object that is not put in KNOWN, so fromCode never returns it.
        return new CGError(code, msg);
    }

    /**
     * 服务器返回的错误码对应的错误；未知错误码生成新的错误
     */
    public static CGError fromCode(int serverStatus) {
        // E.g. fromCode(1103) returns the shared UserNotLoggedIn, while fromCode(42) builds a new
        // error with message "Server error 42".
        CGError error = KNOWN.get(serverStatus);
        return error != null ? error : createUnKnowError(serverStatus, "Server error " + serverStatus);
    }

    public int getErrCode() {
        return errCode;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Set after a payment failure; toJsonString then adds the order fields to the JSON.
     */
    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    /**
     * Output is e.g. {"code":1002,"message":"Invalid parameters"}; extra is added only when set,
     * and a payment error adds product_id and through_cargo, plus provider_order_id only when that
     * id is non-null.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("code", errCode);
        json.addProperty("message", errMsg);
        if (extra != null) {
            json.addProperty("extra", extra);
        }
        if (paymentError != null) {
            json.addProperty("product_id", paymentError.productId);
            json.addProperty("through_cargo", paymentError.throughCargo);
            if (paymentError.providerOrderId != null) {
                json.addProperty("provider_order_id", paymentError.providerOrderId);
            }
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Same JSON as toJsonString, so logging or concatenating an error prints its JSON.
        return toJsonString();
    }

    /**
     * 支付失败时附带的订单信息
     */
    public static class PaymentError implements Proguard {
        private final String productId;
        private final String throughCargo;
        private final String providerOrderId;

        /**
         * The two-argument form leaves the provider order id null, so toJsonString omits
         * provider_order_id.
         */
        public PaymentError(String productId, String throughCargo) {
            this(productId, throughCargo, null);
        }

        public PaymentError(String productId, String throughCargo, String providerOrderId) {
            this.productId = productId;
            this.throughCargo = throughCargo;
            this.providerOrderId = providerOrderId;
        }
    }
}
