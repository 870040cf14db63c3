/*
 * Connects the host SDK's marketing layer to the Adjust SDK. initialize reads a JSON helper
 * config, builds an AdjustConfig with its callbacks, consent options and default tracker, then
 * starts Adjust. Later calls track events, ad revenue and consent, and pass lifecycle and network
 * changes on to Adjust. The static mUid, mRoleId and adjustClickLabel are set by login, user-info
 * and attribution callbacks and read whenever an event or revenue record is built, so each record
 * carries whatever identity is known at that moment. Attribution results are cached in local
 * storage under several keys that the getters read back, and deeplink and short-link work goes to
 * a presenter.
 */
package com.caltanix.sdk.marketing.adjust;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.oaid.AdjustOaid;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.CGAdjustInnerPeresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.IDeeplinkmPresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; the private constructor allows no other
 * instance. It overrides the BaseMarketingHelper hooks for lifecycle, network, login, user info,
 * activity results and traced data.
 */
public class CGAdjustHelper extends BaseMarketingHelper {

    private static final String LOG_TAG = CGAdjustHelper.class.getSimpleName();
    protected static final String FUNC_TAG = "[CG-Adjust-FUNC]";
    /**
     * Formats to "7.0.21.0.0": the fixed base string, a dot, then the integer 0.
     */
    private final static String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.21.0", 0);
    /**
     * One listener for the whole process, shared by the attribution callback and onUserLogin.
     * Registering again replaces the previous one, and passing null turns notifications off.
     */
    private static OnReceiveMarketingMessageListener marketingListener = null;
    /**
     * Created eagerly when the class loads, so the field initializer of mPresenter has already run
     * before any caller can reach initialize.
     */
    private static final CGAdjustHelper instance = new CGAdjustHelper();

    /**
     * Gates every traceRum call. It stays false until initialize reads the "enable" key, so
     * nothing is printed through traceRum before that.
     */
    private boolean debug = false;
    private String appToken;
    /**
     * Stays null unless the config has "new_user_event_token", in which case onNewUser does
     * nothing.
     */
    private String newUserEventToken;
    private String firstLaunchEventToken;
    /**
     * When true, onUserInfoUpdate sends the first-launch event on every call instead of only once
     * per install.
     */
    private boolean isResendEventEnabled;

    /**
     * Storage key for the Adjust device id. It is written by the attribution callback and by
     * getAdjustId, and read back by getAdjustId.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
    /**
     * In-memory cache for getCampaign. Despite its name, it holds the stored tracker name (key
     * "install_source").
     */
    private String campaign = null;

    private CGAdjustHelper() {
    }

    /**
     * Latest non-null click label from attribution. It is static and never cleared, so a later
     * login still triggers the marketing listener with it.
     */
    private static String adjustClickLabel;

    /**
     * Set by onUserLogin and read by getAdjustEvent and getAdjustAdRevenue for the "fpid" and
     * "user_id" callback parameters. An empty string is sent while it is null or empty.
     */
    private static String mUid;
    /**
     * Set on each onUserInfoUpdate and sent as "role_id". Events tracked before the first update
     * carry an empty string.
     */
    private static String mRoleId;

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return marketingListener;
    }

    /**
     * Plain static assignment with no synchronization. The listener receives "adjust", the click
     * label and the uid.
     */
    public static void registerMarketingListener(final OnReceiveMarketingMessageListener listener) {
        marketingListener = listener;
    }

    public static CGAdjustHelper getInstance() {
        return instance;
    }

    /**
     * Steps run in a fixed order: read the tokens and flags, pick the OAID mode, hand the config
     * to the presenter, build the AdjustConfig and its listeners, send consent, set the tracker
     * and secret, call Adjust.onCreate, and only then mark the helper initialized. A JSONException
     * from a required key stops everything before Adjust is started.
     */
    @Override
    public void initialize(final JSONObject helperConfig) throws Exception {
        // debug still holds its earlier value here. On a first call it is false, so these two
        // version lines are not printed.
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "adjust helper init with config data, adjust library version = " + Adjust.getSdkVersion())
                .build());

        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        // getString throws JSONException when "app_token" or "first_launch_event_token" is absent.
        // initialize then exits before Adjust.onCreate, and helperInitialized keeps its old value.
        appToken = helperConfig.getString("app_token");
        firstLaunchEventToken = helperConfig.getString("first_launch_event_token");
        if(helperConfig.has("new_user_event_token")){
            newUserEventToken = helperConfig.getString("new_user_event_token");
        }

        if(helperConfig.has("enable_resend_event")){
            isResendEventEnabled = helperConfig.getBoolean("enable_resend_event");
        }

        // The OAID choice is made before Adjust.onCreate so that it applies to the session started
        // below. A missing key or a false value both lead to doNotReadOaid.
        if (helperConfig.has("enable_open_oaid") && helperConfig.getBoolean("enable_open_oaid")) {
            AdjustOaid.readOaid(ContextConstantUtils.getActiveContext());
        } else {
            AdjustOaid.doNotReadOaid();
        }

        if(helperConfig.has("enable")) {
            debug = helperConfig.getBoolean("enable");
        }

        // The presenter receives the whole helper config, not only the "deeplink" node, and only
        // when that key is present.
        if(helperConfig.has("deeplink")) {
            if(mPresenter != null) {
                mPresenter.initialize(helperConfig);
            }
        }

        // All five values default to 0. A secretId of 0 or less later means setAppSecret is
        // skipped.
        long secretId = 0;
        long info1 = 0;
        long info2 = 0;
        long info3 = 0;
        long info4 = 0;
        // Once "signature" is present, all five numeric keys are required. getLong throws on a
        // missing or non-numeric one, which aborts initialize.
        if(helperConfig.has("signature")) {
            JSONObject signature = helperConfig.getJSONObject("signature");
            secretId = signature.getLong("secretId");
            info1 = signature.getLong("info1");
            info2 = signature.getLong("info2");
            info3 = signature.getLong("info3");
            info4 = signature.getLong("info4");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "adjust signature loaded, secretId:" + secretId)
                    .build());
        }
        String adjustEnv = RuntimeConstantsUtils.getEnvironment();
        // Forces the sandbox environment whatever RuntimeConstantsUtils.getEnvironment returned,
        // so events from a verification run go to the sandbox.
        if(VerificationUtils.isSdkVerifyCheckStart()){//开始验证sdk
            adjustEnv = "sandbox";
        }

        AdjustConfig config = new AdjustConfig(ContextConstantUtils.getActiveContext(), appToken, adjustEnv);
        // Adjust's own log level is always VERBOSE. The debug flag controls only this class's
        // traceRum output, not the SDK's logs.
        config.setLogLevel(LogLevel.VERBOSE);
        // Buffering off makes Adjust send each event as it is tracked instead of batching, and
        // sendInBackground lets it keep sending while the app is in the background.
        config.setEventBufferingEnabled(false);
        config.setSendInBackground(true);

        String facebookId = SystemUtil.getMetaData("com.facebook.sdk.ApplicationId");
        if(!TextUtils.isEmpty(facebookId)){
            // replace removes every occurrence of "fb", not just a prefix. For example, a metadata
            // value "fb123456" becomes "123456".
            facebookId =  facebookId.replace("fb","");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("adjust setFbAppId : %s", facebookId))
                    .build());
            config.setFbAppId(facebookId);
        }

        // The four tracking listeners only log and mirror the JSON response to
        // VerificationUtils.FunctionSendToPc, with 1 for success callbacks and 0 for failure
        // callbacks.
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(final AdjustEventSuccess eventSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse),1);
            }
        });

        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(final Uri deeplink) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust setOnDeeplinkResponseListener deeplink: %s", deeplink))
                        .build());
                // The deferred deeplink is first reported back to Adjust through appWillOpenUrl
                // and then handed to the presenter to parse its payload.
                CGAdjustHelper.this.appWillOpenUrl(deeplink);
                if (mPresenter != null) {
                    mPresenter.parseDelayDeeplinkPayload(deeplink);
                }
                // Returning true tells the Adjust SDK that it may launch the received deeplink
                // itself after this callback.
                return true;
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(final AdjustEventFailure eventFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse),0);
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(final AdjustSessionSuccess sessionSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",String.format("adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse),1);
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(final AdjustSessionFailure failureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust OnSessionTrackingFailed: %s", failureResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",String.format("adjust OnSessionTrackingFailed: %s", failureResponseData.jsonResponse),0);
            }
        });

        // Sends the consent state before Adjust.onCreate. Any parse or storage failure is only
        // printed, so initialization continues without a consent call.
        try {
            String comoStatus = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", null);
            if(TextUtils.isEmpty(comoStatus)) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG+ " comoStatus is null ,set default values to adjust.");
                // With no stored status, the defaults sent are eea "0", ad_personalization "1" and
                // ad_user_data "1".
                cmpStatusReportAdjust(false, true, true);
            }else {
                JSONObject status = new JSONObject(comoStatus);
                // getBoolean throws if either key is missing or not convertible to a boolean. The
                // catch below then skips cmpStatusReportAdjust entirely. A stored status always
                // reports eea as "1".
                boolean isOpenAdPersonalization = status.getBoolean("adPersonalizationBool");
                boolean isOpenUserData = status.getBoolean("adUserDataBool");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + String.format(" comoStatus is notnull ,set default values to adjust. adPersonalizationBool:%b,isOpenUserData%b",isOpenAdPersonalization,isOpenUserData));
                cmpStatusReportAdjust(true, isOpenAdPersonalization, isOpenUserData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取安装渠道,作为默认tracker
        try {
            // The install channel becomes Adjust's default tracker only when it is non-empty. A
            // failure in ChannelUtil is swallowed, so the config is built without a default
            // tracker.
            String trackerToken = ChannelUtil.getChannel(ContextConstantUtils.getActiveContext());
            if(!TextUtils.isEmpty(trackerToken)) {

                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust track: %s", trackerToken))
                        .build());

                config.setDefaultTracker(trackerToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(secretId > 0) {
            config.setAppSecret(secretId, info1, info2, info3, info4);
        }

        // With cost data requested, attribution objects carry costType, costAmount and
        // costCurrency, which saveAdjustAttribution stores.
        config.setNeedsCost(true);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjustAttribution = %s", adjustAttribution.toString()))
                        .build());
                // The adid is persisted at once so that getAdjustId can return it without asking
                // Adjust again.
                if(adjustAttribution.adid!=null) {
                    // 保存adjust_id
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustAttribution.adid);
                }

                // This is one half of a handshake with onUserLogin: whichever of attribution and
                // login arrives second fires the marketing listener. Here a non-empty mUid is
                // required.
                if(adjustAttribution.clickLabel!=null) {
                    adjustClickLabel = adjustAttribution.clickLabel;
                    if(!TextUtils.isEmpty(mUid)) {
                        if (marketingListener != null) {
                            marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, mUid);
                        }
                    }
                }
                CGAdjustHelper.this.saveAdjustAttribution(adjustAttribution);
            }
        });

        // Starts Adjust with everything configured above. Changes to config after this line would
        // not reach the running SDK.
        Adjust.onCreate(config);
        // Offline mode is switched on at start only when the host is configured for offline mode
        // and no network is available. netWorkConnection toggles it afterwards.
        if(ContextConstantUtils.isOffLineMode()) {
            if(!SystemUtil.isNetWorkAvailable) {
                Adjust.setOfflineMode(true);
            }
        }
        // Set last, so any exception earlier in initialize leaves helperConfig and
        // helperInitialized as they were.
        CGAdjustHelper.this.helperConfig = helperConfig;
        this.helperInitialized = true;
    }

    /**
     * Shared by the attribution callback and the two getters. It writes up to four storage keys:
     * network, tracker name, campaign (or the install-referrer substitute) and a JSON dump of
     * every attribution field.
     */
    private void saveAdjustAttribution(AdjustAttribution adjustAttribution) {

        // Adjust.getAttribution can return null before any attribution arrives. In that case the
        // getters reread storage and return whatever is already stored, which is null if nothing
        // was saved earlier.
        if (adjustAttribution == null) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(FUNC_TAG +"saveAdjustAttribution is null")
                    .build());
            return;
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .eTag("onReceiveMarketingMessage")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG +String.format("saveAdjustAttribution = %s", adjustAttribution.toString()))
                .build());

        String network = adjustAttribution.network;
        String trackerName=adjustAttribution.trackerName;
        String attribution = adjustAttribution.campaign;
        String fbInstallReferrer = adjustAttribution.fbInstallReferrer;
        // 未归因的安装改用facebook的install referrer作为campaign
        if("unattributed".equalsIgnoreCase(network)&&!TextUtils.isEmpty(fbInstallReferrer)){
            // The match on "unattributed" ignores case, so "Unattributed" also qualifies. Only the
            // "adjust_attribution" key gets the referrer; the "campaign" field in the JSON dump
            // keeps Adjust's original value.
            attribution = fbInstallReferrer;
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG +String.format("fbInstallReferrer = %s", fbInstallReferrer))
                    .build());
        }

        // Empty values are skipped rather than written, so a previously stored network, tracker or
        // campaign survives an attribution update that lacks it.
        if(!TextUtils.isEmpty(network)){
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source_network", network);
        }
        if(!TextUtils.isEmpty(trackerName)){
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source", trackerName);
        }

        if(!TextUtils.isEmpty(attribution)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution", attribution);
        }

        // Android's JSONObject.put with a null value removes the key, so null attribution fields
        // are simply absent from the stored JSON.
        JSONObject adjustJO = new JSONObject();
        try {
            adjustJO.put("trackerToken", adjustAttribution.trackerToken);
            adjustJO.put("trackerName", adjustAttribution.trackerName);
            adjustJO.put("network", adjustAttribution.network);
            adjustJO.put("campaign", adjustAttribution.campaign);
            adjustJO.put("adgroup", adjustAttribution.adgroup);
            adjustJO.put("creative", adjustAttribution.creative);
            adjustJO.put("clickLabel", adjustAttribution.clickLabel);
            adjustJO.put("adid", adjustAttribution.adid);
            adjustJO.put("costType", adjustAttribution.costType);
            try {
                // put throws for a non-finite number such as NaN. In that case 0 is stored so that
                // the rest of the record is still saved.
                adjustJO.put("costAmount", adjustAttribution.costAmount);
            } catch (Exception e) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(FUNC_TAG +String.format("adjustAttribution.costAmount error = %s", e.getMessage()))
                        .build());
                adjustJO.put("costAmount", 0);
            }

            adjustJO.put("costCurrency", adjustAttribution.costCurrency);
            adjustJO.put("fbInstallReferrer", adjustAttribution.fbInstallReferrer);

            // Written even when every field was null, in which case the stored text is "{}".
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", adjustJO.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //打印日志
    @Override
    public void traceRum(final CGNormalReportLog cgNormalReportLog) {
        // Only traceRum output depends on debug. The direct LogUtil.terminal calls in this class
        // go to LogUtil regardless of debug.
        if (cgNormalReportLog != null && debug) {
            LogUtil.terminal(cgNormalReportLog);
        }
    }

    public void setPushToken(final String token) {
        // Null or empty tokens are ignored, so Adjust keeps any token it already has.
        if (!TextUtils.isEmpty(token)) {
            Adjust.setPushToken(token, ContextConstantUtils.getActiveContext());
        }
    }

    public String getAdjustId() {
        // Storage comes first and Adjust second. A non-empty result is written back, so later
        // calls return it from storage even if Adjust's value changes.
        String adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, null);
        if(TextUtils.isEmpty(adjustId)) {
            adjustId = Adjust.getAdid();
        }
        if(!TextUtils.isEmpty(adjustId)){
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustId);
        }
        return adjustId;
    }

    /**
     * 上传广告收入数据给Adjust
     * @param sourceType 上报的来源类型
     * @param value 当前的收益(微单位)
     * @param currency 收益的货币类型
     */
    public void reportAdRevenueToAdjust(String sourceType, Double value, String currency){
        // value is in micro units and is divided by 1,000,000, so 2500000 is reported as 2.5. A
        // null value throws NullPointerException when it is unboxed for the division.
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,FUNC_TAG+String.format("reportAdRevenueToAdjust call: advervenuetype:%s, %s,%s",sourceType,String.valueOf(value),currency));
        AdjustAdRevenue adRevenue = getAdjustAdRevenue(sourceType);
        adRevenue.setRevenue(value/1000000, currency);
        Adjust.trackAdRevenue(adRevenue);
    }

    /**
     * admob广告收益上报接口
     */
    public void reportAdAdmobRevenueToAdjust(Double revenue, String currency, String networkName, String adunitId) {
        // Unlike reportAdRevenueToAdjust, this revenue is passed through unchanged, not divided by
        // a million.
        AdjustAdRevenue adRevenue = getAdjustAdRevenue("admob_sdk");
        adRevenue.setRevenue(revenue,currency);
        adRevenue.setAdRevenueNetwork(networkName);
        adRevenue.setAdRevenueUnit(adunitId);
        Adjust.trackAdRevenue(adRevenue);
    }

    public void reportAdMaxRevenueToAdjust(Double revenue, String networkName, String adUnitId, String placement) {
        AdjustAdRevenue adRevenue = getAdjustAdRevenue("applovin_max_sdk");
        // The currency is always "USD"; callers cannot choose it.
        adRevenue.setRevenue(revenue, "USD");
        adRevenue.setAdRevenueNetwork(networkName);
        adRevenue.setAdRevenueUnit(adUnitId);
        adRevenue.setAdRevenuePlacement(placement);
        Adjust.trackAdRevenue(adRevenue);
    }

    public void cmpStatusReportAdjust(boolean isEuropeanArea, boolean isOpenAdPersonalization, boolean isOpenAdUserData) {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,FUNC_TAG+String.format("cmpStatusReportAdjust call: isEuropeanArea:%b, isOpenAdPersonalization:%b,isOpenAdUserData:%b",isEuropeanArea,isOpenAdPersonalization,isOpenAdUserData));
        // A null enabled flag switches third-party sharing neither on nor off, so only the three
        // granular options below are sent.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        // Each boolean becomes "1" or "0" under the "google_dma" partner. For example (false,
        // true, true) sends eea "0", ad_personalization "1" and ad_user_data "1".
        adjustThirdPartySharing.addGranularOption("google_dma","eea",isEuropeanArea?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma","ad_personalization",isOpenAdPersonalization?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma","ad_user_data",isOpenAdUserData?"1":"0");
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    /**
     * 上传广告收入数据给Adjust(对于mopub渠道,调用这个api即可)
     * @param sourceType 仅用于日志
     * @param JsonRepresentation mopub需要的数据
     */
    public void reportAdRevenueMopubToAdjust(String sourceType, JSONObject JsonRepresentation){
        // JsonRepresentation must not be null because toString is called on it for the log. This
        // path adds no default callback parameters, unlike the other revenue methods.
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,FUNC_TAG+String.format("reportAdRevenueToAdjust call: advervenuetype:%s,%s",sourceType, JsonRepresentation.toString()));
        Adjust.trackAdRevenue("mopub",JsonRepresentation);
    }

    @ApiAnnotation(clazz = "CGAdjustHelper")
    public void adjustTrackEvent(final String eventToken) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "adjust helper trace event token = " + eventToken)
                .build());
        AdjustEvent event = this.getAdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    @ApiAnnotation(clazz = "CGAdjustHelper")
    public void adjustTrackEvent(final String tokenName, final HashMap<String, String> callbackParameters) {
        AdjustEvent adjustEvent = this.getAdjustEvent(tokenName);
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty map sends the event with only the default parameters. onTraceData and
        // the first-launch and new-user events reach here with an empty map.
        if (callbackParameters != null && callbackParameters.size() > 0) {
            for (String key : callbackParameters.keySet()) {
                // Each entry appends "key:value," to the log text, so {"a":"1"} logs as "a:1,"
                // with a trailing comma.
                stringBuilder.append(key).append(":").append(callbackParameters.get(key)).append(",");
                adjustEvent.addCallbackParameter(key, callbackParameters.get(key));
            }
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ADJUST_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("adjustTrackEvent")
                .logs(FUNC_TAG + stringBuilder.toString())
                .build());
        Adjust.trackEvent(adjustEvent);
    }

    private AdjustAdRevenue getAdjustAdRevenue(final String tokenName) {
        // Uses the same five default callback parameters as getAdjustEvent. Each null or empty
        // value is replaced by an empty string rather than omitted.
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(tokenName);
        String eventDistinctId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        adjustAdRevenue.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustAdRevenue.addCallbackParameter("user_id", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustAdRevenue.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId) ? "" : mRoleId);
        String fbaId = (String) ContextConstantUtils.getNormalKV("cg_faid");
        adjustAdRevenue.addCallbackParameter("distinct_id", TextUtils.isEmpty(eventDistinctId) ? "" : eventDistinctId);
        adjustAdRevenue.addCallbackParameter("faid", TextUtils.isEmpty(fbaId) ? "" : fbaId);
        return adjustAdRevenue;
    }

    private AdjustEvent getAdjustEvent(final String tokenName) {
        // fpid and user_id both carry mUid. distinct_id comes from DeviceUtils, and faid from the
        // "cg_faid" entry of ContextConstantUtils, cast to String.
        final AdjustEvent adjustEvent = new AdjustEvent(tokenName);
        final String eventDistinctId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        adjustEvent.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("user_id", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId) ? "" : mRoleId);
        String fbaId = (String) ContextConstantUtils.getNormalKV("cg_faid");
        adjustEvent.addCallbackParameter("distinct_id", TextUtils.isEmpty(eventDistinctId) ? "" : eventDistinctId);
        adjustEvent.addCallbackParameter("faid", TextUtils.isEmpty(fbaId) ? "" : fbaId);
        return adjustEvent;
    }

    public String getCampaign() {
        // Storage is read only while the cached value is empty, so once a tracker name is cached,
        // later attribution changes are not seen by this method.
        if(TextUtils.isEmpty(campaign)) {
            campaign = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),"install_source",null);
            if(TextUtils.isEmpty(campaign)) {
                // When nothing is stored, the current Adjust attribution is saved first and
                // storage is read again. A null attribution leaves the result null.
                AdjustAttribution adjustAttribution = Adjust.getAttribution();
                saveAdjustAttribution(adjustAttribution);
                campaign = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),"install_source",null);
            }
        }
        return campaign;
    }

    public String getAdjustAttribution() {
        // Returns the raw JSON text written by saveAdjustAttribution, filling it from Adjust only
        // when storage is empty.
        String adjustAttributionAll = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),"adjust_attribution_all",null);
        if(TextUtils.isEmpty(adjustAttributionAll)) {
            AdjustAttribution adjustAttribution = Adjust.getAttribution();
            saveAdjustAttribution(adjustAttribution);
            adjustAttributionAll = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),"adjust_attribution_all",null);
        }
        return adjustAttributionAll;
    }

    //根据本地保存的归因campaign判断是否为高质量用户
    public boolean isHighQualityUserFromAds() {
        // Lower-cases the stored campaign with the default locale and looks for any of four
        // substrings. For example, "Summer_VO_test" becomes "summer_vo_test", which contains
        // "_vo_", so the result is true. A null or empty value gives false.
        String attribution = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),"adjust_attribution",null);
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "isHighQualityUser = " + (TextUtils.isEmpty(attribution)?"null":attribution))
                .build());
        return (!TextUtils.isEmpty(attribution)
                && (attribution.toLowerCase(Locale.getDefault()).contains("_vo_")
                || attribution.toLowerCase(Locale.getDefault()).contains("_aeo_")
                || attribution.toLowerCase(Locale.getDefault()).contains("_2.5_")
                || attribution.toLowerCase(Locale.getDefault()).contains("_3.0_")));
    }

    //网络变化的时候，切换adjust的离线模式
    @Override
    public void netWorkConnection(boolean isConnected) {
        if(ContextConstantUtils.isOffLineMode()) {
            // Ignored unless offline mode is configured. A lost connection puts Adjust offline,
            // and reconnecting puts it back online.
            Adjust.setOfflineMode(!isConnected);
        }
    }

    @Override
    public void onPause() {
        // Forwarded directly so that Adjust can track session pauses and resumes for the host's
        // activity.
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(final String uid) {
        // Stored before notifying so that events tracked afterwards carry this uid.
        mUid = uid;
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "Adjust helper onUserLogin." + mUid)
                .build());

        // This is the other half of the click-label handshake. It fires when attribution arrived
        // first, and checks only for null, so an empty uid still notifies here.
        if(uid!=null&&adjustClickLabel!=null){
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "Adjust helper onReceiveMarketingMessage.")
                    .build());
            OnReceiveMarketingMessageListener listener = getMarketingListener();
            if (listener != null) {
                listener.onReceiveMarketingMessage("adjust",adjustClickLabel,uid);
            }
        }
    }

    /**
     * userInfo must not be null because its toString is used for logging. The role id is taken
     * before the first-launch check so that the event carries it.
     */
    @Override
    public void onUserInfoUpdate(final UserInfo userInfo) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "UserInfo." + userInfo.toString())
                .build());
        // mRoleId is assigned before the event is built so that the role_id callback parameter
        // carries it, and on every update so that later events and revenue records carry it too.
        mRoleId = userInfo.getGameUserId();
        //首次打开事件只上报一次，除非开启了重复上报
        if(!LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", false) || isResendEventEnabled) {
            // The flag is stored after the event is handed to Adjust, without waiting for a
            // tracking result. A failed send is therefore not retried unless resend is enabled.
            adjustTrackEvent(firstLaunchEventToken, new HashMap<>());
            //标记已经上报
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", true);
        }
    }

    @Override
    public void onNewUser(String uid) {
        // Does nothing without a configured token. The uid argument is not used; the event carries
        // mUid from the last login.
        if(TextUtils.isEmpty(newUserEventToken)) return;
        adjustTrackEvent(newUserEventToken, new HashMap<>());
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventValue, int whichDataChannel) {
        // 0x10: adjust的数据通道位
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("[century game] adjust onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d",whichDataChannel,whichDataChannel & 0x10))
                .build());
        // -1: 未知的数据通道
        if(whichDataChannel == -1) {
            return;
        }

        // The -1 check above is needed because -1 has every bit set, so this mask test alone would
        // accept it.
        if((whichDataChannel & 0x10) != 0) {
            if(eventValue == null) {
                adjustTrackEvent(eventName);
            } else {
                Iterator<String> keys = eventValue.keys();
                HashMap<String, String> eventHM = new HashMap<>();
                while (keys.hasNext()){
                    try {
                        String key = keys.next();
                        // Android's getString turns non-string values into text, so {"level":5}
                        // sends "5", and a nested object is sent as its JSON text. A key that
                        // fails is skipped while the rest are still sent.
                        eventHM.put(key, eventValue.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adjustTrackEvent(eventName, eventHM);
            }
        }
    }

    /**
     * Initialized when the eager singleton is constructed, through
     * AopInvocationHandler.newInstance around a CGAdjustInnerPeresenter. Every deeplink method
     * here checks it for null and only logs when it is missing.
     */
    private IDeeplinkmPresenter mPresenter = AopInvocationHandler.newInstance(
            new CGAdjustInnerPeresenter());

    /**
     * Extends Proguard, the host SDK's marker interface. In this class, source is always "adjust"
     * and clickLabel is the attribution click label.
     */
    public interface OnReceiveMarketingMessageListener extends Proguard {
        void onReceiveMarketingMessage(final String source, final String clickLabel, final String uid);
    }

    /**
     * 设置adjust deeplink 的代理
     */
    public void setAdjustDeepLinkDelegate(final AdjustDeepLinkDelegate delegate) {
        // The delegate is stored by the presenter; this class keeps no reference to it.
        if(mPresenter != null) {
            mPresenter.setAdjustDeepLinkDelegate(delegate);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "setAdjustDeepLinkDelegate Presenter is null.")
                    .build());
        }
    }

    /**
     * 构造短链
     */
    public void buildShortDynamicLink(final ShortDynamicLinkBean shortDynamicLinkBean) {
        // Short-link building is done entirely by the presenter, which reports results through
        // AdjustDeepLinkDelegate.
        if(mPresenter != null) {
            mPresenter.buildShortDynamicLink(shortDynamicLinkBean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "buildShortDynamicLink Presenter is null.")
                    .build());
        }
    }

    /**
     * 将activity结果转给deeplink presenter处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result unfiltered; the presenter decides which request codes it
        // handles.
        if(mPresenter != null) {
            mPresenter.onActivityResult(requestCode, resultCode, data);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "onActivityResult Presenter is null.")
                    .build());
        }
    }

    /**
     * 请求deeplink的payload
     */
    public void requestPayload(){
        if(mPresenter != null) {
            // Only forwards the request; any result comes back through the delegate, not as a
            // return value.
            mPresenter.requestPayload();
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "requestPayload Presenter is null.")
                    .build());
        }
    }

    /**
     * share link to messenger
     */
    public void shareToMessenger(final ShortDynamicLinkBean shortDynamicLinkBean) {
        if(mPresenter != null) {
            // Sharing is delegated like the other link methods; a missing presenter means only a
            // log line is produced.
            mPresenter.shareToMessenger(shortDynamicLinkBean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "shareToMessenger Presenter is null.")
                    .build());
        }
    }

    public void appWillOpenUrl(final Uri uri) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "appWillOpenUrl deeplink is " + uri)
                .build());
        // Passes the URI to Adjust for deeplink attribution. It is called by the deferred-deeplink
        // listener in initialize and may also be called by the host.
        Adjust.appWillOpenUrl(uri, ContextConstantUtils.getActiveContext());
    }

    /**
     * This class never calls these methods itself; it only forwards an implementation to the
     * presenter through setAdjustDeepLinkDelegate.
     */
    public interface AdjustDeepLinkDelegate {

        /**
         * 短链回调
         */
        void OnBuildShortLinkCallback(final String urlString, CGError error);

        /**
         * payload回调
         */
        void OnRequestPayloadCallback(final String deeplinkJson, CGError error);

        /**
         * Unlike the other two callbacks, this one carries only the error argument and no result
         * text.
         */
        void OnShareToMessengerCallback(CGError error);
    }
}
