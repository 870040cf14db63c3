/*
 * Decides whether consent must be asked, shows a two-button dialog on the UI thread and stores the
 * answer in local storage. The stored answer is the same key the check reads, so once saved the
 * dialog is skipped on later calls. The callback hears OnCMPUINotOpen when skipped, or OnCMPUIOpen
 * and then OnCMPUIClose after a button press. Dialog size comes from the static ratios that
 * setCMPConsentViewSize sets, read when the dialog is shown.
 */
package com.caltanix.sdk.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * GDPR 同意管理（CMP）：配置给出的国家在 GDPR 地区且玩家尚未选择时显示同意弹窗；
 * 选择结果按 IAB TCF 的用途 id（1-11）保存，并把广告个性化（用途 3、4）与广告用户数据（用途 1、7）
 * 写入 SP_FIREBASE_STATUS，供 Adjust 上报
 */
public class CGConsentManager {

    private static final String LOG_TAG = "CGConsentManager";
    private static final String SP_PURPOSE_STATUS = "SP_CMP_PURPOSE_STATUS";
    private static final String SP_FIREBASE_STATUS = "SP_FIREBASE_STATUS";
    /**
     * saveChoice writes purpose ids 1 to 11, all with the same value.
     */
    private static final int PURPOSE_COUNT = 11;

    /** 适用 GDPR 的地区：欧洲经济区、英国与瑞士 */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO", "GB", "CH");

    /**
     * Defaults: 90% of screen width, and height 0 meaning wrap content.
     */
    private static float widthRatio = 0.9f;
    private static float heightRatio = 0;

    /**
     * 各用途 id 的同意状态 {"1":true,...}；尚未选择时为空对象
     */
    public static JSONObject getAllCmpPurposeIdStatus() {
        // A null default means no choice has ever been stored.
        String status = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), SP_PURPOSE_STATUS, null);
        try {
            return status == null ? new JSONObject() : new JSONObject(status);
        } catch (Exception e) {
            // Unparsable stored text reads as empty, which ShowCMPConsentView treats as no choice,
            // so the dialog would show again.
            return new JSONObject();
        }
    }

    /**
     * 需要时显示同意弹窗，结果经 callback 告知
     */
    public static void ShowCMPConsentView(final ICMPCallback callback) {
        // A null country becomes empty and matches no GDPR entry; lower-case codes match after
        // upper-casing, e.g. "fr" becomes "FR".
        String country = ContextConstantUtils.country_code == null ? "" : ContextConstantUtils.country_code.toUpperCase(Locale.ROOT);
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // Skipped when there is no activity, the country is outside the list, or any purpose is
        // already stored.
        if (activity == null || !GDPR_COUNTRIES.contains(country) || getAllCmpPurposeIdStatus().length() > 0) {
            log("consent view not shown, country:" + country);
            callback.OnCMPUINotOpen();
            return;
        }
        // Dialog work is posted to the UI thread, so OnCMPUIOpen arrives after this method has
        // returned.
        activity.runOnUiThread(() -> {
            // One listener serves both buttons: the positive button saves true, the negative saves
            // false.
            DialogInterface.OnClickListener choice = (dialog, which) -> {
                // saveChoice catches its own errors, so OnCMPUIClose fires even when nothing was
                // stored.
                saveChoice(which == DialogInterface.BUTTON_POSITIVE);
                callback.OnCMPUIClose();
            };
            // Not cancelable, so back or outside touches cannot close it; only a button, which
            // always saves, ends the dialog.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(ResourceUtils.getString(activity, "cg__cmp_title"))
                    .setMessage(ResourceUtils.getString(activity, "cg__cmp_message"))
                    .setPositiveButton(ResourceUtils.getString(activity, "cg__cmp_accept"), choice)
                    .setNegativeButton(ResourceUtils.getString(activity, "cg__cmp_reject"), choice)
                    .setCancelable(false)
                    .create();
            dialog.show();
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Layout is set after show so the size applies to the shown window, e.g. a 1080 px
            // wide screen at 0.9 gives 972 px.
            dialog.getWindow().setLayout((int) (metrics.widthPixels * widthRatio),
                    heightRatio > 0 ? (int) (metrics.heightPixels * heightRatio) : android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            log("consent view shown, country:" + country);
            callback.OnCMPUIOpen();
        });
    }

    /**
     * 弹窗宽高占屏幕的比例（0-1）；高度为 0 时按内容
     */
    public static void setCMPConsentViewSize(float width, float height) {
        // Values are stored as given, without range checks.
        widthRatio = width;
        heightRatio = height;
    }

    private static void saveChoice(boolean accepted) {
        try {
            // The choice is all or nothing: accepting grants all 11 purposes and both ad flags,
            // rejecting denies them all.
            JSONObject purposes = new JSONObject();
            for (int id = 1; id <= PURPOSE_COUNT; id++) {
                purposes.put(String.valueOf(id), accepted);
            }
            JSONObject firebase = new JSONObject();
            firebase.put("adPersonalizationBool", accepted);
            firebase.put("adUserDataBool", accepted);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), SP_PURPOSE_STATUS, purposes.toString());
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), SP_FIREBASE_STATUS, firebase.toString());
            log("consent saved:" + purposes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every message is tagged with ShowCMPConsentView and the [CG-CMP-FUNC] marker, including
     * those from saveChoice.
     */
    private static void log(String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .methodName("ShowCMPConsentView")
                .logLevel(CGLog.LogLevel.d)
                .logs("[CG-CMP-FUNC] " + msg)
                .build());
    }
}
