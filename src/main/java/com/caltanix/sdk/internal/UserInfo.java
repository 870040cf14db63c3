/*
 * Holds the current user's game-side profile (server, game user, level, VIP level, paid flag)
 * together with account details from the latest login. The update overloads fill it, and reset
 * clears most of it. setUid also saves the uid to local storage, while the constructor and reset
 * touch only the field. toString renders a JSON object that leaves out empty text fields.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserInfo implements Proguard {
    private String uid; //game user 唯一id

    //game server info
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    /**
     * The level fields are strings that start as "0", but reset sets them to null, so toString
     * omits them after a reset.
     */
    private String level = "0";
    private String vipLevel = "0";
    private boolean isPaidUser;
    private boolean isNewUser = false;

    //current session login info
    //social
    private String accountType;
    private String socialId;
    private String email;
    /**
     * Set only by the four-argument update and read through getUidCreateTs; toString does not
     * include it.
     */
    private String uidCreateTs;//user账号的创建时间

    public UserInfo() {
    }

    /**
     * Assigns the field directly, without the local-storage save that setUid performs.
     */
    public UserInfo(String uid) {
        this.uid = uid;
    }

    /**
     * Replaces all six game-side fields at once, nulls included; the paid flag is always
     * overwritten.
     */
    public void update(String gameServerId, String gameUserId, String gamerUserName, String level, String vipLevel, boolean isPaid) {
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gamerUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaid;
    }

    /**
     * Sets the account type, social id and email, and leaves every other field as it was.
     */
    public void update(String accountType, String socialId, String email,
                       int playerLevel, int playerVipLevel, boolean isPaidUser) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    /**
     * Same as the previous overload, plus the account creation timestamp string.
     */
    public void update(String accountType, String socialId, String email,String uidCreateTs) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    public void reset() {
        this.uid = null;
        this.gameServerId = null;
        this.gameUserId = null;
        this.gameUserName = null;
        this.level = null;
        this.vipLevel = null;
        this.isPaidUser = false;
        this.accountType = null;
        this.socialId = null;
        this.email = null;
        this.isNewUser = false;
    }

    public void setUid(String uid) {
        // Saves before assigning, so the stored recent uid follows every change made through this
        // setter.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", uid);
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    public String getLevel() {
        return level;
    }

    public String getUid() {
        return uid;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getEmail() {
        return email;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    public boolean isIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    @Override
    public String toString() {
        // Adds only non-empty strings, so an absent field appears as a missing key, not as null;
        // isPaidUser is always written. For example, new UserInfo("u1") gives
        // {"uid":"u1","level":"0","vipLevel":"0","isPaidUser":false}.
        JSONObject jsonObject = new JSONObject();
        try {
            if(!TextUtils.isEmpty(uid)){
                jsonObject.put("uid",uid);
            }
            if(!TextUtils.isEmpty(gameServerId)){
                jsonObject.put("gameServerId",gameServerId);
            }
            if(!TextUtils.isEmpty(gameUserId)){
                jsonObject.put("gameUserId",gameUserId);
            }
            if(!TextUtils.isEmpty(gameUserName)){
                jsonObject.put("gameUserName",gameUserName);
            }
            if(!TextUtils.isEmpty(level)){
                jsonObject.put("level",level);
            }
            if(!TextUtils.isEmpty(vipLevel)){
                jsonObject.put("vipLevel",vipLevel);
            }
            jsonObject.put("isPaidUser",isPaidUser);
            if(!TextUtils.isEmpty(accountType)){
                jsonObject.put("accountType",accountType);
            }
            if(!TextUtils.isEmpty(socialId)){
                jsonObject.put("socialId",socialId);
            }
            if(!TextUtils.isEmpty(email)){
                jsonObject.put("email",email);
            }
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, and neither occurs here;
            // whatever was added before an exception is still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
