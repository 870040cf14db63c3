/*
 * Carries the region, account type, email and fpid of an account under removal. The static factory
 * builds it from a JSON message, and toJsonString serializes it back to JSON.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGBaseRemovalAccountInfo {
    private CGAccountRegion region;
    private String email;
    private String fpid;
    private CGAccountType accountType;

    /**
     * Protected, so instances come from the factory below or from subclasses and package code.
     */
    protected CGBaseRemovalAccountInfo() {
    }

    public CGAccountRegion getRegion() {
        return region;
    }

    public void setRegion(CGAccountRegion region) {
        this.region = region;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * Parses leniently: a missing region or account_type defaults to 0, which gives Global and
     * whatever type code 0 maps to, and missing strings become empty. Only malformed JSON is
     * caught; it is printed and turned into null.
     */
    public static CGBaseRemovalAccountInfo getCGBaseRemovalAccountInfo(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            CGBaseRemovalAccountInfo info = new CGBaseRemovalAccountInfo();
            info.setRegion(CGAccountRegion.getRegion(jsonObject.optInt("region", 0)));
            info.setAccountType(CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(jsonObject.optInt("account_type"))));
            info.setEmail(jsonObject.optString("email"));
            info.setFpid(jsonObject.optString("fpid"));
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * account_type is written as the enum name although the parser reads an int, and a null
     * accountType throws; email is dropped when empty, while fpid is always added.
     */
    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("region", CGAccountRegion.regionToInt(region));
        jsonObject.addProperty("account_type", accountType.name());
        if (!TextUtils.isEmpty(email)) {
            jsonObject.addProperty("email", email);
        }
        jsonObject.addProperty("fpid", fpid);
        return jsonObject.toString();
    }
}
