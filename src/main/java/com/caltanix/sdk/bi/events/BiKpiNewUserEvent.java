/*
 * Reports a new user as a Core event with only the base envelope and properties.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Core 事件 "new_user"：新用户
 */
public class BiKpiNewUserEvent extends BiBaseEvent implements Proguard {
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
