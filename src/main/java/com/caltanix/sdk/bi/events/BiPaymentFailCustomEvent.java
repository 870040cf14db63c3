/*
 * Builds a "payment_fail" event tagged Custom, not Core like the payment event. It carries the ten
 * payment fields plus error_original, with no order_id, is_test or install_source. A null argument
 * is stored as JSON null.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

public class BiPaymentFailCustomEvent extends BiBaseEvent implements Proguard {
    public BiPaymentFailCustomEvent(String amount,
                                    String currency,
                                    String iapProductId,
                                    String iapProductName,
                                    String iapProductType,
                                    String transactionId,
                                    String paymentProcessor,
                                    String dCurrencyReceivedType,
                                    String mCurrencyReceived,
                                    String cItemsReceived,
                                    String ErrorOriginal) {
        // The Custom tag makes this a custom event, while the successful "payment" event is Core.
        super("payment_fail", EventTag.Custom);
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
            // The key is lowercase snake case even though the argument is named ErrorOriginal.
            properties.addProperty("error_original",ErrorOriginal);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
