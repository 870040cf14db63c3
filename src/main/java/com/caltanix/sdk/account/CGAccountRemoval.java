package com.caltanix.sdk.account;

import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountDialogUtils;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.List;

/**
 * Static facade over the removal manager singleton, so callers need no instance. Results of the
 * request methods come back through the delegate set with setRemoveAccountDelegate, so set it
 * before calling them.
 */
public class CGAccountRemoval {
    /**
     * Request account removal status
     */
    public static void requestAccountRemovalStatus() {
        CGRemoveAccountManager.getInstance().requestAccountRemovalStatus();
    }

    /**
     * Revoke removal application of user's account
     */
    public static void revokeAccountRemoval() {
        CGRemoveAccountManager.getInstance().revokeAccountRemoval();
    }


    /**
     * Request available social type list of user
     * @param validTypeList List of valid type
     */
    public static void requestAvailableSocialList(List<CGAccountType> validTypeList) {
        // validTypeList limits which social types the manager reports back.
        CGRemoveAccountManager.getInstance().requestAvailableSocialList(validTypeList);
    }

    /**
     * Verify user's identity
     * @param verifyData Data to verify user identity
     */
    public static void verifyUserIdentity(CGRemovalAccountVerifyData verifyData) {
        CGRemoveAccountManager.getInstance().verifyUserIdentity(verifyData);
    }


    /**
     * Remove account
     * @param info Remove account info
     */
    public static void removeAccount(CGBaseRemovalAccountInfo info) {
        CGRemoveAccountManager.getInstance().removeAccount(info);
    }

    /**
     * Set CGRemoveAccountDelegate callback
     * @param callback Removal callback
     */
    public static void setRemoveAccountDelegate(CGRemoveAccountDelegate callback) {
        CGRemoveAccountManager.getInstance().setRemoveAccountDelegate(callback);
    }

    /**
     * Get account removal detail info
     * @return {@link CGAccountRemovalDetailInfo} object
     */
    public static CGAccountRemovalDetailInfo getAccountRemovalDetailInfo() {
        // The returned info reflects whatever the manager holds at call time.
        return CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
    }

    /**
     * Show the revoke account view
     */
    public static void showRevokeAccountView() {
        // This goes to the dialog helper directly rather than through the manager.
        CGRemovalAccountDialogUtils.showRevokeAccountView();
    }
}
