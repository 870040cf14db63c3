package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;

import java.util.List;

/**
 * The account removal steps a region's manager carries out.
 */
public interface CGAccountRemovalInterface {
    /**
     * Takes no arguments, so the implementing manager decides which account is revoked.
     */
    void revokeAccountRemoval();

    void requestAvailableSocialList(List<CGAccountType> typeList);

    void verifyUserIdentity(CGRemovalAccountVerifyData data);

    void removeAccount(CGBaseRemovalAccountInfo info);
}
