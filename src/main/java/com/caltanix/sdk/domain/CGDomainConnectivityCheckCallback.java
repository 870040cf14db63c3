package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

/**
 * 域名连通性检测结果：成功时 error 为 null，并给出可用域名或 "ip:port/"
 */
public interface CGDomainConnectivityCheckCallback {
    /**
     * ipPort is given as "ip:port/", with a trailing slash, when the fallback address is used
     * instead of a domain.
     */
    void domainConnectivityCheckCallback(CGError error, String domain, String ipPort);
}
