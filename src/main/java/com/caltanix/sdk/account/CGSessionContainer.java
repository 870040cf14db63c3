/*
 * Keeps one process-wide session container in a static field and declares the session operations
 * an implementation must supply. getCGSessionContainer returns null until setContainer has been
 * called, and each later call replaces the held container.
 */
package com.caltanix.sdk.account;

import java.util.Map;

import org.json.JSONObject;

public abstract class CGSessionContainer {

    private static CGSessionContainer container ;

    public static void setContainer(CGSessionContainer sContainer) {
        container = sContainer;
    }

    public static CGSessionContainer getCGSessionContainer() {
        return container;
    }

    protected abstract void authenticate(CGAccountType accountType, Map<String, String> params);
    /**
     * The longer overload also passes the tryBind value and whether the request is a login.
     */
    protected abstract void authenticate(final CGAccountType accountType, Map<String, String> params, final CGAccount.tryBind tryBind, final boolean isLogin);
    protected abstract void open();
    protected abstract void updateGooglePGS(String playerId, String displayName, String email);
    protected abstract void socialUserInfoUpdate(final JSONObject userInfo);
    protected abstract void toJsonString();
    protected abstract void checkSessionToNet();
    /**
     * The only public operation, so it is the only one callable from outside this package and its
     * subclasses.
     */
    public abstract void deActive();



}
