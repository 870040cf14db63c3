/*
 * Stand-in for the social module's Google Play Games helper (see CGSocial): a silent sign-in is
 * possible when the platform has a player.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.social.CGSocial;

public class CGGooglepgsHelper {

    private static final CGGooglepgsHelper instance = new CGGooglepgsHelper();

    public static CGGooglepgsHelper getInstance() {
        return instance;
    }

    public boolean canGoogleSilentLogin() {
        return CGSocial.getInstance().hasPlayer("googlepgs");
    }
}
