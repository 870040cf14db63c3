/*
 * Holds process-wide SDK state in static fields: the current user, weak references to the current
 * activity and context, the application, game identifiers, configuration maps, request headers and
 * shared constants. initialize is expected to run first; it creates a fresh UserInfo and records
 * the activity and game credentials. onUserInfoUpdate later merges game details into that same
 * user object and persists a few of them through LocalStorageUtils. Context lookups fall back in
 * order: the stored application, then reflective framework calls, then the stored context, then
 * the activity. Request headers are rebuilt on demand from a locally stored session id when memory
 * holds none.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ContextConstantUtils {
    private static UserInfo currentUser;
    /**
     * Activity and context are held weakly so a finished activity can still be garbage collected;
     * their getters then return null instead of a stale object.
     */
    private static WeakReference<Activity> currentActivity;
    private static WeakReference<Context> mContext;
    private static Application application;

    private static boolean isOffLineMode;

    public static boolean IS_VERSION_SIGNATURE;
    public static boolean IS_OFFLINE_GAMES = false;

    /**
     * Only ever replaced by a non-empty map (see setRequestHeaderHM), so once set it stays
     * non-empty unless a caller mutates the returned map.
     */
    private static HashMap<String, String> requestHeaderHM;

    private static final String LOG_TAG = "ContextConstantUtils";

    private static boolean isAppInForeground;

    /**
     * 是否为中国用户
     */
    public static boolean IS_CHINA = false;

    private static String acc = "APA";

    /**
     * Replaces any previous user with an empty UserInfo, so onUserInfoUpdate and getUserId depend
     * on this or setCurrentUser having run. The game id is also saved under KEY_RECENTLY_GAMEID,
     * with the activity as the storage context.
     */
    public static void initialize(Activity activity, String gameId, String gameKey){
        currentUser = new UserInfo();
        currentActivity = new WeakReference<>(activity);
        ContextConstantUtils.gameId = gameId;
        ContextConstantUtils.gameKey = gameKey;
        LocalStorageUtils.save(activity, KEY_RECENTLY_GAMEID, gameId);
    }

    //保存一些配置信息
    private static HashMap<String, String> configHashMap = new HashMap<>();

    public static String getConfigParams(String key){
        // An unknown key yields null from HashMap.get; the empty string is returned only when the
        // map itself is null.
        return configHashMap != null ? configHashMap.get(key) : "";
    }
    public static void setConfigParams(String key, String value){
        // Recreates the map lazily so a put never hits a null map.
        if (configHashMap == null){
            configHashMap = new HashMap<>();
        }
        configHashMap.put(key, value);
    }
    //是否已经实名验证
    private static boolean isIdCardVerify;
    public static boolean isIdCardVerify(){
        return isIdCardVerify;
    }
    public static void setIsIdCardVerify(boolean isVerify){
        isIdCardVerify = isVerify;
    }
    private static String externalIp;

    public static String getExternalIp(){
        return externalIp;
    }
    @Deprecated
    public static void setExternalIp(String ip){
        externalIp = ip;
    }
    /**
     * False until setIsAppInForeground has been called.
     */
    public static boolean getIsAppInForeground(){
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextConstantUtils.isAppInForeground = isAppInForeground;
    }

    public static String getGameId(){
        return gameId;
    }

    public static String getGameKey(){
        return gameKey;
    }


    public static Activity getCurrentActivity(){
        // Null both when no activity was ever set and when the referenced activity has been
        // collected.
        return currentActivity != null ? currentActivity.get(): null;
    }

    public static void setCurrentActivity(Activity activity){
        currentActivity = new WeakReference<>(activity);
    }

    public static void setCurrentUser(UserInfo userInfo){
        currentUser = userInfo;
    }

    public static UserInfo getCurrentUser(){
        return currentUser;
    }

    public static String getUserId(){
        // Gives callers a non-null string: no user, a null uid and an empty uid all map to "".
        if(getCurrentUser() == null || TextUtils.isEmpty(getCurrentUser().getUid())){
            return "";
        }else{
            return getCurrentUser().getUid();
        }
    }

    public static void setApplication(Application inapplication){
        application = inapplication;
    }

    public static Application getApplication() {
        // While no application has been set, every call repeats the reflective lookup in
        // getCurApplication, because its result is not stored back into the field.
        return application == null? getCurApplication():application;
    }

    public static String unitySdkVersion;

    private static final String SDK_VERSION = "7.0.23.0";

    public static void setUnitySdkVersion(String version){
        unitySdkVersion = version;
    }

    public static String getSdkVersion(){
        // Unity builds report their own version with a "U" prefix, e.g. unitySdkVersion "2.1"
        // gives "U2.1"; a null or empty value falls back to SDK_VERSION.
        if(!TextUtils.isEmpty(unitySdkVersion)){
            return String.format("U%s",unitySdkVersion);
        }
        return SDK_VERSION;
    }

    public static void setAcc(String newValue){
        acc = newValue;
    }

    public static String getAcc(){
        return acc;
    }
    public static boolean isOffLineMode() {
        return isOffLineMode;
    }
    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextConstantUtils.isOffLineMode = isOffLineMode;
    }

    private static JSONObject fpcsToolsConfig;

    public static void setFpcsToolsConfig(JSONObject config){
        fpcsToolsConfig = config;
    }

    public static JSONObject getFpcsToolsConfig(){
        return fpcsToolsConfig;
    }


    private static String ddcommonWebConfig;

    public static void setDdcommonWebConfig(String config){
        ddcommonWebConfig = config;
    }

    public static String getDdcommonWebConfig(){
        return ddcommonWebConfig;
    }

    public static Intent onNewIntent = null;



    /**
     * The request codes 991 through 997 are all distinct so each activity result can be told apart
     * by its code.
     */
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE = 991;

    public static final int SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST = 997;

    //图片选取 图裁剪 相机拍照 等操作的请求码
    public static final int IMAGE_PICKER_CODE = 992;
    public static final int IMAGE_CROP_CODE = 993;
    public static final int IMAGE_CAMERA_CODE = 994;
    public static final int IMAGE_FACEBOOK_SHARE = 995;
    public static final int OPEN_GALLERY = 996;

    public static HashMap<String, String> getRequestHeader(){
        //内存中没有请求头时，从本地存储的cg_seid恢复
        if (requestHeaderHM == null || requestHeaderHM.size()<=0){
            // The stored key is "cg_seid" (underscore), while the header sent is named "cg-seid"
            // (hyphen). The current activity is the storage context here, so the lookup depends on
            // an activity still being referenced.
            String se_id = LocalStorageUtils.retrieve(getCurrentActivity(), "cg_seid", null);
            if (!TextUtils.isEmpty(se_id)){
                HashMap<String, String> temp = new HashMap<>();
                temp.put("cg-seid", se_id);
                setRequestHeaderHM(temp);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"getRequestHeader from local");
            }
        }
        // Returns the shared map itself, so caller edits change the headers for everyone. When
        // nothing is stored, a new empty map is returned on each call, and writes to it are not
        // kept.
        return requestHeaderHM != null? requestHeaderHM : new HashMap<String, String>();
    }

    public static void setRequestHeaderHM(HashMap<String, String> requestHeader){
        // Null or empty input is ignored, so this method cannot clear existing headers; it only
        // replaces them with a non-empty map.
        if (requestHeader != null && requestHeader.size()>0){
            ContextConstantUtils.requestHeaderHM = requestHeader;
        }
    }
    /**
     * 提审模式参数
     */
    public static final String SHOW_PRIVACYPOLICY = "show_privacypolicy";     //隐私协议网页（可不存在）
    public static final String USER_PRIVACY_PROTOCOL = "privacy_policy_url";  //隐私协议链接
    public static final String USER_SERVER_PROTOCOL = "terms_of_service_url"; //服务协议链接

    public static final String AD_TOPON_CSJ_CONTROLLER = "AD_TOPON_CSJ_CONTROLLER";//版本开关，发放Topon csj广告

    public static final String AD_TOPON_GDT_CONTROLLER = "AD_TOPON_GDT_CONTROLLER";//版本开关，发放Topon gdt广告

    public static final String AD_TOPON_KS_CONTROLLER = "AD_TOPON_KS_CONTROLLER";//版本开关，发放Topon ks广告

    public static final String AD_TOPON_SIGMOB_CONTROLLER = "AD_TOPON_SIGMOB_CONTROLLER";//版本开关，发放Topon sigmob广告

    public static final String PROMOTION_APPLICABLE = "promotion_applicable";
    public static final String AD_MAX_KEYWORDS="ad_max_keywords";
    public static final String DISABLE_B2B_AD_UNIT_IDS="disable_b2b_ad_unit_ids";

    public static boolean isShowPrivacyWindow = false;
    public static String USER_PRIVACY_PROTOCOL_URL = "http://www.publisher.example/privacy-policy/";
    public static String USER_SERVER_PROTOCOL_URL = "https://www.publisher.example/terms-of-service/";

    public static final String VERSION_SIGNATURE_KEY = "publishing_mode";//是否开启提审模式
    /**
     * Keys used with LocalStorageUtils; the common prefix keeps them apart from other stored
     * values.
     */
    public static  final String KEY_TOKEN = "CONTEXT_UTILS_TOKEN";
    public static  final String KEY_SENDER_ID = "CONTEXT_UTILS_SENDER_ID";
    public static  final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    public static  final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static  final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static  final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static  final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";

    public static final String ANTI_NATIVE_IMGNAME = "Anti_Native_ImgName";
    public static final String ANTI_CACHE_IMGPATH = "Anti_Cache_ImgPath";

    public static String country_code = "";
    public static String gameId;
    public static String gameKey;

    public static void setCurrentContext(Context context) {
        ContextConstantUtils.mContext = new WeakReference<>(context);
    }

    public static Context getCurrentContext() {
        return (mContext != null) ? mContext.get() : null;
    }

    public static Context getActiveContext() {
        // Prefers the application context, which lives for the whole process, and this includes
        // the reflective fallback inside getApplication. The stored context comes next, then the
        // current activity; null results only when all three are unavailable.
        if(getApplication() != null){
            return getApplication();
        }else if(mContext != null && mContext.get()!=null){
            return mContext.get();
        }else if(getCurrentActivity() != null){
            return getCurrentActivity();
        }else{
            return null;
        }
    }

    public static void onUserInfoUpdate(UserInfo userInfo) {

        if(userInfo != null){
            // Requires currentUser to be non-null. Rather than replacing the user, it copies six
            // game fields onto the existing object, so fields such as the uid set elsewhere are
            // kept.
            getCurrentUser().update(userInfo.getGameServerId(),userInfo.getGameUserId(),userInfo.getGameUserName(),userInfo.getLevel(),userInfo.getVipLevel(),userInfo.isPaidUser());

            // The persisted values are read back from the current user after the update, not from
            // the argument.
            LocalStorageUtils.save(getCurrentActivity(),KEY_RECENTLY_SERVERID,getCurrentUser().getGameServerId());
            LocalStorageUtils.save(getCurrentActivity(),KEY_RECENTLY_LEVEL,getCurrentUser().getLevel());
            LocalStorageUtils.save(getCurrentActivity(),KEY_RECENTLY_VIPLEVEL,getCurrentUser().getVipLevel());
        }
        // Logged even when userInfo is null and nothing was changed.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(
                                "User information updated "
                        )
                .build());
    }

    private static Application getCurApplication(){
        Application application = null;
        try {
            // Uses reflection on hidden framework classes: ActivityThread.currentApplication
            // first, then AppGlobals.getInitialApplication if that returned null. Any exception,
            // such as a missing class or denied access, is printed and the method returns null.
            Class atClass = Class.forName("android.app.ActivityThread");
            Method method = atClass.getDeclaredMethod("currentApplication");
            method.setAccessible(true);
            application = (Application) method.invoke(null);
            if(application==null){
                Class getAppClass =Class.forName("android.app.AppGlobals");
                Method getInitialApplicationMethod = getAppClass.getDeclaredMethod("getInitialApplication");
                getInitialApplicationMethod.setAccessible(true);
                application = (Application) getInitialApplicationMethod.invoke(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return application ;
    }

    private static HashMap<String, Object> commonParamsPool;

    /**
     * Creates the pool on first use; a repeated key overwrites the earlier value, and null values
     * are stored as given.
     */
    public static void setNormalKV(String key, Object value) {
        if (commonParamsPool == null){
            commonParamsPool = new HashMap<>();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[CG-CMP-FUNC] setNormalKV："+key +"--"+value);
        commonParamsPool.put(key, value);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[CG-CMP-FUNC] setNormalKV commonParamsPool："+key+"--"+commonParamsPool.get(key));
    }

    public static Object getNormalKV(String key) {
        // containsKey separates a stored null from an absent key only for the log message; the
        // caller receives null in both cases.
        if(commonParamsPool != null && commonParamsPool.containsKey(key)) {
            Object data = commonParamsPool.get(key);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[CG-CMP-FUNC] getNormalKV commonParamsPool："+key+"--"+data);
            return data;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"[CG-CMP-FUNC] getNormalKV commonParamsPool："+key+"-- null");
        return null;
    }

    public static String fpcsFileName = "";

}
