/*
 * Creates a traceable RUM event from a name, optionally merging members supplied by the caller
 * into the base properties and choosing a RumType other than the default.
 */
package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.google.gson.JsonObject;

public class RumTraceNormalEvent extends RumBaseEvent implements Proguard{
    public RumTraceNormalEvent(String name){
        super(name);
    }

    public RumTraceNormalEvent(String name, JsonObject extraParams) {
        super(name);
        if (null != extraParams) {
            try {
                // Each extra member is copied into properties after the base fields are set, so a
                // key such as os in extraParams replaces the base value. A failure on one key
                // skips only that key.
                if (extraParams.size() > 0) {
                    for (String key : extraParams.keySet()) {
                        try {
                            this.properties.add(key, extraParams.get(key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public RumTraceNormalEvent(String name, JsonObject extraParams, CGRumImpl.RumType type) {
        super(name);
        // mType is set before the extras are merged; trace() later passes it on with the event.
        this.mType = type;
        if (null != extraParams) {
            try {
                if (extraParams.size() > 0) {
                    for (String key : extraParams.keySet()) {
                        try {
                            this.properties.add(key, extraParams.get(key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
