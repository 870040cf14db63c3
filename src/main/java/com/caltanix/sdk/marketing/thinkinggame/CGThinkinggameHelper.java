/*
 * Connects the host SDK's account, session, user-info and custom-event callbacks to a
 * ThinkingAnalytics SDK instance, turning them into tracked events and user-profile writes.
 * initialize must run first: it builds the static taInstance from the config JSON, sets its time
 * zone, identifies the device by its distinct id and turns on the requested auto-tracked event
 * types. The public methods shown either check taInstance directly or reach TGTrace or TGUserSet,
 * which check it; while it is null they only write an error log. Events go through
 * getBaseParamsJson, which copies the caller's properties and adds common device, app and player
 * fields. Level and VIP level rises are detected against the static counters level and viplevel.
 */
package com.caltanix.sdk.marketing.thinkinggame;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton reached through getInstance. The static fields taInstance, level and viplevel
 * are shared by the whole class, while mUid, misDebug and mIsRoleIdMainKey live on the single
 * instance.
 */
public class CGThinkinggameHelper extends BaseMarketingHelper {
    /**
     * Holds all six auto-track types. getInstance fills it, and initialize passes it to
     * enableAutoTrack when ta_typelist asks for "all". It stays null until getInstance has run at
     * least once.
     */
    private static List<ThinkingAnalyticsSDK.AutoTrackEventType> allEventTypeList;
    private static final CGThinkinggameHelper instance = new CGThinkinggameHelper();
    private final static String LOG_TAG = CGThinkinggameHelper.class.getSimpleName();

     /**
      * Joins the version text and 0 with a dot, giving "<version>.0". It is only written into the
      * initialize log.
      */
     private final static String SUB_MODULE_VERSION = String.format(Locale.getDefault(),"%s.%s", "7.0.18.0", 0);
    /**
     * Set from the optional "debug" config flag. When true, traceRum forwards the full report as
     * well as the short debug line.
     */
    private boolean misDebug = false;
    /**
     * Null until initialize reaches sharedInstance. Each public entry point checks it, directly or
     * through TGTrace or TGUserSet, and logs an error while it is null.
     */
    private static ThinkingAnalyticsSDK taInstance;
    /**
     * Last player level seen by traceLevelUp, with -1 meaning none seen yet, so the first report
     * only sets the baseline. It is static, and onUserLogout does not reset it.
     */
    private  static AtomicInteger level = new AtomicInteger(-1);
    /**
     * Same baseline scheme as level, used for the VIP level and the viplevel_up event.
     */
    private  static AtomicInteger viplevel=new AtomicInteger(-1);
    /**
     * Account uid set by onUserLogin and onNewUser and cleared by onUserLogout. getBaseParamsJson
     * adds it as "fpid" when it is not empty, and onNewUser compares it with the stored fpid.
     */
    private String mUid = null;
    /**
     * Read from "is_roleId_cover_accountId". When true, login by account uid is skipped and
     * onUserInfoUpdate logs in with the game role id instead.
     */
    private boolean mIsRoleIdMainKey = false;
    /**
     * Chooses which profile call TGUserSet makes. The numeric entry points map the codes 0, 1 and
     * 2 to these constants in declaration order.
     */
    public enum SetUserType{
        USER_SET,
        USER_SETONCE,
        USER_ADD,
    }

    /**
     * Rebuilds allEventTypeList with the six auto-track types on every call, then returns the
     * single instance. Calling it before initialize makes sure the list is not null when
     * ta_typelist contains "all".
     */
    public static CGThinkinggameHelper getInstance() {
        allEventTypeList = new ArrayList<>();
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        return instance;
    }

    /**
     * Reads the config, creates the shared analytics instance and identifies the device. It then
     * turns on the auto-track types named in ta_typelist.
     */
    @Override
    public void initialize(JSONObject jObject) throws Exception {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(),"%s\n\n%s\n\n%s\n\n",LogUtil.getJsonFormate(jObject.toString(), "[century game] thinking game init:"), "thinking game library version = 2.8.3",
                        String.format(Locale.getDefault(),"Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION))).build());
        // getString throws JSONException when ta_app_id or ta_server_url is missing, so initialize
        // fails before any instance exists and taInstance stays as it was. The flags below are
        // optional and default to false.
        String ta_app_id = jObject.getString("ta_app_id");//thinkinggame appid
        String ta_server_url = jObject.getString("ta_server_url");//thinkinggame sever url
        if (jObject.has("debug")) {
            misDebug = jObject.getBoolean("debug");
        }
        if (jObject.has("is_roleId_cover_accountId")) {
            mIsRoleIdMainKey = jObject.getBoolean("is_roleId_cover_accountId");
        }
        boolean enableTimeZoneCHN = false;
        if (jObject.has("mobile_enable_chinese_time_zone")) {
            enableTimeZoneCHN = jObject.getBoolean("mobile_enable_chinese_time_zone");
        }
        final TDConfig config = TDConfig.getInstance(ContextConstantUtils.getActiveContext(), ta_app_id, ta_server_url);
        // "GMT+8" is chosen only when the runtime reports a China build and the config turns the
        // flag on; any other case gives "UTC". For example, IS_CHINA true with the flag absent
        // still gives "UTC".
        final String timeZone = (ContextConstantUtils.IS_CHINA && enableTimeZoneCHN) ? "GMT+8" : "UTC";
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs("tga timeZone:" + timeZone).build());

        config.setDefaultTimeZone(TimeZone.getTimeZone(timeZone));
        // Stored in the static field, so later callbacks reach the same instance; every null check
        // in this class refers to it.
        taInstance = ThinkingAnalyticsSDK.sharedInstance(config);
        boolean isStart = VerificationUtils.isSdkVerifyCheckStart();
        // Track logging is on while the SDK verification check is running or outside production.
        // Otherwise it is turned off explicitly.
        if(isStart||!RuntimeConstantsUtils.isProduction()) {
            ThinkingAnalyticsSDK.enableTrackLog(true);
        }else{
            ThinkingAnalyticsSDK.enableTrackLog(false);
        }
        String identifyId=DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("initialize")
                .eTag("tga-initialize")
                .className(LOG_TAG)
                .logs("guid:"+identifyId)
                .build());
        // Uses the device distinct id as the anonymous identity; getDistinctId returns the same id
        // later for onNewUser's log report.
        taInstance.identify(identifyId);

        /*
         * 配置自动触发事件
         * */
        if (jObject.has("ta_typelist")) {
            JSONArray Array_typelist = jObject.getJSONArray("ta_typelist");
            // Matching is done on the whole array's JSON text, lowercased. So an element "all",
            // in any case, enables every event type in allEventTypeList. The case labels below
            // are exact, uppercase and case-sensitive.
            if (Array_typelist.toString().toLowerCase(Locale.getDefault()).contains("\"all\"")) {
                taInstance.enableAutoTrack(allEventTypeList);
            } else {
                // Each element is matched exactly, so unknown names and lowercase names are
                // skipped without error. For example ["APP_START","app_end","FOO"] turns on only
                // APP_START, and a name given twice is added twice.
                List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
                for (int i = 0; i < Array_typelist.length(); i++) {
                    String item = Array_typelist.getString(i);
                    switch (item) {
                        case "APP_INSTALL":
                            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                            break;
                        case "APP_START":
                            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                            break;
                        case "APP_END":
                            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                            break;
                        case "APP_VIEW_SCREEN":
                            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
                            break;
                        case "APP_CLICK":
                            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
                            break;
                        case "APP_CRASH":
                            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
                            break;
                    }
                }
                // enableAutoTrack is not called when no name matched, so auto-tracking is left
                // untouched.
                if (eventTypeList.size() > 0) {
                    taInstance.enableAutoTrack(eventTypeList);
                }
            }
        }
    }

    @Override
    public void onUserLogin(final String uid) {
        // The uid is stored even when the module is not initialized, so later base params still
        // carry fpid.
        mUid = uid;
        if(taInstance != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game onUserLogin:"+uid).build());
            // With role id as main key, the account login waits until onUserInfoUpdate supplies a
            // role id.
            if(!mIsRoleIdMainKey) {
                taInstance.login(uid);
            }
            // When a stored cg_faid value exists, it is written to the user profile with user_set
            // (overwrite) on each login.
            String cg_faid = (String) ContextConstantUtils.getNormalKV("cg_faid");
            if (!TextUtils.isEmpty(cg_faid)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("cg_faid", cg_faid);
                    TGUserSet(json, SetUserType.USER_SET);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build());
        }
    }

    @Override
    public void onUserLogout() {
        // Cleared before the null check, so base params stop carrying fpid even when the module
        // never started.
        mUid = null;
        if(taInstance != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game onUserLogout").build());
            taInstance.logout();
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build());
        }
    }

    /**
     * Builds and sends the new_user event: it gathers email, install device, social type and
     * install time, logs in the uid, writes the profile once and tracks the event. It then reports
     * the combined parameters to the local log.
     */
    @Override
    public void onNewUser(final String uid) {// 登录成功事件

        if(taInstance != null) {
            Context appContext = ContextConstantUtils.getActiveContext();
            mUid = uid;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("[century game] thinking game onNewUser:" + uid).build());

            // Email is added only when an "account_email" value was stored before.
            String email = LocalStorageUtils.retrieve(appContext,"account_email", null);
            JSONObject extraParams = new JSONObject();
            try {
                if (!TextUtils.isEmpty(email)) {
                    extraParams.put("email", email);
                }

                extraParams.put("install_os", DeviceUtils.getOsName());
                extraParams.put("install_device", DeviceUtils.getDeviceName());

                // social_type is the name of the session's account type enum, added only when a
                // session and its type both exist.
                CGSessionBase sessionBase = CGAccount.getInstance().getSession();
                if (sessionBase != null && sessionBase.getAccountType() != null) {
                    String socialType = sessionBase.getAccountType().name();
                    if (!TextUtils.isEmpty(socialType)) {
                        extraParams.put("social_type", socialType);
                    }
                }

                /**
                 * install_ts 是用来记录注册时间的，需要以这个注册时间去涵盖 new_user 这条事件，用于追踪首次注册事件。
                 * 离线模式下取已存注册时间与首次启动时间中较早的一个。
                 */
                long curTimeMillis = LocalStorageUtils.getFirstLaunchTs(appContext);
                // The stored value is JSON text with a "created_ts" string and the "fpid" it
                // belongs to; an empty result means no earlier registration is known.
                String userIdWithTs = LocalStorageUtils.retrieve(appContext, "created_ts", "");
                if (!TextUtils.isEmpty(userIdWithTs)) {
                    JSONObject userIdWithTsObject = new JSONObject(userIdWithTs);
                    long ts = Long.parseLong(userIdWithTsObject.getString("created_ts"));

                    // In offline mode the earlier of the stored time and the first launch time
                    // wins. For example, stored 5000 and first launch 3000 give 3000.
                    if (ContextConstantUtils.isOffLineMode()) {
                        ts = Math.min(ts, LocalStorageUtils.getFirstLaunchTs(appContext));
                    }
                    // 如果playerid没有变，则使用上次的游戏注册时间
                    if(null != mUid && mUid.equals(userIdWithTsObject.getString("fpid"))){
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("userIdCreateTs:" + ts).build());
                        extraParams.put("install_ts",getUtcDate(ts));
                    }else {
                        // A stored record for another player falls back to the first launch time,
                        // as does no record at all in the else branch below.
                        extraParams.put("install_ts", getUtcDate(curTimeMillis));
                    }
                }else{
                    extraParams.put("install_ts", getUtcDate(curTimeMillis));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Login happens before the profile and event calls so they are tied to the account id,
            // unless role id is the main key.
            if(!mIsRoleIdMainKey) {
                taInstance.login(uid);
            }
            // A copy of extraParams plus the base fields. user_setOnce keeps any install fields
            // already on the profile. TGTrace below merges extraParams again, so the event carries
            // the same fields.
            JSONObject commonJson = getBaseParamsJson(extraParams);
            taInstance.user_setOnce(commonJson);
            TGTrace("new_user", extraParams);

            try {
                // distinctId is added only after the profile write and the event, so it appears
                // only in the local log report, not in the sent data.
                commonJson.put("distinctId", getDistinctId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("onNewUser")
                    .eTag("tga-user-login")
                    .eventParams(commonJson.toString())
                    .currentState("success")
                    .logs("event new_user:"+commonJson.toString())
                    .build());
        } else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("onNewUser")
                    .eTag("tga-user-login")
                    .eventParams(uid)
                    .logs("[century game] thinking game module not init or init fail：new_user:"+uid).build());
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject jsonObject, int whichDataChannel) {
        // -1 means all channels, bit 2 is the thinking game channel
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(),"[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d",whichDataChannel,whichDataChannel & 2)).build());
        // For example, a mask of 6 (binary 110) has bit 2 set and is tracked, while 5 (binary 101)
        // is skipped. Null properties choose the one-argument TGTrace, which sends only the base
        // fields.
        if (whichDataChannel == -1 || (whichDataChannel & 2) != 0) {
            if (jsonObject == null) {
                TGTrace(eventName);
            } else {
                TGTrace(eventName, jsonObject);
            }
        }
    }

    /**
     * Refreshes login and profile data from the player info, then checks whether level or VIP
     * level rose.
     */
    @Override
    public void onUserInfoUpdate(UserInfo usrInfo) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[century game] thinking game onUserInfoUpdate:" + usrInfo.toString()).build());
        if(taInstance != null) {
            // Clears the instance's super properties before writing the profile and level events.
            taInstance.clearSuperProperties();
            try {
                final String roleId = usrInfo.getGameUserId();
                JSONObject extraParams = new JSONObject();
                extraParams.put("notification_status", DeviceUtils.isNotificationEnabled(ContextConstantUtils.getActiveContext()));
                // Only in role-key mode, and only with a role id present, does login use the role
                // id. It writes a base-only profile once and records the last login time.
                if (mIsRoleIdMainKey&&!TextUtils.isEmpty(roleId)) {
                    taInstance.login(roleId);
                    JSONObject commJson = getBaseParamsJson(null);
                    taInstance.user_setOnce(commJson);

                    extraParams.put("last_login_time", getUtcDate(SystemUtil.getAppLiveTime()));
                }

                JSONObject commonJson = getBaseParamsJson(extraParams);
                // Written with user_setOnce, so notification_status and last_login_time keep the
                // first value the profile received.
                taInstance.user_setOnce(commonJson);

                String new_level = usrInfo.getLevel();
                if (!TextUtils.isEmpty(new_level)) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric level. The
                    // broad catch below logs it, and the VIP check is then skipped.
                    traceLevelUp("level_up", "level", Integer.parseInt(new_level), level);
                }

                String new_viplevel = usrInfo.getVipLevel();
                if (!TextUtils.isEmpty(new_viplevel)) {
                    traceLevelUp("viplevel_up", "vip_level", Integer.parseInt(new_viplevel), viplevel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("[century game] thinking game onUserInfoUpdate JSONException:"+e.getMessage()).build());
            }
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build());
        }
    }

    /**
     * Compares nowLevel with the shared counter and tracks event_name with {key: nowLevel} only on
     * a rise. Example: counter -1, now 5 sets 5 with no event; then 7 sets 7 and tracks
     * {"level":7}; then 6 does nothing and the counter stays 7.
     */
    private void traceLevelUp(String event_name, String key, int nowLevel, AtomicInteger bak_level) throws JSONException {

        JSONObject level_up = new JSONObject();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[century game] thinking game traceLevelUp:"+bak_level.get()).build());
        if (bak_level.get() == -1) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game un traceLevelUp").build());
            bak_level.set(nowLevel);
        } else if (bak_level.get() < nowLevel) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game traceLevelUp").build());
            bak_level.set(nowLevel);
            level_up.put(key, nowLevel);
            TGTrace(event_name, level_up);
        }
    }

    @Override
    public void onSessionStart() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("[century game] thinking game onSessionStart").build());
        // Tracks session_start with last_login_time before device fields are merged in, so the
        // event does not carry them. The same object, now with device info, is then written to the
        // profile with user_set.
        JSONObject properties = new JSONObject();
        try {
            properties.put("last_login_time", getUtcDate(SystemUtil.getAppLiveTime()));
            TGTrace("session_start", properties);
            mergeDeviceInfo(properties);
            TGUserSet(properties, SetUserType.USER_SET);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSesseionEnd() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("[century game] thinking game onSesseionEnd").build());
        // If the put fails, session_end is still tracked with only the base fields.
        JSONObject properties = new JSONObject();
        try {
            properties.put("duration", CGSDKBiSession.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TGTrace("session_end", properties);
    }

    /**
     * Adds device fields to the caller's object in place. An exception stops at that field and
     * keeps those already added. Most numbers are written as strings.
     */
    private void mergeDeviceInfo(JSONObject json) {
        Context ctx = ContextConstantUtils.getActiveContext();

        try {
            json.put("elapsed_time", SystemUtil.getBootTime());
            json.put("carrier", SystemUtil.getCarryName());
            // Screen size is added only when getDisplay returns an array, with index 0 as width
            // and 1 as height.
            if (SystemUtil.getDisplay() != null) {
                json.put("screen_width", String.valueOf(SystemUtil.getDisplay()[0]));
                json.put("screen_height", String.valueOf(SystemUtil.getDisplay()[1]));
            }
            json.put("manufacturer", Build.MANUFACTURER);
            final int networkState = SystemUtil.getNetworkState(ctx);
            String networkType = "mobile";
            // Network state 0 maps to "none" and 1 to "wifi"; any other value, such as 2, keeps
            // "mobile".
            switch (networkState) {
                case 0:
                    networkType = "none";
                    break;

                case 1:
                    networkType = "wifi";
                    break;
            }
            json.put("network_type", networkType);
            json.put("volume_level", String.valueOf(SystemUtil.getCurrentVolume(AudioManager.STREAM_SYSTEM)));
            json.put("is_earphone", String.valueOf(SystemUtil.isEarphonePlugin() ? 1 : 0));
            json.put("battery_level", String.valueOf(SystemUtil.getBatteryStatus()));
            json.put("screen_luminance", String.valueOf(SystemUtil.getScreenBrightness()));
            json.put("is_charging", String.valueOf(SystemUtil.isCharging() ? 1 : 0));
            // Free and total storage each add the two results of the disk call, with its flag true
            // and false.
            long free_storage = DeviceUtils.getFreeDiskSpaceBytes(ctx, true) + DeviceUtils.getFreeDiskSpaceBytes(ctx, false);
            json.put("total_storage", String.valueOf(DeviceUtils.getTotalDiskSpaceBytes(ctx, true) + DeviceUtils.getTotalDiskSpaceBytes(ctx, false)));
            json.put("free_storage", String.valueOf(free_storage));
            json.put("total_memory", DeviceUtils.getTotalMemory(ctx));
            json.put("available_memory", DeviceUtils.getAvailableMemory(ctx));
            json.put("network_type", networkType);

            json.put("webview_useragent", SystemUtil.getWebAgent());
            // Records whether each of three package names is installed on the device.
            json.put("is_facebook_app_installed", SystemUtil.isAppInstall("com.facebook.katana"));
            json.put("is_facebook_messenger_installed", SystemUtil.isAppInstall("com.facebook.orca"));
            json.put("is_whatsapp_installed", SystemUtil.isAppInstall("com.whatsapp"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new object from the caller's keys, so the caller's JSONObject itself is not
     * changed. Base fields are put afterwards and overwrite equal keys; for example, an extra
     * "level" of 99 is replaced by the player's level. Returns null on JSONException.
     */
    private JSONObject getBaseParamsJson(JSONObject extraParams) {
        Context appContext = ContextConstantUtils.getActiveContext();
        try {
            JSONObject commonJson = new JSONObject();
            if (null != extraParams){
                commonJson = new JSONObject();
                Iterator<String> extraIter = extraParams.keys();
                while (extraIter.hasNext()) {
                    String key = extraIter.next();
                    commonJson.put(key, extraParams.get(key));
                }
            }
            if (!TextUtils.isEmpty(mUid)) commonJson.put("fpid", mUid);
            String googleAdId = CGBi.getInstance().getGooglePlayAdId();
            if (!TextUtils.isEmpty(googleAdId)) commonJson.put("google_adid", googleAdId);
            commonJson.put("app_version", DeviceUtils.getGameVersionName(appContext));
            // game_lang falls back to the runtime language code when the game gave none; lang is
            // always the runtime code.
            String language = LanguageResourceUtils.getGameLanguageCode();
            if(language != null){
                commonJson.put("game_lang", language);
            }else {
                commonJson.put("game_lang", RuntimeConstantsUtils.getLanguageCode());
            }
            commonJson.put("lang", RuntimeConstantsUtils.getLanguageCode());
            commonJson.put("android_id", DeviceUtils.getAndroidId(appContext));
            commonJson.put("os", DeviceUtils.getOsName());
            commonJson.put("os_version", DeviceUtils.getOsVersion());
            commonJson.put("device", DeviceUtils.getDeviceName());

            final UserInfo userInfo = ContextConstantUtils.getCurrentUser();
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getGameServerId())) {
                commonJson.put("server_id", userInfo.getGameServerId()); // 玩家当前的服务器id
            }

            commonJson.put("sdk_version", ContextConstantUtils.getSdkVersion());
            //时间是否是曾经从服务器获取
            if (SystemUtil.isObtainServerTs()) {
                commonJson.put("cg_sdk_utctime_set", true);
            }
            commonJson.put("cg_sdk_event_from_frontend", "android_frontend");//原始数据标记
            // optional
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getGameUserId()))
                commonJson.put("role_id", userInfo.getGameUserId());   // 当前角色
            // With no user, vip_level is 0. A stored value such as "3" becomes 3, and an empty one
            // gives 0. level below follows the same rule.
            String vip= "0";
            if (userInfo != null) vip=userInfo.getVipLevel();
            if (!TextUtils.isEmpty(vip)) commonJson.put("vip_level", Integer.parseInt(vip));
            else commonJson.put("vip_level", 0);
            // ispaiduser is false when there is no current user.
            commonJson.put("ispaiduser", userInfo == null ? false : userInfo.isPaidUser()); // 是否付费用户
            String levelTemp="0";
            if (userInfo != null)levelTemp=userInfo.getLevel();
            if (!TextUtils.isEmpty(levelTemp))
                commonJson.put("level", Integer.parseInt(levelTemp));
            else commonJson.put("level", 0);

            commonJson.put("app_id", CGBi.getAppTag());
            commonJson.put("session_id", CGSDKBiSession.getSessionId());

            // time_zone is added only when the device reports a non-empty zone name.
            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (!TextUtils.isEmpty(timeZone)) commonJson.put("time_zone", timeZone);
            return commonJson;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 用户自定义事件追踪
     * @param eventName
     */
    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGTrace(final String eventName) {

        // Logs through traceRum even before initialize, then sends the event with the base fields
        // only.
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format(Locale.getDefault(),"[century game] thinking game TGTrace eventname:%s",eventName))
                .methodName("TGTrace").build());
        if(taInstance != null) {
            taInstance.track(eventName, getBaseParamsJson(null));
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build());
        }
    }

    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGTrace(final String eventName, JSONObject properties) {
        // Null properties behave like the one-argument form; otherwise the properties are copied
        // under the base fields, which win on equal keys.
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format(Locale.getDefault(),"[century game] thinking game TGTrace eventname:%s,properties:%s:",eventName,null == properties?"":properties.toString()))
                .methodName("TGTrace").build());
        if(taInstance != null) {
            if (properties == null) {
                taInstance.track(eventName, getBaseParamsJson(null));
            } else {
                taInstance.track(eventName, getBaseParamsJson(properties));
            }
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("TGTrace")
                    .eTag("tga-user-login")
                    .eventParams(eventName)
                    .logs("[century game] thinking game module not init or init fail").build());
        }
    }

    /**
     * Maps the text codes "0", "1" and "2" to the user types; any other code, such as "5", keeps
     * USER_SET. A null code makes the switch throw, the catch logs it, and nothing is written.
     */
    public void TGUserSetFromInt(JSONObject properties,final String type) {
        try {
            SetUserType tg_type=SetUserType.USER_SET;
            switch (type) {
                case "0":
                    tg_type=SetUserType.USER_SET;
                    break;
                case "1":
                    tg_type=SetUserType.USER_SETONCE;
                    break;
                case "2":
                    tg_type=SetUserType.USER_ADD;
                    break;
            }
            CGThinkinggameHelper.getInstance().TGUserSet(properties, tg_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the caller's properties unchanged, without base fields, using the profile call chosen
     * by type.
     */
    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGUserSet(JSONObject properties,SetUserType type) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format("type:%s,jsonStr:%s",type.name(),properties == null?"":properties.toString()))
                .methodName("TGUserSet").build());

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("TGTrace")
                .eTag("tga-session-start")
                .eventParams(String.format(Locale.getDefault(),"SetUserType:%s,properties:%s:",type.name(),properties.toString()))
                .logs(String.format(Locale.getDefault(),"[century game] thinking game TGUserSet ,SetUserType:%s,properties:%s:",type.name(),properties.toString()))
                .build());
        if(taInstance != null) {
            switch (type){
                case USER_SET:
                    taInstance.user_set(properties);
                    break;
                case USER_ADD:
                    taInstance.user_add(properties);
                    break;
                case USER_SETONCE:
                    taInstance.user_setOnce(properties);
                    break;
            }
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("TGTrace")
                    .eTag("tga-session-start")
                    .eventParams(String.format(Locale.getDefault(),"SetUserType:%s,properties:%s:",type.name(),properties.toString()))
                    .logs("[century game] thinking game module not init or init fail").build());
        }
    }
    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGUserSet(final String jsonStr, int type) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format(Locale.getDefault(),"type:%d,jsonStr:%s",type,TextUtils.isEmpty(jsonStr)?"":jsonStr))
                .methodName("TGUserSet").build());
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game TGUserSet get null jsonStr").build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(),"[century game] thinking game TGUserSet jsonStr:%s,type:%d",jsonStr,type)).build());
        try {
            JSONObject properties = new JSONObject(jsonStr);
            switch (type) {
                case 0:
                    TGUserSet(properties, SetUserType.USER_SET);
                    break;
                case 1:
                    TGUserSet(properties, SetUserType.USER_SETONCE);
                    break;
                case 2:
                    TGUserSet(properties, SetUserType.USER_ADD);
                    break;
            }
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game TGUserSet fail:"+e.getMessage()).build());
        }
    }

    /**
     * Formats the epoch milliseconds as text with the default time zone, then parses that text
     * back with the same pattern. On any exception it returns the current time instead.
     */
    private Date getUtcDate(long utctimedump) {
        try {
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String utctime_str = formatter1.format(new Date(utctimedump));
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            return formatter2.parse(utctime_str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Returns the same device id that initialize passed to identify.
     */
    public String getDistinctId(){
        return DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
    }

    /**
     * Always writes the report's log text at debug level. The full report is forwarded only when
     * the config's debug flag is on.
     */
    @Override
    public void traceRum(CGNormalReportLog cgNormalReportLog) {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,cgNormalReportLog.getLogs());
        if(misDebug && cgNormalReportLog != null){
            LogUtil.terminal(cgNormalReportLog);
        }
    }
}
