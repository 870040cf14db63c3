/*
 * Carries one account removal result and turns it into a flat JSON string for the delegate side.
 */
package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.google.gson.JsonObject;

/**
 * One removal result (revoke) on its way to the delegate.
 */
public class AccountRemovalBean {
    public String fpid;
    public CGAccountRemoveGeneralStatus accountRemoveGeneralStatus;
    public int accountRemoveStatus;
    public CGError error;

    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fpid", fpid);
        // The general status is written as its integer code and left out when null, while fpid and
        // accountRemoveStatus are added every time.
        if (accountRemoveGeneralStatus != null) {
            jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(accountRemoveGeneralStatus));
        }
        jsonObject.addProperty("accountRemoveStatus", accountRemoveStatus);
        if (error != null) {
            // addProperty with a String stores the error's JSON text as a string value, so it
            // arrives quoted, not as a nested object.
            jsonObject.addProperty("error", error.toJsonString());
        }
        return jsonObject.toString();
    }
}
