package com.caltanix.sdk.consent;

/**
 * 同意弹窗（CMP）的显示结果
 */
public interface ICMPCallback {
    /** 弹窗已打开 */
    void OnCMPUIOpen();

    /** 无需征求同意（不在 GDPR 地区或已作出选择），弹窗未打开 */
    void OnCMPUINotOpen();

    /** 玩家已作出选择，弹窗已关闭 */
    void OnCMPUIClose();
}
