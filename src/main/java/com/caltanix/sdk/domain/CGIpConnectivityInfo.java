package com.caltanix.sdk.domain;

/**
 * 模块域名都不可用时备用的 IP 与端口
 */
public class CGIpConnectivityInfo {
    public String ip;
    public int port;
}
