/*
 * Turns a caller's Gson object into a BI event by copying every top-level key into the inherited
 * properties. It is tagged Custom unless a tag is passed; a failure on one key is caught and the
 * copy continues.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Set;

public class BiCustomEvent extends BiBaseEvent implements Proguard {
    /**
     * Same copy loop as the two-argument form, but with a caller-chosen tag.
     */
    public BiCustomEvent(String eventName,EventTag eventTag,JsonObject paramsJson){
        super(eventName, eventTag);
        Set<String> keys = paramsJson.keySet();
        Iterator<String> keysItr = keys.iterator();
        while(keysItr.hasNext()){
            String key = keysItr.next();
            try {
                properties.add(key,paramsJson.get(key));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The tag is fixed to Custom.
     */
    public BiCustomEvent(String eventName,JsonObject paramsJson){
        super(eventName, EventTag.Custom);
        Set<String> keys = paramsJson.keySet();
        Iterator<String> keysItr = keys.iterator();
        while(keysItr.hasNext()){
            String key = keysItr.next();
            try {
                properties.add(key,paramsJson.get(key));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
