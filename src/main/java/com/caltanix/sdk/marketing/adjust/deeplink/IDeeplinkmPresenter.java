/*
 * Operations CGAdjustHelper needs for Adjust short links: setup from the helper config, building
 * and sharing links from a ShortDynamicLinkBean, a deep-link delegate, activity results, and
 * obtaining payloads either by request or from a delayed deep-link URI.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adjust 短链与 payload 的 presenter，CGAdjustHelper 经 AopInvocationHandler 代理调用
 */
public interface IDeeplinkmPresenter {

    /**
     * Returns a success flag; a malformed config may throw JSONException instead.
     */
    boolean initialize(JSONObject helperConfig) throws JSONException;

    void buildShortDynamicLink(ShortDynamicLinkBean shareBean);

    void setAdjustDeepLinkDelegate(CGAdjustHelper.AdjustDeepLinkDelegate delegate);

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void requestPayload();

    void parseDelayDeeplinkPayload(Uri uri);

    void shareToMessenger(ShortDynamicLinkBean shareBean);
}
