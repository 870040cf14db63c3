package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;

import java.util.List;

/**
 * Results of the account removal flow; called on the main thread. error is null on success.
 */
public interface CGRemoveAccountDelegate {
    /**
     * The three status callbacks share one shape: the fpid, the general status enum and the
     * detailed int status, as AccountRemovalBean carries them.
     */
    void onRemoveAccountCallback(String fpid, CGAccountRemoveGeneralStatus generalStatus, int accountRemoveStatus, CGError error);

    void onRevokeAccountRemovalCallback(String fpid, CGAccountRemoveGeneralStatus generalStatus, int accountRemoveStatus, CGError error);

    void onRequestAccountRemovalStatusCallback(String fpid, CGAccountRemoveGeneralStatus generalStatus, int accountRemoveStatus, CGError error);

    void onVerifyUserIdentityCallback(CGBaseRemovalAccountInfo info, CGError error);

    void onRequestValidSocialListCallback(List<CGAccountType> list, CGError error);
}
