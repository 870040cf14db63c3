/*
 * Holds one account session's identity, credentials and lifecycle state, and moves it between
 * memory, local storage and JSON. A session starts Closed. isActive is true only in Active, and
 * isOpened is true in Opened or Active. save writes the whole object under KEY_ACCOUNT_SESSION
 * only while Active. The two clear methods wipe stored entries and return the session to Closed,
 * and clear also drops the session key and account type. toString and toJsonString give a short
 * log form and a full JSON form.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * session
 */
public class CGSessionBase implements Serializable {

    private static final long serialVersionUID = 7421096634182621218L;
    private static final String LOG_TAG = CGSessionBase.class.getSimpleName();

    /**
     * Stored key that clearNotContainSessionKey wipes along with KEY_ACCOUNT_SESSION; CGSessionOld
     * saves and restores its own object under this same key.
     */
    public static final String KEY_SESSION = "session";

    public static final String KEY_ACCOUNT_SESSION = "account_session";
    public static final String KEY_ACCOUNT_SESSION_CN = "account_session_cn";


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
    /**
     * Neither clear method resets this value, so it outlives a cleared session until it is set
     * again.
     */
    private long firstLoginMillis;
    /**
     * Both clear methods reset this to false; in this class it is set only through setFromCache.
     */
    private boolean isFromCache = false;
    /**
     * Starts Closed and goes back to Closed in clearNotContainSessionKey; it drives isActive,
     * isOpened and whether save writes anything.
     */
    private State state = State.Closed;


    public enum State {
        Closed, Opened, Active
    }

    /**
     * Does nothing unless the state is Active, so setState(State.Active) must come first for the
     * session to be stored.
     */
    protected void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), KEY_ACCOUNT_SESSION, this);
        }
    }

    /**
     * Runs the full storage wipe first, then also drops the account type and session key, which
     * clearNotContainSessionKey leaves in memory.
     */
    protected void clear() {
        clearNotContainSessionKey();
        this.accountType = null;
        this.sessionKey = null;
    }

    /**
     * Removes the three stored entries and resets every identity and social field except
     * sessionKey, accountType and firstLoginMillis, then sets the state to Closed; the session key
     * stays in memory.
     */
    public void clearNotContainSessionKey() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_ACCOUNT_SESSION);
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");

        this.fpid = null;
        this.expireOn = 0;
        this.email = null;
        this.mobile = null;
        this.csc = null;
        this.snsPlatform = null;
        this.snsId = null;
        this.snsName = null;

        this.snsAccessToken = null;
        this.isFromCache = false;

        state = State.Closed;
    }

    public boolean isActive() {
        return state.equals(State.Active);
    }

    public boolean isOpened() {
        return !state.equals(State.Closed);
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

    public void setState(State state) {
        this.state = state;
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

    public void setAccountType(CGAccountType accountType) {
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

    public boolean isFromCache() {
        return isFromCache;
    }

    public void setFromCache(boolean fromCache) {
        isFromCache = fromCache;
    }

    public void setFirstLoginMillis(long firstLoginMillis) {
        this.firstLoginMillis = firstLoginMillis;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        // Shows only fpid, session key and expiry; contact and social fields are left out.
        return String.format("{fpid=%s, session_key=%s, expires=%d}",
                fpid, sessionKey, expireOn);
    }


    /**
     * Builds the JSON form. org.json removes a key whose put value is null, so null string fields
     * are absent, while a null account type is written as UnKnown. Any exception returns an empty
     * string rather than partial JSON.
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
                // For example "x:42" gives "42", a value with no colon is sent whole, and "a:b:c"
                // gives "b".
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
}
