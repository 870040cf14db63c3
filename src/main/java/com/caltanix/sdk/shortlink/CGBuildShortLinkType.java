/*
 * Selects the provider, Adjust, Facebook or Firebase, for a short-link operation.
 */
package com.caltanix.sdk.shortlink;

/**
 * 短链类型：决定构建参数、payload 的取法与回调的分发
 */
public enum CGBuildShortLinkType {
    CGBuildShortLinkTypeAdjust,
    CGBuildShortLinkTypeFacebook,
    CGBuildShortLinkTypeFirebase
}
