/*
 * Builds the core "dsc_data" event from social account data: the social type plus icon, nickname,
 * email and gender.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.StringUtils;

import org.json.JSONObject;

public class BiKpiDscDataEvent extends BiBaseEvent implements Proguard {
    public BiKpiDscDataEvent(
            JSONObject userData) {

        super("dsc_data", EventTag.Core);
        try {
            // social_type is required: without it getString throws and no field is added. The
            // value "fb" is normalised to "facebook".
            String social_type = userData.getString("social_type");
            if (social_type.equals("fb")) {
                social_type = "facebook";
            }
            properties.addProperty("social_type", StringUtils.convertNullToEmpty(social_type));

            // optString yields an empty string for a missing key, so these fields are always
            // present once social_type succeeds.
            String icon = userData.optString("pic");
            properties.addProperty("icon", StringUtils.convertNullToEmpty(icon));

            String name = userData.optString("name");
            properties.addProperty("nick_name", StringUtils.convertNullToEmpty(name));

            String email = userData.optString("email");
            properties.addProperty("email", StringUtils.convertNullToEmpty(email));

            String gender = userData.optString("gender");
            properties.addProperty("gender", StringUtils.convertNullToEmpty(gender));

            // The logged text contains every property, including email and nickname.
            LogUtil.terminal(LogUtil.LogType.d,null,"[dev.tag]"," BiKpiDscDataEvent :" + properties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
