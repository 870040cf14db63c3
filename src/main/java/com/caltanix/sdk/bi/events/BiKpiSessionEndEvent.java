/*
 * Reports the end of a session as a Core event.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Core 事件 "session_end"：会话结束，带会话时长（毫秒）
 */
public class BiKpiSessionEndEvent extends BiBaseEvent implements Proguard {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        // The session length is read once, at construction.
        properties.addProperty("session_length", CGSDKBiSession.getSessionLength());
    }
}
