/*
 * Content of an Adjust short link to share: scene, campaign, ad group, creative, payload and
 * per-platform tracking codes. Gson fills it from the game's JSON and writes it back under the
 * same keys.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 游戏要分享的 Adjust 短链内容；字段与 CGSLAdjustConfig 的参数同名，游戏以同样的 JSON 给出（Gson）
 */
public class ShortDynamicLinkBean implements Proguard {

    @SerializedName("scene")
    private String scene;
    @SerializedName("campaign")
    private String campaign;
    @SerializedName("adgroup")
    private String adgroup;
    @SerializedName("creative")
    private String creative;
    @SerializedName("payload")
    private String payload;
    @SerializedName("adjust_trace_code_android")
    private String trackingCodeAndroid;
    @SerializedName("adjust_trace_code_ios")
    private String trackingCodeIOS;

    /**
     * scene is the only field with a setter; all other fields come only from the parsed JSON.
     */
    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getAdgroup() {
        return adgroup;
    }

    public String getCreative() {
        return creative;
    }

    public String getPayload() {
        return payload;
    }

    public String getTrackingCodeAndroid() {
        return trackingCodeAndroid;
    }

    public String getTrackingCodeIOS() {
        return trackingCodeIOS;
    }

    /**
     * Creates a new Gson on each call; fields still null are left out of the output because Gson
     * skips nulls by default.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
