/*
 * Forwards Unity analytics calls to the CGThinkinggameHelper singleton, turning the JSON property
 * strings that Unity sends into JSONObject before each call. Parse failures are swallowed, so a
 * malformed properties string drops that event or user update, and nothing is reported back.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CGThinkinggameWrapper {
    public static void traceEvent(String eventName, String properties){
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "",
                "[century game] unity CGThinkinggameWrapper traceEvent:" + eventName);
        // Null or empty properties trace the event by name alone rather than failing to parse.
        if (TextUtils.isEmpty(properties)){
            CGThinkinggameHelper.getInstance().TGTrace(eventName);
        }else{
            try {
                JSONObject jsonObject = new JSONObject(properties);
                CGThinkinggameHelper.getInstance().TGTrace(eventName, jsonObject);
            }catch (JSONException ignore){

            }
        }
    }

    //int 0:普通user_set  1:user_setOnce  2:user_add
    public static void userSet(int type, String properties){
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "",
                "[century game] unity CGThinkinggameWrapper userSet:" + properties);
        try {
            JSONObject jsonObject = new JSONObject(properties);
            // Types 0, 1 and 2 select USER_SET, USER_SETONCE and USER_ADD; any other value still
            // parses the JSON but sends nothing.
            switch (type) {
                case 0:
                    CGThinkinggameHelper.getInstance().TGUserSet(jsonObject, CGThinkinggameHelper.SetUserType.USER_SET);
                    break;
                case 1:
                    CGThinkinggameHelper.getInstance().TGUserSet(jsonObject, CGThinkinggameHelper.SetUserType.USER_SETONCE);
                    break;
                case 2:
                    CGThinkinggameHelper.getInstance().TGUserSet(jsonObject, CGThinkinggameHelper.SetUserType.USER_ADD);
                    break;
            }

        }catch (JSONException ignore){

        }
    }

    public static String getDistinctId(){
        return CGThinkinggameHelper.getInstance().getDistinctId();
    }
}
