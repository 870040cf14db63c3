package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * 短链 payload 的结果：成功时 error 为 null，没有 payload 时为 ""
 */
public interface ICGPayLoadResultHandler {

    void OnPayLoadResult(CGError error, String payload, CGBuildShortLinkType type);
}
