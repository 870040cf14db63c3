package com.caltanix.sdk.rum;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 直接投递（不经采样与信封）的 RUM 通道；Payment 的条目进 RUM_PAYMENT 队列
 */
public enum RumChannel implements Proguard {
    Payment
}
