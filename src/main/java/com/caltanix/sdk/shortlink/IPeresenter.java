/*
 * Short-link operations the manager forwards: register a payload handler, build a link with a
 * result handler, fetch a payload fresh or from cache for a link type, parse a delayed deep-link
 * URI, and the resume and destroy lifecycle steps.
 */
package com.caltanix.sdk.shortlink;

import android.net.Uri;

import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;

/**
 * CGShortLinkManager 所转发的短链操作
 */
public interface IPeresenter {

    void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler handler);

    void buildShortLinkWithConfig(CGShortLinkBaseConfig config, ICGBuildShortLinkResultHandler handler);

    void getPayloadWithType(CGBuildShortLinkType type);

    void getPayloadWithCache(CGBuildShortLinkType type);

    void parseDelayDeeplinkPayload(Uri uri);

    void onResume();

    void onDestroy();
}
