/*
 * Shows the dialog that lets a signed-in user withdraw a pending account deletion, running on the
 * UI thread of the current activity. It checks the IS_CHINA flag, login state, the stored general
 * removal status and the cached deletion details. Any failed check sends an error bean to
 * CGRemoveAccountManager.onRevokeAccountRemovalCallback and a report through reportToRum. When all
 * checks pass, a two-button dialog either reports a user cancel or asks the manager to revoke the
 * removal and forwards its result.
 */
package com.caltanix.sdk.account.removal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;

public class CGRemovalAccountDialogUtils {

    public static void showRevokeAccountView() {
        // Without a current activity the method returns silently: no dialog, no callback and no
        // report.
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Everything below touches views and shows a Dialog, so it is posted to the activity's
        // main thread; the method itself returns at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When IS_CHINA is false the revoke view is not offered: the callback gets
                // CGMethodNotImplemented, while the report is tagged ParamsError.
                if (!ContextConstantUtils.IS_CHINA) {
                    // Each failure bean has the same shape: the current user id, Unknown general
                    // status, REMOVE_STATUS_UNKNOW and the specific error.
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                    accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                    accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOW;
                    accountRemovalBean.error = CGError.CGMethodNotImplemented;
                    CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView start Request ,But the Chinese version does not support it :" + accountRemovalBean.error.toJsonString(), null, CGError.ParamsError);
                    CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                    return;
                }
                // Removal only applies to a signed-in user; otherwise the flow ends with
                // UserNotLoggedIn.
                if (!CGAccount.getInstance().isUserLoggedIn()) {
                    CGError error = CGError.UserNotLoggedIn;
                    CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView error:" + error.toJsonString());

                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                    accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                    accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOW;
                    accountRemovalBean.error = error;
                    CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                    return;
                }
                // The status defaults to 2 (Normal) when nothing is stored, so an account with no
                // recorded status fails the check below. Only a stored 0, Removing, lets the
                // dialog open; a stored 1 maps to Removed and ends with CurrentAccountStatus.
                int statusCode = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "remove_status_code_general", 2);
                if (!CGAccountRemoveGeneralStatus.Removing.equals(CGAccountRemoveGeneralStatus.getStatusFromInt(statusCode))) {
                    CGError error = CGAccountError.CurrentAccountStatus();
                    CGRemoveAccountManager.getInstance().reportToRum("revokeAccountRemoval error:" + error.toJsonString(), null, error);
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                    accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                    accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOW;
                    accountRemovalBean.error = error;
                    CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                    return;
                }
                // The dialog text needs these details; if the manager returns none, the flow ends
                // with MissingDeletionDetails instead of showing empty fields.
                CGAccountRemovalDetailInfo detailInfo = CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
                if (detailInfo == null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                    accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                    accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOW;
                    accountRemovalBean.error = CGAccountError.MissingDeletionDetails();

                    CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView error:" + accountRemovalBean.error.toJsonString(), null, accountRemovalBean.error);
                    CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                    return;
                }
                CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView start:");
                // Html.fromHtml below turns the font tags into colors: deleteTime and
                // applicationTime fill the first two slots as given, and surplusTime is printed as
                // the number of days left.
                String tips = String.format("<font color=#e64340>永久注销时间：%s</font><br/><br/><font color=#878D96>您于%s提交了注销账号的申请，该账号下全部权益和信息将于</font><font color=#e64340>%s</font><font color=#878D96>天后被删除，且无法恢复。</font><br/><br/><font color=#878D96>您是否要撤回注销，继续游玩游戏？</font>", detailInfo.deleteTime, detailInfo.applicationTime, detailInfo.surplusTime);
                // Layout, view ids, strings and styles are looked up by name through
                // ResourceUtils, so these names must match the resources bundled with the app.
                View mDialogView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "dd_common_dialog"), null);
                TextView title_tx = (TextView) mDialogView.findViewById(ResourceUtils.getId(activity, "title_tx"));
                TextView tv_left = (TextView) mDialogView.findViewById(ResourceUtils.getId(activity, "left_tv"));
                TextView tv_right = (TextView) mDialogView.findViewById(ResourceUtils.getId(activity, "right_tv"));
                TextView warning_tx = (TextView) mDialogView.findViewById(ResourceUtils.getId(activity, "warning_tx"));
                mDialogView.findViewById(ResourceUtils.getId(activity, "interval_view"));
                title_tx.setText("提示");
                tv_left.setText("继续注销");
                tv_right.setText(ResourceUtils.getString(activity, "fp__account_revoke"));
                warning_tx.setText(Html.fromHtml(tips));
                // Two styles are used: the fullscreen dialog theme and the window animation
                // applied just below.
                int dialog_fullscreen_res = ResourceUtils.getStyleId(activity, "fp__dialog_fullscreen");
                int style = ResourceUtils.getStyleId(activity, "popwin_anim");
                final Dialog dialog = new Dialog(activity, dialog_fullscreen_res);
                dialog.setContentView(mDialogView);
                dialog.getWindow().setWindowAnimations(style);//添加动画
                // An outside tap cannot close the dialog; the back key counts as the left button, so
                // it ends only through one of the two buttons, and each one reports a callback.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        tv_left.performClick();
                    }
                });
                dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                // Listeners are attached after show, but this still runs on the main thread, so no
                // click can be dispatched before they are set.
                dialog.show();
                // The left button, and through the cancel listener the back key too, keeps the
                // deletion, so the callback gets CGUserCancels before the dialog closes.
                tv_left.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOW;
                        accountRemovalBean.error = CGAccountError.CGUserCancels();
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView continue to log out", null, accountRemovalBean.error);
                        dialog.dismiss();
                    }
                });
                // On the right button the dialog stays open while revokeAccountRemoval runs, and
                // it closes only when that call answers with a non-null bean; a null bean leaves
                // it open with no callback.
                tv_right.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView revokeAccountRemoval");
                        CGRemoveAccountManager.getInstance().revokeAccountRemoval(new CGRemoveAccountManager.RemovalCallBack() {
                            @Override
                            public void callback(AccountRemovalBean bean) {
                                if (bean != null) {
                                    dialog.dismiss();
                                    CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(bean);
                                    // Any error in the returned bean means the revoke failed,
                                    // which picks the failure toast; the bean is passed on to the
                                    // callback either way.
                                    if (bean.error != null) {
                                        ToastUtil.getInstance().toastMessage("账号注销撤回失败!");
                                    } else {
                                        ToastUtil.getInstance().toastMessage("账号注销已撤回!");
                                    }
                                    CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView revokeAccountRemoval callback:" + bean.toJsonString(), null, bean.error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
