/*
 * Callback through which a short-link build returns the link or the failure.
 */
package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;

/**
 * 构建短链的结果：成功时 error 为 null
 */
public interface ICGBuildShortLinkResultHandler {

    void OnBuildShortLinkResult(CGError error, String shortLink);
}
