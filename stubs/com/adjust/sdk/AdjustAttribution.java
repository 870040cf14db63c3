/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: the
 * attribution of this install, as a test sets it.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public Double costAmount;
    public String costCurrency;
    public String fbInstallReferrer;

    @Override
    public String toString() {
        return "AdjustAttribution{trackerToken=" + trackerToken + ", trackerName=" + trackerName
                + ", network=" + network + ", campaign=" + campaign + ", adgroup=" + adgroup
                + ", creative=" + creative + ", clickLabel=" + clickLabel + ", adid=" + adid
                + ", costType=" + costType + ", costAmount=" + costAmount
                + ", costCurrency=" + costCurrency + ", fbInstallReferrer=" + fbInstallReferrer + "}";
    }
}
