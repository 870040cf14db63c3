/*
 * Holds the identity, endpoint and optional payment and ANR settings that CGRum passes to its send
 * queue. The nested Builder fills one instance field by field, and unset fields stay null or
 * false.
 */
package com.caltanix.sdk.rum;

public class RumConfig {
    private String rumAppid;
    private String rumAppkey;
    private String rumEndpoint;
    private String paymentAppId;
    private String paymentAppKey;
    private String anrAppId;
    private String anrAppKey;
    /**
     * Set to true only through addAnrTraceEnable, which CGRum calls only when an ANR tag and key
     * are present.
     */
    private boolean traceAnrEnable = false;

    public String getRumAppid() {
        return rumAppid;
    }

    public String getRumAppkey() {
        return rumAppkey;
    }

    public String getRumEndpoint() {
        return rumEndpoint;
    }



    public String getPaymentAppId() {
        return paymentAppId;
    }

    public String getPaymentAppKey() {
        return paymentAppKey;
    }

    public String getAnrAppId() {
        return anrAppId;
    }

    public String getAnrAppKey() {
        return anrAppKey;
    }

    public boolean traceAnrEnable() {
        return traceAnrEnable;
    }

    public static class Builder {
        /**
         * The one instance every add call writes into.
         */
        private RumConfig innerConfig;

        public Builder() {
            innerConfig = new RumConfig();
        }

        public Builder addAppId(String appid) {
            innerConfig.rumAppid = appid;
            return this;
        }

        public Builder addAppKey(String appkey) {
            innerConfig.rumAppkey = appkey;
            return this;
        }

        public Builder addEndPoint(String endPoint) {
            innerConfig.rumEndpoint = endPoint;
            return this;
        }


        public Builder addPaymentAppId(String appid) {
            innerConfig.paymentAppId = appid;
            return this;
        }

        public Builder addPaymentAppKey(String appkey) {
            innerConfig.paymentAppKey = appkey;
            return this;
        }

        public Builder addAnrAppId(String appid) {
            innerConfig.anrAppId = appid;
            return this;
        }

        public Builder addAnrAppKey(String appkey) {
            innerConfig.anrAppKey = appkey;
            return this;
        }

        public Builder addAnrTraceEnable(boolean enable) {
            innerConfig.traceAnrEnable = enable;
            return this;
        }

        /**
         * Returns that same instance, not a copy, so add calls made after build() still change the
         * returned config.
         */
        public RumConfig build() {
            return innerConfig;
        }
    }
}
