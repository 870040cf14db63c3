/*
 * Builds the core "ad_revdata" event with six fields, taken either from a JSONObject or from
 * separate arguments.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

public class BiKpiAdRevenueDataEvent extends BiBaseEvent implements Proguard {
    public BiKpiAdRevenueDataEvent(
            JSONObject adRevenueData){
        super("ad_revdata", EventTag.Core);
        try{
            // getString and getDouble throw on a missing key, so copying stops at the first gap.
            // Example: without "currency", AdUnit_format, publisher_revenue and id are kept, while
            // currency, network_name and ad_source are absent.
            String adUnitFormat = adRevenueData.getString("AdUnit_format");
            properties.addProperty("AdUnit_format", adUnitFormat);

            // org.json's getDouble also accepts numeric strings such as "0.5".
            Double publisherRevenue = adRevenueData.getDouble("publisher_revenue");
            properties.addProperty("publisher_revenue", publisherRevenue);

            String id = adRevenueData.getString("id");
            properties.addProperty("id", id);

            String currency = adRevenueData.getString("currency");
            properties.addProperty("currency",currency);

            String networkName = adRevenueData.getString("network_name");
            properties.addProperty("network_name", networkName);

            String adSource = adRevenueData.getString("ad_source");
            properties.addProperty("ad_source", adSource);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public BiKpiAdRevenueDataEvent(
            String adUnitFormat,
            Double publisherRevenue,
            String id,
            String currency,
            String networkName,
            String adSource){

        super("ad_revdata", EventTag.Core);
        try{
            // A null argument is stored by Gson as JSON null, so all six keys are always present
            // in this form.
            properties.addProperty("AdUnit_format", adUnitFormat);
            properties.addProperty("publisher_revenue", publisherRevenue);
            properties.addProperty("id", id);
            properties.addProperty("currency",currency);
            properties.addProperty("network_name", networkName);
            properties.addProperty("ad_source", adSource);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
