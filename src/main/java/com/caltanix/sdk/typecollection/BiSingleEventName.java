package com.caltanix.sdk.typecollection;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * SDK 自身的单条 BI 事件。名称是发送队列的前缀与事件名；mtag、mkey 是该事件直接上报时
 * 的 tag 与签名 key（与游戏的 bi_app_tag、bi_app_key 分开）。
 */
public enum BiSingleEventName implements Proguard {
    installed_from_shortlink,
    login_from_shortlink,
    sdk_collection,
    self_attribution_event,
    redeem_shortLink,
    share_shortlink;

    /**
     * SDK 事件共用的签名 key
     */
    private static final String SDK_EVENT_KEY = "caltanix_sdk_event";

    public final String mtag;
    public final String mkey;

    /**
     * Example: share_shortlink gets the mtag "sdk_share_shortlink". The constructor can read
     * SDK_EVENT_KEY only because it is a compile-time constant; an enum constructor may not read
     * other static fields.
     */
    BiSingleEventName() {
        mtag = "sdk_" + name().toLowerCase();
        mkey = SDK_EVENT_KEY;
    }
}
