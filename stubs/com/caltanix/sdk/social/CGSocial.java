/*
 * Stand-in for the SDK's social module (sign-in with Facebook, Google, Google Play Games and the
 * other platforms), which is not in this tree and whose platform SDKs are sign-in services that
 * are not rebuilt here. A platform signs in as the player that a test or a call script gives with
 * setPlatformUser; a platform that has no player cancels the sign-in (CGError.LoginCancel).
 */
package com.caltanix.sdk.social;

import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CGSocial extends BaseModule {

    private static final String LOG_TAG = "CGSocial";
    private static final CGSocial instance = new CGSocial();
    /** The platforms that this stand-in signs in with, as the account types name them. */
    private static final List<String> PLATFORMS = Arrays.asList("facebook", "google", "googlepgs", "naver", "twitter");

    /** Platform ("facebook", "googlepgs", ...) to its player's profile (uid, access_token, name, email). */
    private final Map<String, String> players = new ConcurrentHashMap<>();
    /** Platforms signed in since the start. */
    private final Set<String> signedIn = ConcurrentHashMap.newKeySet();

    public static CGSocial getInstance() {
        return instance;
    }

    /** The player that the platform signs in as (a JSON profile), or null for none. */
    public void setPlatformUser(String type, String profile) {
        if (profile == null) {
            players.remove(key(type));
            signedIn.remove(key(type));
        } else {
            players.put(key(type), profile);
        }
    }

    /** Whether the platform has a player to sign in as. */
    public boolean hasPlayer(String type) {
        return players.containsKey(key(type));
    }

    @Override
    public void initialize(JSONObject moduleConfig) {
        this.moduleConfig = moduleConfig;
        this.moduleInitialized = true;
        // A player signed in with one of them can prove who they are (account removal).
        CGDataControl.getVerifiableSocialTypeList().removeAll(PLATFORMS);
        CGDataControl.getVerifiableSocialTypeList().addAll(PLATFORMS);
    }

    @Override
    public void onSocialLogin(String type, CGCallback callback) {
        String profile = players.get(key(type));
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sign in with " + type + ": " + profile);
        if (profile == null) {
            callback.onError(CGError.LoginCancel);
            return;
        }
        signedIn.add(key(type));
        answer(profile, callback);
    }

    @Override
    public void onSocialUserUpdate(String type, CGCallback callback) {
        String profile = players.get(key(type));
        if (profile == null || !signedIn.contains(key(type))) {
            callback.onError(CGError.UserNotLoggedIn);
            return;
        }
        answer(profile, callback);
    }

    /** "Social.isUserLoggedIn": whether the bundle's social_type is signed in. */
    public Boolean isUserLoggedIn(Bundle bundle) {
        return signedIn.contains(key(bundle.getString("social_type")));
    }

    /** "Social.logout": signs the bundle's social_type out. */
    public void logout(Bundle bundle) {
        signedIn.remove(key(bundle.getString("social_type")));
    }

    private static void answer(String profile, CGCallback callback) {
        try {
            callback.onSuccess(new JSONObject(profile));
        } catch (JSONException e) {
            callback.onError(CGError.createUnKnowError(CGError.ErrorUnspecific.getErrCode(), e.toString()));
        }
    }

    private static String key(String type) {
        return String.valueOf(type).toLowerCase(Locale.ROOT);
    }
}
