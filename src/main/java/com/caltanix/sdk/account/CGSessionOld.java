/*
 * Keeps one cached session in a static instance that is restored from local storage when the class
 * is first used. The static block reads the object stored under KEY_SESSION and keeps it only if
 * it is a CGSessionOld; otherwise it starts an empty session and logs that. save writes the
 * instance back under the same key. clear wipes that key and the stored email and resets the
 * fields in memory. isActive and isOpened always return true here, so save writes on every call.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * session
 */
public class CGSessionOld implements Serializable {


    private static final long serialVersionUID = 7421096634182621219L;
    private static final String LOG_TAG = CGSessionOld.class.getSimpleName();

    private static final String KEY_SESSION = "session";

    private String fpid;
    private String sessionKey;
    private long expireOn;
    private CGAccountType accountType;
    private String email;
    private String mobile;
    private String csc;
    private String snsPlatform;
    private String snsId;
    private String snsName;
    private String snsAccessToken;
    private long firstLoginMillis;
    private boolean isFromCache = false;

    /**
     * Set by the static block and never null after it, because a fresh empty session replaces a
     * missing or foreign stored object.
     */
    private static CGSessionOld instance;

    public static CGSessionOld getInstance() {
        return instance;
    }

    // Restore the cached session from local storage, or start with an empty one
    static {
        Object object = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        // The instanceof test also rejects null, so anything under this key that is not a
        // CGSessionOld, such as another session class, is ignored.
        if (object != null && object instanceof CGSessionOld) {
            instance = (CGSessionOld) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(),
                    KEY_SESSION);

        }
        if (instance == null) {
            instance = new CGSessionOld();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance =null")
                    .build());
        } else {
            // Overwrites any serialized isFromCache value: a restored session counts as cached
            // only when both fpid and session key are non-empty, and a missing one leaves it
            // false.
            instance.isFromCache = !TextUtils.isEmpty(instance.fpid)
                    && !TextUtils.isEmpty(instance.sessionKey);
        }
    }

    protected void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION, this);
        }
    }

    /**
     * Unlike save, this wipes storage whatever the state. firstLoginMillis is not reset, and the
     * singleton stays the same object, so later getInstance calls see the cleared fields.
     */
    protected void clear() {

        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);

        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
        this.fpid = null;
        this.sessionKey = null;
        this.expireOn = 0;
        this.email = null;
        this.mobile = null;
        this.csc = null;
        this.accountType = null;
        this.snsPlatform = null;
        this.snsId = null;
        this.snsName = null;
        this.snsAccessToken = null;
        this.isFromCache = false;

    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCsc() {
        return csc;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public long getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    /**
     * Protected, unlike the other setters, so only this package and subclasses can change the
     * account type.
     */
    protected void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {

        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    enum State {
        Closed, Opened, Active
    }

    public void setState(State state) {
    }

    @Override
    public String toString() {
        return String.format("{fpid=%s, session_key=%s, expires=%d}",
                fpid, sessionKey, expireOn);
    }


    /**
     * Same JSON layout as CGSessionBase.toJsonString: org.json leaves out null fields, a null
     * account type becomes UnKnown, and any exception returns an empty string.
     */
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fpid", fpid);
            obj.put("session_key", sessionKey);
            obj.put("email", email);

            obj.put("expire_on", expireOn);
            obj.put("account_type", accountType != null ? accountType.name() : "UnKnown");
            obj.put("sns_platform", snsPlatform);
            if (snsId != null) {
                // snsId may carry a "platform:id" prefix; keep only the id part
                String ids[] = snsId.split(":");
                // With snsId "x:42" the JSON gets "42", and "42" alone is sent unchanged.
                obj.put("sns_id", ids.length > 1 ? ids[1] : snsId);
            }
            obj.put("sns_name", snsName);
            if (snsAccessToken != null) {
                obj.put("sns_access_token", snsAccessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }


        return obj.toString();
    }

    protected boolean isActive() {
        return true;
    }

    protected boolean isOpened() {
        return true;
    }
}
