/*
 * Builds short deep links, shares them to a messaging app and fetches deferred-link payloads for
 * the SDK delegate, with all link and payload work going through CGShortLinkManager. initialize
 * has to run first. It reads the deeplink base, registers this object as the payload listener and
 * sets the flag that requestPayload checks. buildShortDynamicLink and shareToMessenger each tag
 * the bean with a scene and then go through postDeeplinkAndShare, which checks login and config
 * before asking the manager for a link and answering through a ShareToMessageCallback. Results
 * reach the caller only through the delegate, so results produced while none is set are not
 * delivered.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGSLAdjustConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays two roles: it is the presenter the SDK calls, and, through OnPayLoadResult, the listener
 * the short-link manager calls back with payloads.
 */
public class CGAdjustInnerPeresenter implements ICGPayLoadResultHandler, IDeeplinkmPresenter {

    private static final String LOG_TAG = "CGAdjustInnerPeresenter";

    //qa需要信息
    public static final String ADJUST_DEEPLINK_QA = "[adjust_deeplink-QA]";

    /**
     * Used twice: for the install check and as the explicit package of the share intent, so the
     * intent can only resolve to that app.
     */
    public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";

    /**
     * May be null at any time; every path that reports to it checks for null first.
     */
    private CGAdjustHelper.AdjustDeepLinkDelegate delegate;

    /**
     * Stays empty when the config has no "deeplink" key. In that case no payload listener is
     * registered, and postDeeplinkAndShare receives the empty string as its base.
     */
    private String mDeeplink = "";

    /**
     * Set by initialize whether or not a deeplink was configured; requestPayload only checks this
     * flag.
     */
    private boolean ismoduleInitialized = false;

    /**
     * Static, so it is shared by every instance. It holds the last adjust payload passed to
     * OnPayLoadResult, including a null or error payload, and here it is only read for logging.
     */
    private static String payloadCache = "";

    @Override
    public boolean initialize(JSONObject configJson) throws JSONException {
        reportToRum(configJson.toString());
        // A missing key leaves the previous value in place rather than clearing it.
        if (configJson.has("deeplink")) mDeeplink = configJson.getString("deeplink");
        if (!TextUtils.isEmpty(mDeeplink)) {
            // The payload endpoint is the base plus "/params"; for a base ending in "/share", the
            // request URL ends in "/share/params".
            String payLoadRequestUrl = mDeeplink + "/params";
            CGShortLinkMonitorPayloadConfig config = new CGShortLinkMonitorPayloadConfig.Builder()
                    .type(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust)
                    .requestUrl(payLoadRequestUrl).build();
            // After this registration the manager can call OnPayLoadResult on this object.
            CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(config, this);
            reportToRum(String.format("setDelegateMonitorPayloadWithConfig build PayloadConfig %s,payloadCache %s",
                    config.toString(),payloadCache));
        }
        ismoduleInitialized = true;
        return true;
    }

    private void reportToRum(String msg) {
        reportToRum(msg, null, null);
    }

    private void reportToRum(String msg, CGError error) {
        reportToRum(msg,null, error);
    }

    /**
     * Logs at debug level by default. When an error is given, it switches to error level, appends
     * the error's JSON and attaches its code. Event params are attached only when non-empty, and
     * every call in this class passes null for them.
     */
    private void reportToRum(String msg,String eventParams,CGError error) {
        String tempMsg = ADJUST_DEEPLINK_QA + msg;
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADJUST_MODULE).logType(CGLog.LogType.rum);
        if (error != null) {
            tempMsg += ", error:" + error.toJsonString();
            logLevel = CGLog.LogLevel.e;
            builder.errorCode(error.getErrCode());
        }
        if (!TextUtils.isEmpty(eventParams)){
            builder.eventParams(eventParams);
        }
        builder.logLevel(logLevel).logs(tempMsg);
        LogUtil.terminal(builder.build());
    }


    @Override
    public void buildShortDynamicLink(ShortDynamicLinkBean shareBean) {
        reportToRum("buildShortDynamicLink start");
        if (shareBean == null) {
            if (delegate != null)
                delegate.OnBuildShortLinkCallback(null, CGError.MissingRequiredParams);

            reportToRum(String.format("buildShortDynamicLink start fail，bean is null"),
                    CGError.MissingRequiredParams);
            return;
        }
        // The scene ends up in the link config through setScene and separates plain links
        // ("normal") from messenger shares.
        shareBean.setScene("normal");

        reportToRum(String.format("final build params %s", shareBean.toJsonString()));

        postDeeplinkAndShare(mDeeplink, shareBean, new ShareToMessageCallback() {
            @Override
            public void onShareToMessageSuccess(String shortLink) {
                reportToRum(String.format("buildShortDynamicLink onShareToMessageSuccess build shortLink %s", shortLink));
                if (delegate != null) {
                    delegate.OnBuildShortLinkCallback(shortLink, null);
                }
            }

            @Override
            public void onShareToMessageFail(CGError error) {
                reportToRum(String.format("buildShortDynamicLink onShareToMessageFail build bean %s",
                        shareBean.toJsonString()), error);
                if (delegate != null) {
                    delegate.OnBuildShortLinkCallback(null, error);
                }
            }
        });

    }

    @Override
    public void setAdjustDeepLinkDelegate(CGAdjustHelper.AdjustDeepLinkDelegate delegate) {
        this.delegate = delegate;
        reportToRum("setAdjustDeepLinkDelegate success");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(LOG_TAG, "requestCode" + requestCode + "resultCode" + resultCode);
        // 997 is the request code used when launching the Messenger share intent
        if (requestCode == 997) {
            // resultCode is not inspected, so the delegate gets a null error whatever the share
            // outcome was.
            reportToRum("OnShareToMessengerCallback type is unknown");
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(null);
            }
        }
    }

    @Override
    public void requestPayload() {
        reportToRum(" start requestPayload");
        // Before initialize, the delegate receives an empty payload and no error, and no request
        // is made.
        if (!ismoduleInitialized) {
            if (delegate != null) {
                delegate.OnRequestPayloadCallback("", null);
            }
            return;
        }
        // The answer is expected through OnPayLoadResult, which relies on the registration that
        // initialize makes only when a deeplink is configured.
        CGShortLinkManager.getInstance().getPayloadWithCache(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
    }

    @Override
    public void parseDelayDeeplinkPayload(Uri uri) {
        reportToRum(" start parseDelayDeeplinkPayload request ");
        CGShortLinkManager.getInstance().parseDelayDeeplinkPayload(uri);
    }

    @Override
    public void shareToMessenger(ShortDynamicLinkBean shareBean) {
        reportToRum(" start shareToMessenger request ");
        if (shareBean == null) {
            if (delegate != null)
                delegate.OnShareToMessengerCallback(CGError.MissingRequiredParams);
            return;
        }
        // Must be set before postDeeplinkAndShare, which copies the scene into the link config.
        shareBean.setScene("messenger");
        reportToRum(" shareToMessenger bean " + shareBean.toJsonString());
        postDeeplinkAndShare(mDeeplink, shareBean, new ShareToMessageCallback() {
            @Override
            public void onShareToMessageSuccess(String shortLink) {
                reportToRum(String.format("shareToMessenger onShareToMessageSuccess bean %s,shortLink:%s",
                        shareBean.toJsonString(),shortLink));
                // The token is the last path segment: a link ending in "/s/AbC12" gives "AbC12".
                // Because split drops trailing empty strings, a link ending in "/" yields the
                // segment before the slash.
                String tempStr[] = shortLink.split("/");
                String token = tempStr[tempStr.length - 1];
                JsonObject paramJson = new JsonObject();
                paramJson.addProperty("token", token);
                paramJson.addProperty("sender_id", ContextConstantUtils.getCurrentUser().getUid());
                paramJson.addProperty("campaign", shareBean.getCampaign() == null ? "" : shareBean.getCampaign());
                paramJson.addProperty("adgroup", shareBean.getAdgroup() == null ? "" : shareBean.getAdgroup());
                paramJson.addProperty("creative", shareBean.getCreative() == null ? "" : shareBean.getCreative());
                // The redeem event is reported here, before the install check; the private
                // overload then reports the share event separately.
                CGBi.getInstance().sdkInnerEventReport(BiSingleEventName.redeem_shortLink.name(),
                        BiSingleEventName.redeem_shortLink, paramJson.toString());
                // This calls the five-argument private overload, not this method again.
                shareToMessenger(shortLink, MESSENGER_PACKAGE_NAME, token, delegate,shareBean);

            }

            @Override
            public void onShareToMessageFail(CGError error) {
                reportToRum(String.format("shareToMessenger onShareToMessageSuccess bean %s",
                        shareBean.toJsonString()), error);
                if (delegate != null)
                    delegate.OnShareToMessengerCallback(error);
            }
        });
    }

    private void postDeeplinkAndShare(final String deeplink, ShortDynamicLinkBean shareBean, final ShareToMessageCallback callback) {
        reportToRum("postDeeplinkAndShare start request");
        final String uid = ContextConstantUtils.getCurrentUser().getUid();
        // A null or empty uid fails fast with UserNotLoggedIn before any config is built.
        if (TextUtils.isEmpty(uid)) {
            if (callback != null)
                callback.onShareToMessageFail(CGError.UserNotLoggedIn);

            reportToRum("postDeeplinkAndShare User Not Logged In", CGError.UserNotLoggedIn);
            return;
        }

        // Merges the bean's campaign fields, payload, scene and trackers with app-wide values: app
        // tag, data version and game id.
        CGSLAdjustConfig linkConfig = new CGSLAdjustConfig.Builder(deeplink)
                .setAdgroup(shareBean.getAdgroup())
                .setCampaign(shareBean.getCampaign())
                .setCreative(shareBean.getCreative())
                .senderId(uid)
                .setAppId(CGBi.getAppTag())
                .setDataVersion(CGBi.getDataVersion())
                .setPayload(shareBean.getPayload())
                .setScene(shareBean.getScene())
                .setGameId(ContextConstantUtils.getGameId())
                .setTrackerAndroid(shareBean.getTrackingCodeAndroid())
                .setTrackerIOS(shareBean.getTrackingCodeIOS())
                .build();

        StringBuilder errorResultNilInfoBuilder = new StringBuilder();
        // isAvailable writes its reasons into the builder, and those reasons become the error's
        // extra text.
        if (!linkConfig.isAvailable(errorResultNilInfoBuilder)) {
            final CGError cgError = CGError.MissingRequiredParams;
            cgError.setExtra(errorResultNilInfoBuilder.toString());
            // The callback is used without a null check here, so callers must pass a non-null
            // callback.
            callback.onShareToMessageFail(cgError);
            return;
        }

        CGShortLinkManager.getInstance().buildShortLinkWithConfig(linkConfig, new ICGBuildShortLinkResultHandler() {
            @Override
            public void OnBuildShortLinkResult(CGError error, String ShortLink) {
                // A manager error goes straight to the failure callback.
                if (error != null) {
                    callback.onShareToMessageFail(error);
                    return;
                }

                // Only a non-empty link is passed on; an empty link with no error ends here
                // without any callback.
                if (!TextUtils.isEmpty(ShortLink)) {
                    reportToRum("postDeeplinkAndShare " + "shortlink:" + ShortLink);
                    if (callback != null) {
                        callback.onShareToMessageSuccess(ShortLink);
                    }
                }

            }
        });

    }

    private void shareToMessenger(String shortLink, String packageName, String token, CGAdjustHelper.AdjustDeepLinkDelegate delegate, ShortDynamicLinkBean shareBean) {
        // Checking the install first means the share event and the intent launch only happen when
        // the target app is present.
        boolean isContainPackName = SystemUtil.isAppInstall(packageName);
        if (isContainPackName == false) {
            if (delegate != null)
                delegate.OnShareToMessengerCallback(CGError.AppNotInStalled);
            reportToRum("FailedTo isContainPackName is false,dont have messenger", null,CGError.AppNotInStalled);
            return;
        }
        // The current activity starts the intent for result with 997, which ties its return to the
        // branch in onActivityResult.
        final Activity acitivity = ContextConstantUtils.getCurrentActivity();
        JsonObject paramJson = new JsonObject();
        paramJson.addProperty("token", token);
        paramJson.addProperty("sender_id", ContextConstantUtils.getCurrentUser().getUid());
        paramJson.addProperty("campaign", shareBean.getCampaign() == null ? "" : shareBean.getCampaign());
        paramJson.addProperty("adgroup", shareBean.getAdgroup() == null ? "" : shareBean.getAdgroup());
        paramJson.addProperty("creative", shareBean.getCreative() == null ? "" : shareBean.getCreative());
        CGBi.getInstance().sdkInnerEventReport(BiSingleEventName.share_shortlink.name(),
                BiSingleEventName.share_shortlink, paramJson.toString());
        reportToRum("shareToMessenger success");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shortLink);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(MESSENGER_PACKAGE_NAME);
        try {
            // If the activity is null or no activity matches, the exception is caught here and
            // mapped to OpenAppFailed.
            acitivity.startActivityForResult(intent, 997);
        } catch (Exception e) {
            if (delegate != null)
                delegate.OnShareToMessengerCallback(CGError.OpenAppFailed);
            reportToRum("startActivityForResult fail", null,CGError.OpenAppFailed);
        }
    }

    @Override
    public void OnPayLoadResult(CGError error, String payload, CGBuildShortLinkType type) {
        // Payloads for other short-link types are ignored.
        if (CGBuildShortLinkType.CGBuildShortLinkTypeAdjust == type) {
            // The cache is updated before the delegate check, so a payload is kept even when no
            // delegate is set.
            payloadCache = payload;
            if (delegate == null) return;
            // On error the delegate gets a null payload; on success it gets the payload with a
            // null error.
            if (error != null) {
                reportToRum("Adjust OnPayLoadResult payload fail",null,error);
                delegate.OnRequestPayloadCallback(null,error);
                return;
            }
            reportToRum("Adjust OnPayLoadResult payload" + payload);
            delegate.OnRequestPayloadCallback(payload,null);
        }
    }

    /**
     * Internal bridge that lets both public flows share postDeeplinkAndShare while each handles
     * success its own way.
     */
    interface ShareToMessageCallback {
        void onShareToMessageSuccess(String shortLink);

        void onShareToMessageFail(CGError error);
    }
}
