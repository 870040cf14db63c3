/*
 * Builds and shows the rating prompt as an AlertDialog, configured from extras that CGRatingHelper
 * places on the host activity's intent. The constructor captures the registered listener and
 * builds the dialog at once, so the extras must already be set. Each button records a response and
 * reports a rate, feedback or close action to the listener. The rate button opens the store URL;
 * the feedback button calls a support helper's showConversation through reflection. Also holds
 * helpers that resolve the game language and assemble user metadata and tags from the current
 * user.
 */
package com.caltanix.sdk.support.rating.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RateReviewFragment {
    private static final String TAG = "RateReviewFragment";
    /**
     * Action codes that sendActionNotification maps to listener callbacks.
     */
    private static final int ACTION_RATE = 101;
    private static final int ACTION_FEEDBACK = 102;
    private static final int ACTION_CLOSE = 103;

    Context mContext;
    String mUrl;
    String customTheme;
    boolean helpEnabled;
    boolean rateEnabled;
    AlertDialog mDialog = null;
    /**
     * Captured once in the constructor, so a listener registered afterwards is not seen by this
     * instance.
     */
    CGRatingHelper.OnAlertToRateListener mListener;

    /**
     * The context must be an Activity, because onCreateDialog casts it to read the intent extras.
     */
    public RateReviewFragment(Context context) {
        this.mContext = context;
        this.mListener = CGRatingHelper.getInstance().getRateListener();
        onCreateDialog();
    }

    /**
     * Skips the call when the dialog is already visible, so repeated calls do not stack dialogs.
     */
    public void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * When the intent has no extras, the URL and theme stay null and both flags stay false, so the
     * dialog gets only the close button.
     */
    public void onCreateDialog() {
        Activity activity = (Activity) mContext;
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            mUrl = bundle.getString("url");
            customTheme = bundle.getString("theme");
            helpEnabled = bundle.getBoolean("helpEnabled");
            rateEnabled = bundle.getBoolean("rateEnabled");
        }
        mDialog = initAlertDialog(activity);
    }

    /**
     * Has the same effect as the close button: it records "later" and reports the close action.
     */
    public void cancel() {
        sendActionEvent("later");
        sendActionNotification(ACTION_CLOSE);
    }

    /**
     * Builds the dialog with a positive button only when rate is enabled, a neutral button only
     * when help is enabled, and always a negative close button.
     */
    private AlertDialog initAlertDialog(final Context activity) {

        int mRateStyleId;
        AlertDialog.Builder builder;
        // The style is looked up only for a non-null theme name, and it is used only when the
        // lookup returns a positive resource id; otherwise the default dialog style applies.
        if (customTheme != null && (mRateStyleId = ResourceUtils.getStyleId(activity, customTheme)) > 0) {
            builder = new AlertDialog.Builder(activity, mRateStyleId);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setMessage(ResourceUtils.getStringId(activity, "cg__rate_desc"));
        mDialog = builder.create();
        mDialog.setTitle(ResourceUtils.getStringId(activity, "cg__rate_title"));
        // Taps outside the dialog do not close it, so it closes only through a button or cancel.
        mDialog.setCanceledOnTouchOutside(false);

        if (rateEnabled) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    activity.getResources().getString(ResourceUtils.getStringId(activity, "cg__rate_appstore")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // With no URL the listener still gets the rate action, but no store
                            // page opens and no response is recorded.
                            if (TextUtils.isEmpty(mUrl)) {
                                sendActionNotification(ACTION_RATE);
                                return;
                            }
                            mUrl = mUrl.trim();
                            if (!TextUtils.isEmpty(mUrl)) {
                                gotoRateApp(mUrl);
                            }
                            sendActionEvent("reviewed");
                            sendActionNotification(ACTION_RATE);
                        }
                    }
            );
        }
        if (helpEnabled) {
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    activity.getResources().getString(ResourceUtils.getStringId(activity, "cg__rate_feedback")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendActionEvent("feedback");
                            sendActionNotification(ACTION_FEEDBACK);
                            try {
                                // Looks up the helper class by name at run time; a missing class
                                // or method is caught below, so the feedback button still closes
                                // the dialog without failing.
                                Object helpShiftManager = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "getInstance", null);
                                if (helpShiftManager != null) {
                                    ReflectionUtils.invokeInstanceMethod(helpShiftManager, "showConversation", new Class[0]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Error e) {
                                e.fillInStackTrace();
                            }
                        }
                    }
            );
        }
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getResources().getString(ResourceUtils.getStringId(activity, "cg__rate_close")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendActionEvent("later");
                        sendActionNotification(ACTION_CLOSE);
                    }
                });
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    /**
     * Starts the activity only when some installed activity resolves the trimmed URL.
     */
    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.trim()));
            if ((intent.resolveActivity(mContext.getPackageManager()) != null)) {
                mContext.startActivity(intent);
            }
        }
    }

    void sendActionEvent(String response) {
        Map<String, String> eventProperty = new HashMap<String, String>();
        eventProperty.put("type", "periodic");
        eventProperty.put("response", response);
    }

    /**
     * Does nothing without a listener; an unknown id is ignored.
     */
    void sendActionNotification(int id) {
        if(mListener != null) {
            switch (id) {
                case ACTION_RATE:
                    mListener.onRateAction("go to rate");
                    break;
                case ACTION_FEEDBACK:
                    mListener.onFeedbackAction("go to feedback");
                    break;
                case ACTION_CLOSE:
                    mListener.onCloseUIAction("close rate");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns "zh-Hans" or "zh-Hant" for Chinese tags and also sets the game language to match.
     * Otherwise it returns the game language code, or the default locale's language when none is
     * set.
     */
    public String getGameLang() {
        String language = LanguageResourceUtils.getGameLanguageCode();
        try {
            String tag = language;
            if (tag == null) {
                tag = Locale.getDefault().toLanguageTag();
            }
            // For example, with no game language and a default locale tag of "zh-Hans-CN", the
            // contains check matches, so the method sets Simplified Chinese and returns "zh-Hans".
            // Both underscore and hyphen forms of the region tag are accepted.
            if (tag.equals("zh_CN") || tag.equals("zh-CN") || tag.contains("zh-Hans")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.SimplifiedChinese);
                return "zh-Hans";
            }
            if (tag.equals("zh_TW") || tag.equals("zh-TW") || tag.contains("zh-Hant")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.TraditionalChinese);
                return "zh-Hant";
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        // With no game language and a default locale of "fr-FR", the result is "fr". A game code
        // of "en" is returned unchanged.
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    /**
     * For a paid user whose VIP level is 3, the result is ["Paid User", "vip3"]; an unpaid user
     * with a null VIP level gets an empty array.
     */
    private String[] getTagsData() {
        ArrayList<String> tagsForHelpshift = new ArrayList<>();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        if (userInfo.isPaidUser()) {
            tagsForHelpshift.add("Paid User");
        }
        if (userInfo.getVipLevel() != null) {
            tagsForHelpshift.add("vip" + userInfo.getVipLevel());
        }
        return tagsForHelpshift.toArray(new String[tagsForHelpshift.size()]);
    }

    /**
     * Collects the current user's IDs, name and levels, together with the tags above, under fixed
     * display keys. The game ID is given an "id" prefix, so game ID 42 becomes "id42".
     */
    private HashMap<String, Object> getHelpshiftMetadata() {
        HashMap<String, Object> userData = new HashMap<>();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        userData.put("Game ID","id"+ContextConstantUtils.getGameId());
        userData.put("Funplus ID", userInfo.getUid());
        userData.put("Game Server ID", userInfo.getGameServerId());
        userData.put("Game User ID", userInfo.getGameUserId());
        userData.put("Game User Name", userInfo.getGameUserName());
        userData.put("Game User VIP Level", userInfo.getVipLevel());
        userData.put("Game User Level", userInfo.getLevel());
        userData.put("tags",getTagsData());
        return userData;
    }
}
