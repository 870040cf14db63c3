package com.caltanix.sdk.firebase;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Firebase 模块的 helper 基类：CGFirebase 按配置的 adapters 反射创建
 * com.caltanix.sdk.firebase.&lt;name&gt;.CG&lt;Name&gt;Helper，以其配置初始化，并把生命周期转给它；
 * 子类按需覆写
 */
public abstract class BaseFirebaseHelper {

    /**
     * 以 helper 自己的配置（firebase 配置中以其名字为键的对象）初始化
     */
    public abstract void initialize(JSONObject helperConfig) throws Exception;

    /**
     * The lifecycle hooks do nothing by default, so a helper overrides only the ones it needs.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
