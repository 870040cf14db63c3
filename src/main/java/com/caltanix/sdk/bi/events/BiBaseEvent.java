/*
 * Base of each BI event: the constructor fixes the envelope once from CGBiDataMsg with the event
 * name and a timestamp, subclasses add fields to properties in their own constructors, and
 * toString merges both into the message text; trace hands the event to CGBi.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * BI 事件基类：属性以设备、应用与归因数据为底，外层为 CGBiDataMsg 的公共信封
 * （data_version、session_id、app_id、ts、event、user_id）
 */
public abstract class BiBaseEvent implements Proguard {
    private final EventTag eventTag;
    private final JsonObject attributes;
    /**
     * Protected so subclass constructors can add their fields before the event is traced.
     */
    protected JsonObject properties;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventTag = eventTag;
        long ts = SystemUtil.getAppLiveTime();
        // A zero or negative app live time falls back to wall-clock milliseconds.
        if (ts <= 0) {
            ts = System.currentTimeMillis();
        }
        // Reparsing the text gives this event its own Gson JsonObject, separate from the object
        // CGBiDataMsg returned.
        attributes = JsonParser.parseString(CGBiDataMsg.getBiAttributionData(eventName, ts).toString()).getAsJsonObject();
        properties = CGBiDataMsg.getSelfAttributionBaseData();
    }

    public JsonObject getProperties() {
        return properties;
    }

    public JsonObject getAttributes() {
        return attributes;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    public void trace() {
        CGBi.getInstance().traceEvent(this);
    }

    /**
     * 完整的上报消息：信封内嵌 properties
     */
    @Override
    public String toString() {
        // The envelope is copied so building a message never adds properties to attributes itself.
        JsonObject message = attributes.deepCopy();
        message.add("properties", properties);
        return message.toString();
    }
}
