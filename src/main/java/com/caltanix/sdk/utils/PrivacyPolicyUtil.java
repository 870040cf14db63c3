/*
 * Shows a privacy-agreement dialog on the current Activity until the user accepts, stores the
 * choice, and reports it to one listener. showPrivacyPolicyWithAccept runs its work on the UI
 * thread. If acceptance was stored earlier, it calls onProtocolAgree at once. Otherwise it shows
 * an accept/refuse dialog. Refusing opens a confirmation dialog. Confirming there stores the
 * refusal, calls onProtocolDisAgree and closes both dialogs, while cancelling returns to the first
 * dialog. Both dialogs live in static fields shared across calls.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 *	@description:隐私政策
 */
public class PrivacyPolicyUtil {

    private static final String LOG_TAG = "CGSDKPresenter";

    /**
     * onProtocolAgree fires either after the accept button or right away when acceptance is
     * already stored.
     */
    public interface OnApplyForPermissionSdkListener extends Proguard {
        void onProtocolAgree();

        void onProtocolDisAgree();
    }

    /**
     * One listener only; setListener replaces it. When it is null the callbacks are skipped.
     */
    private static OnApplyForPermissionSdkListener listener;

    public static void setListener(OnApplyForPermissionSdkListener listener) {
        PrivacyPolicyUtil.listener = listener;
    }

    /**
     * Reused across calls while its owner Activity stays current.
     */
    public static Dialog mProtocalDialog;
    /**
     * Replaced with a new dialog each time the user refuses.
     */
    public static Dialog secondEnter;

    public static void showPrivacyPolicyWithAccept() {
        // 隐私窗口已经显示则不走流程
        if (ContextConstantUtils.isShowPrivacyWindow) {
            // Returns without notifying the listener.
            return;
        }

        // A current Activity must exist here, or this call throws a NullPointerException.
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Vendor showPrivacyPolicyWithAccept");
                final Activity activity = ContextConstantUtils.getCurrentActivity();
                // Defaults to false, so the dialog appears until acceptance is stored.
                boolean isAgreed = LocalStorageUtils.retrieveBoolean(activity, "user_protocol_agree", false);

                if (!isAgreed) {
                    // The dialog is built once per Activity and reused while that Activity is
                    // current; a recreated or new Activity gets its own.
                    if(mProtocalDialog == null || mProtocalDialog.getOwnerActivity() != activity) {
                        mProtocalDialog = SystemUtil.buildDialog(activity,
                                ResourceUtils.getString(activity, "CenturyGame用户服务协议和隐私政策"),
                                ResourceUtils.getString(activity, "感谢您使用本游戏。您使用本游戏前应当阅读并同意CenturyGame用户服务协议和隐私协议；如您拒绝无法进入游戏。"),
                                "接受", new Runnable() {
                                    @Override
                                    public void run() {
                                        // 用户同意了协议，此后不再提醒
                                        if (mProtocalDialog != null && mProtocalDialog.isShowing()) {
                                            // The check avoids dismissing a dialog that is not on
                                            // screen.
                                            mProtocalDialog.dismiss();
                                        }
                                        LocalStorageUtils.setPrivacyAgreementStatus(activity, true);
                                        // This is the flag read above. Once it is saved, later
                                        // calls skip the dialog and go straight to
                                        // onProtocolAgree.
                                        LocalStorageUtils.save(activity, "user_protocol_agree", true);
                                        if (listener != null) {
                                            listener.onProtocolAgree();
                                        }
                                    }
                                },
                                "拒绝", new Runnable() {
                                    @Override
                                    public void run() {
                                        // The first dialog stays open beneath the confirmation.
                                        showSecondEnter(activity);
                                    }
                                }, 14
                        );
                        mProtocalDialog.setOwnerActivity(activity);
                    }

                    // Stops repeated calls from showing the same dialog twice while it is visible.
                    if(mProtocalDialog!=null && !mProtocalDialog.isShowing()) {
                        mProtocalDialog.show();
                    }


                } else {
                    if (listener != null) {
                        // When acceptance is already stored, every call notifies the listener
                        // without showing anything.
                        listener.onProtocolAgree();
                    }
                }
            }
        });
    }

    private static void showSecondEnter(final Activity activity) {

        // A fresh confirmation dialog is built on every refusal.
        Dialog dialog = SystemUtil.buildDialog(
                activity,
                null,
                ResourceUtils.getString(activity, "确定拒绝CenturyGame用户服务协议和隐私协议，如您拒绝无法进入游戏"),
                "确定",
                new Runnable
                        () {
                    @Override
                    public void run() {
                        // The refusal is saved as the agreement status, and "user_protocol_agree"
                        // is not saved, so the dialog shows again on the next call.
                        LocalStorageUtils.setPrivacyAgreementStatus(activity, false);
                        if (listener != null) {
                            listener.onProtocolDisAgree();
                        }
                        // mProtocalDialog stays in its field after dismissal and is reused on the
                        // next call for the same Activity.
                        if(mProtocalDialog!=null && mProtocalDialog.isShowing()) {
                            mProtocalDialog.dismiss();
                        }
                        if(secondEnter!=null && secondEnter.isShowing()) {
                            secondEnter.dismiss();
                        }
                    }
                },
                "取消",
                new Runnable
                        () {
                    @Override
                    public void run() {
                        // Closes only the confirmation, leaving the first dialog up so the user
                        // can choose again. secondEnter is set before it is shown, so it is not
                        // null when this button runs.
                        secondEnter.dismiss();
                    }
                },
                14
        );

        // Stored before show() so that both button handlers can reach it.
        secondEnter = dialog;
        if (secondEnter!=null) {
            secondEnter.show();
        }
    }

}
