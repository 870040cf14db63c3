/*
 * Reports a session start as a Core event carrying only the base envelope and properties.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Core 事件 "session_start"：会话开始
 */
public class BiKpiSessionStartEvent extends BiBaseEvent implements Proguard {
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
