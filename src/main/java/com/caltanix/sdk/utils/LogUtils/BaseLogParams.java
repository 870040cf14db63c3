package com.caltanix.sdk.utils.LogUtils;

/**
 * 日志参数基类
 */
public class BaseLogParams {
}
