package com.caltanix.sdk.unity3d.core;

/**
 * Unity 侧实现的回调：SDK 的结果以 JSON 字符串返回，callback_function_name 指明 C# 处理方法
 */
public interface CGSDKUnityCallBack {
    void onCommonResult(String json);
}
