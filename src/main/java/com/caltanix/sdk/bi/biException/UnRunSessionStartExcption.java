/*
 * Unchecked error for BI use before the session is started; the no-argument form carries a fixed
 * message and logs it on construction, even if never thrown.
 */
package com.caltanix.sdk.bi.biException;

import com.caltanix.sdk.utils.LogUtil;

public class UnRunSessionStartExcption extends RuntimeException {
    public UnRunSessionStartExcption(String detailMessage) {
        super(detailMessage);
    }
    public UnRunSessionStartExcption() {
        super("century game SDK.startGameServer() 方法没有被调用，bi无法使用");
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "UnRunSessionStartExcption", "error:CGSDK.startGameServer()方法没有被调用，bi无法使用。该方法需要游戏角色进入游戏后调用一次");
    }
}
