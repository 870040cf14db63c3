/*
 * Holds the enabled SDK modules keyed by name and fans each SDK event out to them. The two social
 * methods pick the module whose key, lowercased, equals social. Every other method calls the
 * matching BaseModule method on every registered module. Because the map is a ConcurrentHashMap,
 * modules can be added or removed during a broadcast without a ConcurrentModificationException,
 * and the order of visits is not defined. No method catches exceptions, so a module that throws
 * stops the rest from receiving that event.
 */
package com.caltanix.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 描述: 根据模块 名字列表分发的方法，各模块实现的方法
 */
public class EnabledModules extends ConcurrentHashMap<String, BaseModule> implements Proguard {



    /**
     * Each module gets the same uid, in the map's iteration order, which need not match the order
     * in which modules were added.
     */
    public void onNewUser(String uid) {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onNewUser(uid);
        }
    }

    public void onUserLogin(String uid){
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onUserLogin(uid);
        }
    }

    public void onUserLogout() {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onUserLogout();
        }
    }

    /**
     * The same params map goes to every module, so a module that changes it affects the modules
     * visited after it.
     */
    public void logCommonEvent(String eventName, Map<String, String> params) {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().logCommonEvent(eventName, params);
        }
    }

    public void onSocialLogin(String type, CGCallback callback) {
        //只有Social module 会处理
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            // The key is lowercased before comparing, so Social and SOCIAL both match. break stops
            // after the first match, so at most one module handles the login. With no such key
            // nothing is called, and this code never invokes the callback.
            if (kv.getKey().toLowerCase(Locale.getDefault()).equals("social")) {
                kv.getValue().onSocialLogin(type, callback);
                break;
            }
        }
    }

    public void onSocialUserUpdate(String type, CGCallback callback) {
        //只有Social module 会处理
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            // Uses the same lookup and break as onSocialLogin.
            if (kv.getKey().toLowerCase(Locale.getDefault()).equals("social")) {
                kv.getValue().onSocialUserUpdate(type, callback);
                break;
            }
        }
    }


    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onUserInfoUpdate(userInfo);
        }
    }

    /**
     * The purchase and extra JSON objects are passed as the same instances to each module.
     */
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extre) {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onPayment(productId, orderId, throughCargo, purchaseData, extre);
        }
    }

    public void onSessionStart() {
        for (Map.Entry<String, BaseModule> moduleKv : entrySet()) {
            moduleKv.getValue().onSessionStart();
        }
    }

    public void onSessionEnd() {
        for (Map.Entry<String, BaseModule> moduleKv : entrySet()) {
            // Forwards to BaseModule.onSesseionEnd, the name that class declares.
            moduleKv.getValue().onSesseionEnd();
        }
    }

    public void onTraceData(String category, JSONObject data, int channel) {
        for (Map.Entry<String, BaseModule> moduleKv : entrySet()) {
            moduleKv.getValue().onTraceData(category, data, channel);
        }
    }


    public void onStart() {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onStart();
        }
    }

    public void onResume() {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onResume();
        }
    }

    public void onPause() {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onPause();
        }
    }

    public void onStop() {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onStop();
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onDestroy();
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Map.Entry<String, BaseModule> kv : entrySet()) {
            kv.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (Map.Entry<String, BaseModule> moduleKv : entrySet()) {
            moduleKv.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    /**
     * Forwards the connectivity flag to each module's netWorkConnection method.
     */
    public void onNetWorkConnect(final boolean Connect) {
        for (Map.Entry<String, BaseModule> moduleKv : entrySet()) {
            moduleKv.getValue().netWorkConnection(Connect);
        }
    }

}
