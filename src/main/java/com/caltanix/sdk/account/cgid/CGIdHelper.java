package com.caltanix.sdk.account.cgid;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.webresource.CGWebResourceManager;
import com.google.gson.Gson;

/**
 * CGID state of the account module: the CGID config (web resource and server URL), the player's
 * CGID profile kept in local storage, the CGID events of the session, and the CGID web page
 * (CGIdWebViewDialog), which gets the events meant for it while it is open.
 */
public class CGIdHelper {

    private static final String LOG_TAG = "CGIdHelper";
    private static final String CGID_INFO = "cgid_info";

    private static final CGIdHelper instance = new CGIdHelper();

    private String cgidResourceUrl;
    private String cgidSeverUrl;
    private CGIDInfoBean localCGIDInfo;
    private CGIDInfoBean cgidInfoBeanRegister;
    private CGIdWebViewDialog dialog;

    private CGIdHelper() {
    }

    public static CGIdHelper getInstance() {
        return instance;
    }

    /**
     * Turns CGID on with the account config's cgid_resource_url and cgid_sever_url.
     */
    public void CaltaNixCgidInited(String resourceUrl, String serverUrl) {
        this.cgidResourceUrl = resourceUrl;
        this.cgidSeverUrl = serverUrl;
        log("CaltaNixCgidInited", "resource:" + resourceUrl + ", server:" + serverUrl);
    }

    /**
     * Base URL of the CGID server; null until CGID is initialised.
     */
    public String getCgidSeverUrl() {
        return cgidSeverUrl;
    }

    public CGIDInfoBean getLocalCGIDInfo() {
        // Loaded from storage at most once while a value exists. When storage is empty, null is
        // returned and the next call reads storage again.
        if (localCGIDInfo == null) {
            String json = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), CGID_INFO, "");
            if (!TextUtils.isEmpty(json)) {
                localCGIDInfo = new Gson().fromJson(json, CGIDInfoBean.class);
            }
        }
        return localCGIDInfo;
    }

    public void setLocalCGIDInfo(CGIDInfoBean info) {
        localCGIDInfo = info;
        // Null wipes the stored copy as well, so a later getLocalCGIDInfo cannot reload the old
        // profile.
        if (info == null) {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), CGID_INFO);
        } else {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), CGID_INFO, info.toJsonString());
        }
    }

    public void clearLocalCGidInfo() {
        setLocalCGIDInfo(null);
    }

    /**
     * The local player's CGID, or "" when there is none.
     */
    public String getCgid() {
        CGIDInfoBean info = getLocalCGIDInfo();
        // Never null: a missing profile or missing cgid both give "", which is what CGIDRequest
        // receives.
        return info == null || info.cgid == null ? "" : info.cgid;
    }

    /**
     * The logged-in passport account now has another CGID than the one stored.
     */
    public void CaltaNixCgidSwitch(String cgidInfoJson) {
        log("CaltaNixCgidSwitch", cgidInfoJson);
    }

    /**
     * Asks the CGID server for the player's unread messages.
     */
    public void unreadMessage() {
        CGIDRequest.unreadMessage(getCgid(), new CGIDRequest.Callback() {
            @Override
            public void callback(String data) {
                log("unreadMessage", data);
            }
        });
    }

    /**
     * Opens the CGID web page (the web resource of app "cgid") over the current activity.
     */
    public void showWebView() {
        // The activity is read on the calling thread, before posting. The dialog is created for
        // that activity even if another one becomes current first.
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check and the creation both run on the UI thread, so repeated calls open at
                // most one page.
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                String url = CGWebResourceManager.getWebResourcePathWithWebAppName("cgid");
                log("showWebView", url);
                dialog = new CGIdWebViewDialog(activity, url);
                dialog.show();
            }
        });
    }

    /**
     * Closes the CGID web page.
     */
    public void closeWebView() {
        // The field is cleared at once, so the forwarding methods below stop reaching this page
        // before it is actually dismissed.
        final CGIdWebViewDialog open = dialog;
        dialog = null;
        if (open != null) {
            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    open.dismiss();
                }
            });
        }
    }

    /**
     * The page was shown.
     */
    public void CaltaNixUIShow() {
        log("CaltaNixUIShow", getCgid());
    }

    /**
     * The page asked to close, with its close type.
     */
    public void setCGIDUIClose(int closeType) {
        log("setCGIDUIClose", String.valueOf(closeType));
    }

    /**
     * The page logged out of its CGID.
     */
    public void CaltaNixCgidLogout() {
        log("CaltaNixCgidLogout", "");
    }

    /**
     * The page finished loading.
     */
    public void clearLoadFailCount() {
        log("clearLoadFailCount", "");
    }

    /**
     * The page is shown: its unread messages are being read.
     */
    public void removeUnreadMessage() {
        log("removeUnreadMessage", getCgid());
    }

    /**
     * A CGID that the page registered for another passport account than the one logged in.
     */
    public void setCgidInfoBeanRegister(CGIDInfoBean info) {
        cgidInfoBeanRegister = info;
        log("setCgidInfoBeanRegister", info == null ? "" : info.toJsonString());
    }

    /**
     * The passport account logged out: the CGID of that account no longer applies, and the open
     * page is told.
     */
    public void fpidLogout() {
        log("fpidLogout", getCgid());
        // Every forward to the page does nothing while no page is open, so an event that arrives
        // then is only logged.
        if (dialog != null) {
            dialog.fipdLogout();
        }
    }

    /**
     * Result of a switch to a CGID account ("1" done, "0" failed), for the page that asked for it.
     */
    public void sendMessageSwitchResult(String success, CGError error) {
        log("sendMessageSwitchResult", success + (error == null ? "" : " " + error.toJsonString()));
        // A result that arrives after the page has closed is logged and then dropped.
        if (dialog != null) {
            dialog.cgidSwitchCallback(success, error);
        }
    }

    public void appStatusChange(boolean foreground) {
        log("appStatusChange", String.valueOf(foreground));
        if (dialog != null) {
            dialog.appStatusChange(foreground);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode + " " + resultCode);
        if (dialog != null) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static void log(String method, String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .methodName(method)
                .logLevel(CGLog.LogLevel.d)
                .logs(msg)
                .build());
    }
}
