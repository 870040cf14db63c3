/*
 * Carries the data for identity verification before account removal: region, account type and an
 * optional ID card name and number. It is parsed from a JSON message and serialized back through
 * toJsonString.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRemovalAccountVerifyData {
    private CGAccountRegion region;
    private CGAccountType accountType;
    private String idCardNumber;
    private String idCardName;

    public CGAccountRegion getRegion() {
        return region;
    }

    public void setRegion(CGAccountRegion region) {
        this.region = region;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public String getIdCardName() {
        return idCardName;
    }

    public void setIdCardName(String idCardName) {
        this.idCardName = idCardName;
    }

    /**
     * Strict on region and account_type: getInt throws when either is missing or not numeric, and
     * the exception is printed and turns the result into null. The ID card fields are optional and
     * left null when absent.
     */
    public static CGRemovalAccountVerifyData getCGRemovalAccountVerifyData(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            CGRemovalAccountVerifyData verifyData = new CGRemovalAccountVerifyData();
            verifyData.setRegion(CGAccountRegion.getRegion(jsonObject.getInt("region")));
            verifyData.setAccountType(CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(jsonObject.getInt("account_type"))));
            // The ID card keys are camelCase, unlike the snake_case region and account_type.
            if (jsonObject.has("idCardName")) {
                verifyData.setIdCardName(jsonObject.getString("idCardName"));
            }
            if (jsonObject.has("idCardNumber")) {
                verifyData.setIdCardNumber(jsonObject.getString("idCardNumber"));
            }

            return verifyData;
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return null;
    }


    /**
     * Region is always written, 0 for Global and 1 for China, and a null region throws.
     * account_type is written only when set, and as the enum name although the parser expects an
     * int. Empty ID card fields are left out entirely.
     */
    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("region", CGAccountRegion.regionToInt(region));
        if (accountType != null) {
            jsonObject.addProperty("account_type", accountType.name());
        }

        if (!TextUtils.isEmpty(idCardNumber)) {
            jsonObject.addProperty("idCardNumber", idCardNumber);
        }
        if (!TextUtils.isEmpty(idCardName)) {
            jsonObject.addProperty("idCardName", idCardName);
        }
        return jsonObject.toString();
    }
}
