/*
 * BI settings, filled through the nested Builder; fields never set stay null, and CGBiManager
 * sends nothing while the endpoint is empty.
 */
package com.caltanix.sdk.bi;

/**
 * BI 发送配置：app tag、app key 与上报地址
 */
public class CGBiConfig {
    private String appId;
    private String appKey;
    private String endPoint;

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public static class Builder {
        /**
         * build returns this same instance rather than a copy, so add calls made after build still
         * change the returned config.
         */
        private final CGBiConfig innerConfig = new CGBiConfig();

        public Builder addAppId(String appId) {
            innerConfig.appId = appId;
            return this;
        }

        public Builder addAppKey(String appKey) {
            innerConfig.appKey = appKey;
            return this;
        }

        public Builder addEndPoint(String endPoint) {
            innerConfig.endPoint = endPoint;
            return this;
        }

        public CGBiConfig build() {
            return innerConfig;
        }
    }
}
