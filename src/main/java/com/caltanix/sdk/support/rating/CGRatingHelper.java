/*
 * Drives app-rating prompts as a process-wide singleton that initialize configures once.
 * Initialization stores the package name from the config and starts an asynchronous Google Play
 * in-app review request, whose result later lets inAppReview launch the review flow. showRateAlert
 * passes the store URL, theme and button flags to RateReviewFragment as extras on the current
 * activity's intent, then shows a cached dialog. gotoRating opens the store page directly.
 * showRateAlert, gotoRating and inAppReview each log and return early until initialize has run.
 */
package com.caltanix.sdk.support.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.support.rating.ui.RateReviewFragment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGRatingHelper extends BaseSupportHelper {
    private static final String LOG_TAG = CGRatingHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.12.0", 0);

    /**
     * Callbacks that RateReviewFragment's buttons fire, each with a fixed message: rate, feedback,
     * or close.
     */
    public interface OnAlertToRateListener {
        void onFeedbackAction(String message);
        void onCloseUIAction(String message);
        void onRateAction(String message);
    }

    /**
     * Created eagerly, so every caller shares one helper and its state for the life of the
     * process.
     */
    private static final CGRatingHelper instance = new CGRatingHelper();
    private RateReviewFragment mFragment = null;
    /**
     * Static, so a listener or theme set once applies to every dialog built afterwards.
     */
    private static OnAlertToRateListener rateListener = null;
    private static String mRatingTheme = null;
    private static String RATE_URL= "https://play.google.com/store/apps/details?id=";
    /**
     * Set from the "pkgname" config entry and compared with the running app's package to decide
     * whether the dialog offers a rate button.
     */
    private String mPkgName;
    /**
     * Once true, it stays true, because the support lookup runs only while this is false.
     */
    private boolean helpEnabled;
    private boolean ismoduleInitialized = false;

    private ReviewManager mInAppReviewManager;
    /**
     * Stays null until the asynchronous review request in initialize succeeds.
     */
    private ReviewInfo mReviewInfo;

    private CGRatingHelper() {}

    public static CGRatingHelper getInstance() {
        return instance;
    }

    /**
     * The config must contain "pkgname": JSONObject.getString throws when the key is missing, and
     * the initialized flag then stays false.
     */
    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                .logLevel(CGLog.LogLevel.d)
                .logs("caltanix rating init!")
                .build());
        mPkgName = jsonObject.getString("pkgname");
        mInAppReviewManager = ReviewManagerFactory.create(ContextConstantUtils.getCurrentActivity());
        // The request completes later on its listener, so initialize returns before the review
        // info is known.
        Task<ReviewInfo> request = mInAppReviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("request.addOnCompleteListener success")
                            .build());
                    // We got the ReviewInfo object
                    mReviewInfo = task.getResult();
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("flow.addOnCompleteListener failed")
                            .build());
                }
            } catch (Exception e) {
                // A failure inside the listener is swallowed, leaving the review info null.
                e.fillInStackTrace();
            }
        });

        // Set without waiting for the review request, so inAppReview can still find the review
        // info null just after initialize.
        ismoduleInitialized = true;
    }

    /**
     * The dialog reads the listener once, when it is constructed, so a listener registered later
     * reaches only dialogs built after that.
     */
    public void registerRateListener(final OnAlertToRateListener listener) {
        rateListener = listener;
    }

    public OnAlertToRateListener getRateListener() {
        return rateListener;
    }

    /**
     * Dropping the cached dialog makes the next showRateAlert build a new one that reads the new
     * theme.
     */
    public void setRateTheme(String theme) {
        mRatingTheme = theme;
        if(mFragment != null){
            mFragment = null;
        }
    }

    /**
     * Checks the support helper registered under "helpshift" to decide whether to offer a feedback
     * button, builds the store URL from the given package name, and shows the dialog.
     */
    public void showRateAlert(String pkgname) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "showRateAlert")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited")
                    .build());
            return;
        }
        if (!helpEnabled) {
            helpEnabled = CGSupport.getInstance().isHelperEnabled("helpshift");
        }
        // Appends the package name to the store-listing prefix, so "com.example.game" yields that
        // prefix followed by "com.example.game".
        String rateUrl = RATE_URL + pkgname;
        startRateFragment(rateUrl);
    }

    /**
     * Opens the store listing at once, with no dialog, and reports the "reviewed" response.
     */
    public void gotoRating(String pkgname) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "gotoRating")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited")
                    .build());
            return;
        }
        String rateUrl = RATE_URL + pkgname;
        rateUrl = rateUrl.trim();
        gotoRateApp(rateUrl);
        sendActionEvent("reviewed");
    }

    /**
     * Needs both the review manager and the review info that the request in initialize returns,
     * and logs and returns when either is missing.
     */
    public void inAppReview(final Activity activity){
        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited")
                    .build());
            return;
        }
        if (mInAppReviewManager == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating mInAppReviewManager isn null")
                    .build());
            return;
        }

        if (mReviewInfo == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating mReviewInfo isn null")
                    .build());
            return;
        }

        // The review flow is launched on the UI thread of the given activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInAppReviewManager.launchReviewFlow(activity, mReviewInfo).addOnCompleteListener(task -> {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("flow.addOnCompleteListener success")
                            .build());
                });
            }
        });
    }

    /**
     * Uses the current activity's intent as a channel: RateReviewFragment reads these extras when
     * it is constructed, so they must be written before the fragment is created.
     */
    private void startRateFragment(String url) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url.trim()));
        }
        // Written whether or not the URL is usable.
        currentActivity.getIntent().putExtra("helpEnabled", helpEnabled);

        // The dialog appears only when the URL is non-empty and some installed activity can handle
        // it; otherwise nothing is shown.
        if ((!TextUtils.isEmpty(url)) &&
                (intent.resolveActivity(currentActivity.getPackageManager()) != null)
        ) {
            currentActivity.getIntent().putExtra("url", url);
            if (mRatingTheme != null) {
                currentActivity.getIntent().putExtra("theme", mRatingTheme);
            }
            // The rate button is enabled only when the running app is the package named in the
            // init config.
            if (currentActivity.getPackageName().equals(mPkgName)) {
                currentActivity.getIntent().putExtra("rateEnabled", true);
            }

            // A cached fragment keeps the extras it read when it was built, so later URL or flag
            // changes show only after setRateTheme or onDestroy clears it.
            if (mFragment == null) {
                mFragment = new RateReviewFragment(currentActivity);
            }
            mFragment.showDialog();
        }
    }

    /**
     * Opens the URL only when it is non-empty and an activity resolves for it.
     */
    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if ((intent.resolveActivity(currentActivity.getPackageManager()) != null)) {
                currentActivity.startActivity(intent);
            }
        }
    }

    /**
     * Builds the event properties: type is fixed to "periodic" and response comes from the caller.
     */
    void sendActionEvent(String response) {
        Map<String, String> eventProperty = new HashMap<String, String>();
        eventProperty.put("type", "periodic");
        eventProperty.put("response", response);
    }

    /**
     * Hides the dialog but keeps the fragment, so the next showRateAlert reuses it.
     */
    @Override
    public void onStop() {
        if (mFragment != null) {
            mFragment.dismiss();
        }
    }

    /**
     * Drops the fragment so that the next showRateAlert builds a new one from the activity that is
     * current then.
     */
    @Override
    public void onDestroy() {
        if (mFragment != null) {
            mFragment = null;
        }
    }
}
