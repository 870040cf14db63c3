/*
 * Holds one module's domain-check settings and state: the candidate domains, the callback that
 * gets the result, a flag for a check in progress, the start time of the last check, and the
 * minimum gap and per-domain timeout in milliseconds, with defaults of 60000 and 3000.
 */
package com.caltanix.sdk.domain;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一个模块的域名连通性检测信息
 */
public class CGDomainConnectivityInfo {
    public String moduleName;
    public List<String> domainList;
    public CGDomainConnectivityCheckCallback checkCallback;
    /** 是否正在检测 */
    public AtomicBoolean isChecking = new AtomicBoolean(false);
    /** 上次开始检测的时间（毫秒） */
    public long timestampInteger;
    /** 两次检测的最小间隔（毫秒） */
    public long intervalTime = 60000;
    /** 单个域名的连接超时（毫秒） */
    public int maximumTime = 3000;

    /**
     * Keeps the given list by reference, so later changes to that list are seen here.
     */
    public CGDomainConnectivityInfo(List<String> domainList, String moduleName, CGDomainConnectivityCheckCallback checkCallback) {
        this.domainList = domainList;
        this.moduleName = moduleName;
        this.checkCallback = checkCallback;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }
}
