/*
 * Maps the integer account-removal status kept in local storage to an enum: 0 is Removing, 1
 * Removed, 2 Normal, and anything else Unknown.
 */
package com.caltanix.sdk.account.removal;

public enum CGAccountRemoveGeneralStatus {
    Unknown,
    Removing,
    Removed,
    Normal;


    public static CGAccountRemoveGeneralStatus getStatusFromInt(int code) {
        switch (code) {
            case 0:
                return Removing;
            case 1:
                return Removed;
            case 2:
                return Normal;
            default:
                return Unknown;
        }
    }

    /**
     * Unknown becomes -99, which getStatusFromInt maps back to Unknown, so all four constants
     * survive a round trip; a null status throws.
     */
    public static int statusToInt(CGAccountRemoveGeneralStatus status) {
        switch (status) {
            case Removing:
                return 0;
            case Removed:
                return 1;
            case Normal:
                return 2;
            default:
                return -99;
        }
    }
}
