/*
 * Base class for payment channel helpers: initialize must be implemented and may throw, while the
 * pause, resume, destroy, login, logout and activity-result hooks are empty so a channel overrides
 * only what it uses.
 */
package com.caltanix.sdk.payment;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Payment 模块的 helper（支付渠道）基类：CGPayment 按配置的 adapters 反射创建
 * com.caltanix.sdk.payment.&lt;name&gt;.CG&lt;Name&gt;Helper，以其配置初始化，并把生命周期和用户事件转给它；
 * 子类按需覆写
 */
public abstract class BasePaymentHelper {

    /**
     * 以 helper 自己的配置（payment 配置中以其名字为键的对象）初始化
     */
    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
