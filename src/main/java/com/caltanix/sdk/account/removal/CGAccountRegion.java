/*
 * Converts between the two account regions and their integer codes: code 1 is China, and every
 * other code, 0 or not, falls back to Global.
 */
package com.caltanix.sdk.account.removal;

public enum CGAccountRegion {
    /**
     * 国际
     */
    CGAccountRegionGlobal,
    /**
     * 国内
     */
    CGAccountRegionChina;

    public static CGAccountRegion getRegion(int code) {
        switch (code) {
            case 1:
                return CGAccountRegionChina;
            default:
                return CGAccountRegionGlobal;
        }
    }


    /**
     * A null region throws NullPointerException at the switch.
     */
    public static int regionToInt(CGAccountRegion region) {
        switch (region) {
            case CGAccountRegionChina:
                return 1;
            default:
                return 0;
        }
    }
}
