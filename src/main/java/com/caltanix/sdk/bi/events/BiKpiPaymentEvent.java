/*
 * Builds the core "payment" event from either twelve arguments or a Gson object. Both forms finish
 * by attaching install_source, read only from the stored network source and turned into an empty
 * string when absent. The two forms differ in error handling and in fields.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;

public class BiKpiPaymentEvent extends BiBaseEvent implements Proguard {
    /**
     * Everything is inside one try, so a failure leaves later fields, including install_source,
     * unset.
     */
    public BiKpiPaymentEvent(String amount,
                             String currency,
                             String iapProductId,
                             String iapProductName,
                             String iapProductType,
                             String transactionId,
                             String paymentProcessor,
                             String dCurrencyReceivedType,
                             String mCurrencyReceived,
                             String cItemsReceived,
                             String orderId,
                             int isTest) {
        super("payment", EventTag.Core);
        try {

            properties.addProperty("amount", amount);
            properties.addProperty("currency", currency);
            properties.addProperty("iap_product_id", iapProductId);
            properties.addProperty("iap_product_name", iapProductName);
            properties.addProperty("iap_product_type", iapProductType);
            properties.addProperty("transaction_id", transactionId);
            properties.addProperty("payment_processor", paymentProcessor);
            properties.addProperty("d_currency_received_type", dCurrencyReceivedType);
            properties.addProperty("m_currency_received", mCurrencyReceived);
            properties.addProperty("c_items_received", cItemsReceived);
            properties.addProperty("order_id", orderId);
            // is_test is sent as a number, not a string.
            properties.addProperty("is_test",isTest);


            // Unlike the attribution payload, the CGBi install source is not consulted here; only
            // the stored network source is used.
            String networkSource = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
            properties.addProperty("install_source", com.caltanix.sdk.utils.StringUtils.convertNullToEmpty(networkSource));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the argument form, this form has no try, so exceptions reach the caller, and it also
     * carries cg_transaction_id.
     */
    public BiKpiPaymentEvent(JsonObject paramsJson) {
        super("payment", EventTag.Core);

        properties.addProperty("amount", StringUtils.getStringFromJsonObject(paramsJson, "amount"));
        properties.addProperty("currency", StringUtils.getStringFromJsonObject(paramsJson, "currency"));
        properties.addProperty("iap_product_id", StringUtils.getStringFromJsonObject(paramsJson, "iap_product_id"));
        properties.addProperty("iap_product_name", StringUtils.getStringFromJsonObject(paramsJson, "iap_product_name"));
        properties.addProperty("iap_product_type", StringUtils.getStringFromJsonObject(paramsJson, "iap_product_type"));
        properties.addProperty("payment_processor", StringUtils.getStringFromJsonObject(paramsJson, "payment_processor"));
        properties.addProperty("transaction_id", StringUtils.getStringFromJsonObject(paramsJson, "transaction_id"));
        properties.addProperty("cg_transaction_id", StringUtils.getStringFromJsonObject(paramsJson, "cg_transaction_id"));
        properties.addProperty("d_currency_received_type", StringUtils.getStringFromJsonObject(paramsJson, "d_currency_received_type"));
        properties.addProperty("m_currency_received", StringUtils.getStringFromJsonObject(paramsJson, "m_currency_received"));
        properties.addProperty("c_items_received", StringUtils.getStringFromJsonObject(paramsJson, "c_items_received"));
        properties.addProperty("order_id", StringUtils.getStringFromJsonObject(paramsJson, "order_id"));

        // is_test defaults to 0 when absent; a value that cannot be read as an int throws out of
        // the constructor.
        properties.addProperty("is_test", paramsJson.has("is_test") ? paramsJson.get("is_test").getAsInt() : 0);

        String networkSource = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
        // Same install_source rule as the argument form; a null stored value is sent as an empty
        // string.
        properties.addProperty("install_source", com.caltanix.sdk.utils.StringUtils.convertNullToEmpty(networkSource));

    }
}
