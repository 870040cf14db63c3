package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * BI 事件类别：Core 为 KPI 事件，Custom 为游戏自定义事件；名称即发送队列中的前缀
 */
public enum EventTag implements Proguard {
    /**
     * Renaming a constant changes the queue prefix, and so how entries are batched.
     */
    Core, Custom
}
