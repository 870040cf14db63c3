/*
 * Carries a request URL and a short-link type, set only through the nested Builder; neither setter
 * checks its argument, so either value may stay null.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

public class CGShortLinkMonitorPayloadConfig {

    private String mRequestUrl = null;
    private CGBuildShortLinkType mType = null;
    public String getRequestUrl(){
        return this.mRequestUrl;
    }
    public CGBuildShortLinkType getType(){
        return this.mType;
    }

    private CGShortLinkMonitorPayloadConfig(){
    }

    /**
     * Each setter overwrites the previous value and returns the builder for chaining.
     */
    public static class Builder {
        private CGShortLinkMonitorPayloadConfig config;

        public Builder() {
            this.config = new CGShortLinkMonitorPayloadConfig();
        }

        public Builder requestUrl(String url) {
            this.config.mRequestUrl = url;
            return this;
        }

        public Builder type(CGBuildShortLinkType type) {
            this.config.mType = type;
            return this;
        }

        /**
         * Returns the builder's own instance, so setters called after build still change it.
         */
        public CGShortLinkMonitorPayloadConfig build() {
            return this.config;
        }
    }

    /**
     * A type that was never set is shown as null.
     */
    @Override
    public String toString() {
        return String.format("type:%s,requestUrl:%s", getType(),getRequestUrl());
    }
}
