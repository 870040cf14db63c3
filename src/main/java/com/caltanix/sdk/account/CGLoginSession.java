/*
 * Keeps one process-wide login session, built once in the static initializer from whatever the
 * device has stored. A JSON copy under account_session takes precedence; otherwise a legacy
 * serialized object under session is read, migrated to JSON, and the legacy key is removed.
 * jsonConvertObject rebuilds the instance from JSON and toJsonString writes it back; save stores
 * that string only while the session is active. After loading, the session is active only when it
 * was restored from storage with both an fpid and a session key.
 */
package com.caltanix.sdk.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.json.JSONObject;

public class CGLoginSession extends CGSessionBase implements Proguard  {


    private static final String LOG_TAG = "CGLoginSession";
        private static CGLoginSession instance;
        static {
            // The context comes from ContextConstantUtils at class initialization, which happens
            // the first time any member of this class is used.
            Context context = ContextConstantUtils.getActiveContext();
            //==================migrate from  localstorage v1==================================
            String accountSessionSerialized = LocalStorageUtils.retrieve(context,  "account_session", "");
            if (!TextUtils.isEmpty(accountSessionSerialized)) {
                // When JSON is present, any leftover legacy object is discarded rather than
                // migrated.
                LocalStorageUtils.wipe(context, "session");
                jsonConvertObject(accountSessionSerialized);
            }else {
                Object object = LocalStorageUtils.readObject(context, "session");
                if (object != null) {
                    // Only a CGSession is migrated; any other stored object is ignored and a fresh
                    // session is created below.
                    if (object instanceof CGSession) {
                        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get old CGSession true");
                        CGSession session = (CGSession) object;
                        sessionTmp = session;
                        String readSessionJsonStringTmp = session.toJsonString();
                        // When the migrated object has an empty fpid, the same stored value is
                        // read again through HkObjectInputStream as a CGSessionOld, and that
                        // object's JSON is used instead.
                        if (TextUtils.isEmpty(session.getFpid())){
                            object = readObject(context, "session");
                            CGSessionOld sessionOld = (CGSessionOld) object ;
                            sessionOldTmp = sessionOld;
                            readSessionJsonStringTmp = sessionOld.toJsonString() ;
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get old CGSession");
                        // jsonConvertObject replaces instance, so getInstance() returns the
                        // migrated session and it is stored as JSON for later starts.
                        jsonConvertObject(readSessionJsonStringTmp);
                        //  migrate form local storage v1
                        LocalStorageUtils.wipe(context, "session");
                        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "get old CGSession");
                        LocalStorageUtils.save(context,  "account_session", CGLoginSession.getInstance().toJsonString());
                    }
                }
            }
            //==================migrate from  localstorage v1==================================

            if (instance == null) {
                // Reached only when nothing was parsed. jsonConvertObject assigns instance before
                // it parses, so even unreadable JSON leaves a non-null instance for the else
                // branch.
                instance = new CGLoginSession();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).
                        module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("instance =null").build());

            } else {
                // a cached session is only usable when it has both fpid and session key
                instance.setFromCache(!TextUtils.isEmpty(instance.getFpid())  && !TextUtils.isEmpty(instance.getSessionKey()));
                instance.setState(instance.isFromCache() ? State.Active :  State.Closed);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).
                        module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("instance !=null "+instance.isFromCache()+";"+instance.getState()).build());

            }

        }

        /**
         * Never null after class initialization, because the static block either parses a stored
         * session or constructs a new one.
         */
        public static CGLoginSession getInstance() {
            return instance;
        }


    /**
     * Private, so instances come only from the static initializer and from jsonConvertObject.
     */
    private CGLoginSession() {
        this.setFromCache(false);
        this.setState(State.Closed);
    }

    @Override
    public void  save() {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "save");
        if(isActive()) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "account_session",toJsonString());
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "save isActive() true");
        }else{
            LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "save isActive() false");
        }
    }

    @Override
    protected void clear() {
        super.clear();
    }

    /**
     * Set during migration in the static initializer. These declarations have no initializers, so
     * they do not reset the values assigned there.
     */
    private static CGSession sessionTmp ;
    private static CGSessionOld sessionOldTmp ;


    /**
     * Decodes the stored Base64 string and deserializes it through HkObjectInputStream; a null
     * context, a missing key or any exception gives null.
     */
    private static Object readObject(Context context, String key)
    {
        if (context == null) {
            return null;
        }
        Object object = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            String data = LocalStorageUtils.retrieve(context, key, null);
            if (data != null) {
                byte[] base64 = Base64.decode(data.getBytes(), Base64.DEFAULT);
                bis = new ByteArrayInputStream(base64);
                ois = new HkObjectInputStream(bis);
                object = ois.readObject();
                ois.close();
                bis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    // maps the serialized CGSession class descriptor onto CGSessionOld
    static class HkObjectInputStream extends ObjectInputStream {

        public HkObjectInputStream(InputStream input) throws IOException
        {
            super(input);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
        {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
            // Any other class name keeps the descriptor read from the stream.
            if (resultClassDescriptor.getName().equals("com.caltanix.sdk.account.CGSession"))
            {
                resultClassDescriptor = ObjectStreamClass.lookup(CGSessionOld.class);
            }

            return resultClassDescriptor;
        }
    }



    /**
     * Replaces instance with a new closed session before parsing, so a parse error leaves a partly
     * filled or empty session rather than the previous one. account_type, fpid and session_key are
     * required, and csc is required whenever mobile is present; a missing required key throws, is
     * caught below, and filling stops at that point.
     */
    private static void jsonConvertObject(String jsonSession){
        try {
             LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).
                    module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("jsonConvertObject")
                    .build());
             instance=new CGLoginSession() ;
             JSONObject jsonObject = new JSONObject(jsonSession);
             if(jsonObject.has("expire_on")) {
                 instance.setExpireOn(jsonObject.getLong("expire_on"));
             }
            String accountTypeName = jsonObject.getString("account_type");
             // An unknown name, or the "UnKnown" placeholder, gives a null account type.
             instance.setAccountType(CGAccountType.fromString(accountTypeName));
             LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).
                     module(CGNormalReportLog.ACCOUNT_MODULE)
                     .logLevel(CGLog.LogLevel.d)
                     .logs("oldSession:"+accountTypeName)
                     .build());
             instance.setFpid(jsonObject.getString("fpid"));
             instance.setSessionKey(jsonObject.getString("session_key"));
             if (jsonObject.has("email")) {
                 instance.setEmail(jsonObject.getString("email"));
             }
             if (jsonObject.has("mobile")) {
                 instance.setMobile(jsonObject.getString("mobile"));
                 instance.setCsc(jsonObject.getString("csc"));
             }
             if (jsonObject.has("sns_id")) {
                 instance.setSnsId(jsonObject.getString("sns_id"));
             }
             if (jsonObject.has("sns_platform")) {
                 instance.setSnsPlatform(jsonObject.getString("sns_platform"));
             }
             if (jsonObject.has("sns_name")) {
                 instance.setSnsName(jsonObject.getString("sns_name"));
             }
             if (jsonObject.has("sns_access_token")) {
                 instance.setSnsAccessToken(jsonObject.getString("sns_access_token"));
             }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(LOG_TAG, "jsonConvertObject error:" + e.getMessage());
        }
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject=new JSONObject();
        try{
            jsonObject.put("fpid",getFpid());
            jsonObject.put("session_key",getSessionKey());
            jsonObject.put("email",getEmail());
            jsonObject.put("mobile",getMobile());
            jsonObject.put("csc",getCsc());
            jsonObject.put("expire_on",getExpireOn());
            // Writes the constant's name, e.g. "Googlepgs", which fromString lowercases to
            // googlepgs when the session is read back; a missing type is written as UnKnown, which
            // reads back as null.
            String accountType = (getAccountType() != null)
                    ? getAccountType().name()
                    : "UnKnown";
            jsonObject.put("account_type",accountType);
            jsonObject.put("sns_platform",getSnsPlatform());
            if(getSnsId() != null) {
                // Keeps the second colon-separated part, e.g. "fb:12345" is written as "12345"; an
                // id with no colon is written whole.
                String[] parts = getSnsId().split(":");
                String snsID = (parts.length > 1) ? parts[1] : getSnsId();
                jsonObject.put("sns_id", snsID);
            }
            jsonObject.put("sns_name",getSnsName());
            if(getSnsAccessToken() != null){
                jsonObject.put("sns_access_token",getSnsAccessToken());
            }
            return jsonObject.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Returned when building the JSON throws.
        return "";
    }

}
