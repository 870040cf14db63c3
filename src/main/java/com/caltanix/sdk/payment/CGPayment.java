/*
 * Runs the payment module as a singleton. initialize reads the module's JSON config, registers the
 * payment domains for a connectivity check whose callback later fills in the server URL, and loads
 * one helper per listed adapter through reflection. Lifecycle, login and activity-result events
 * are passed on to every loaded helper. The request methods create provider orders, upload a
 * payload or fetch order info through signed Volley JSON requests against a base URL ending in a
 * slash. sendResultToDelegate forwards results to the app's Delegate on the UI thread, and it
 * throws if setDelegate has not been called first.
 */
package com.caltanix.sdk.payment;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGPayment extends BaseModule {
    private static final String LOG_TAG = CGPayment.class.getSimpleName();

    /**
     * Formats the two parts with a dot between them, giving "7.0.18.0.0". initialize logs this
     * value together with LOG_TAG.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.ENGLISH, "%s.%s", "7.0.18.0", 0);
    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance is the only
     * way to reach the module.
     */
    private static final CGPayment instance = new CGPayment();
    /**
     * Receives every result. Most paths skip the call when this is null, but sendResultToDelegate
     * throws instead.
     */
    private Delegate delegate;

    /**
     * Only the two order-creating requests pass this timeout. getOrderInfo uses the CGJsonRequest
     * constructor that takes no timeout.
     */
    public static final int TIMEOUT = 15000;//请求超时时间(单位毫秒)

    /**
     * Set only from review_release.review_url in initialize. It stays null when that key is
     * absent.
     */
    private String reviewUrl;
    public static final int THROUGH_CARGO_MAX_SIZE = 512;
    /**
     * Static and shared by all logging in this class. It tags entries with "Payment" and the
     * class's simple name.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("Payment", LOG_TAG);

    /**
     * Set only from review_release.review_mode. It defaults to false.
     */
    private boolean isReviewMode;

    /**
     * Filled in asynchronously by the connectivity-check callback with the domain that passed. It
     * stays null until a check succeeds, and it is not changed when a check fails.
     */
    private String paymentUrl;
    /**
     * Set synchronously in initialize from the first entry of mobile_domain_list. It is available
     * before the asynchronous check finishes.
     */
    private String paymentFirstDomainUrl;

    private String paymentChannel;

    /**
     * Keys are adapter names lowercased with the default locale. An entry is added only after its
     * helper's initialize returned without throwing.
     */
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();//开启的Payment渠道

    /**
     * Static and created lazily by initialize. The PAYINITSUCCESS branch of sendResultToDelegate
     * dereferences it, so initialize must run before that result is sent.
     */
    private static AtomicBoolean isStartHelper;

    /**
     * Stays null unless recommend_adapters is present and non-empty. Callers of
     * getRecommendAdapters must allow for null.
     */
    private ArrayList<String> recommendAdapters;

    /**
     * Stays null until initialize builds it. Until then addThreadPool does nothing with the
     * Runnable it is given.
     */
    private ExecutorService mSingleThreadExecutor =null;

    /**
     * Defaults to true. Each default in this group can be overridden by the boolean config key of
     * the same meaning.
     */
    private boolean isSendBiPaymentEvent = true;
    private boolean showLogo = true;
    private boolean isSendReyunPaymentEvent = false;

    /**
     * getClickType below only ever returns normal or unknown. The other constants are not produced
     * in this class.
     */
    public enum PaymentClickType {
        normal,
        duplicate,
        purchased,
        error,
        unknown
    }

    /**
     * The switch in sendResultToDelegate handles seven of these. CDKEYEXCHANGESUCCESS and
     * CDKEYEXCHANGEFAIL fall to the default branch and reach no Delegate method.
     */
    public enum ResultType {
        PAYINITSUCCESS,
        PAYINITFAIL,
        PURCHASESUCCESS,
        PURCHASESUCCESSWITHPROVIDERID,
        PURCHASEFAIL,
        CHECKSUBSCRIPTORDERLIST,
        ONCREATEORDERIDCOMPLETE,
        CDKEYEXCHANGESUCCESS,
        CDKEYEXCHANGEFAIL,
    }

    public static final String PAYMENT_BUY_START = "payment_buy_start";
    public static final String PAYMENT_BUY_SUCCESS = "payment_buy_success";                                 //购买完成
    public static final String PAYMENT_BUY_FAIL = "payment_buy_fail";                                       //购买失败
    public static final String PAYMENT_BUY_START_FAIL = "payment_buy_start_fail";                           //开启购买失败
    public static final String PAYMENT_BUY_CANCELED = "payment_buy_canceled";                               //取消购买
    public static final String PAYMENT_CONSUME_SUCCESS = "payment_consume_success";                         //消费成功
    public static final String PAYMENT_CONSUME_FAIL = "payment_consume_fail";                               //消费失败
    public static final String PAYMENT_VERIFICATION_SUCCESS = "payment_verification_success";               //验证成功
    public static final String PAYMENT_VERIFICATION_START = "payment_verification_start";                   //发放验证
    public static final String PAYMENT_VERIFICATION_FAIL = "payment_verification_fail";                     //验证失败
    /**
     * These two values use hyphens and a different word order from the underscore style of the
     * other constants. Compare exact strings, not a pattern.
     */
    public static final String PAYMENT_UPLOAD_TC_SUCCESS = "payment-upload_throughCargo-succ";              //TC上传成功
    public static final String PAYMENT_UPLOAD_TC_FAIL = "payment-upload_throughCargo-fail";                  //TC上传失败
    public static final String PAYMENT_DEDUCTION_SUCCESS = "payment_deduction_success";                     //扣费成功
    public static final String PAYMENT_DEDUCTION_FAIL = "payment_deduction_fail";                           //扣费失败

    /**
     * In this group several constant names differ from their values. For example,
     * PAYMENT_BUY_REQUEST_ADYEN_DETAILS holds "payments_details", so match on the value.
     */
    public static final String PAYMENT_ADYEN_REQUEST_UNCOMPLETED_ORDER = "payment_request_uncompleted_order";
    public static final String PAYMENT_REQUEST_UNFINISHED_DETAIL = "payment_request_unfinished_detail";
    public static final String PAYMENT_BUY_REQUEST_ADYEN_PAYMENT_METHODS_FAIL = "payment_buy_request_payment_methods_fail";
    public static final String PAYMENT_ADYEN_REQUEST_UNCOMPLETED_ORDER_SUCCESS = "payment_request_uncompleted_order_success";
    public static final String PAYMENT_ADYEN_REQUEST_UNCOMPLETED_ORDER_FAIL = "payment_request_uncompleted_order_fail";

    public static final String PAYMENT_BUY_ADYEN_PAY_SUCCESS = "payment_buy_pay_success";

    public static final String PAYMENT_BUY_ADYEN_CALLBACK_SDK = "payment_buy_callback_sdk";
    public static final String PAYMENT_BUY_REQUEST_ADYEN_DETAILS = "payments_details";



    public static final String PAYMENT_REQUEST_FOR_DELIVER = "payment_request_for_deliver";

    /**
     * The config key read in initialize to set isSendReyunPaymentEvent.
     */
    private static final String KEY_IS_SEND_REYUN_PAYMENT_EVENT = "is_send_reyun_payment_event";

    private CGPayment() {
    }

    public static CGPayment getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return this.delegate;
    }

    /**
     * Steps run in this order: domain registration, adapter loading, recommended adapters, feature
     * flags, review settings, channel, and finally the executor. A JSONException from a required
     * key or a non-boolean flag leaves the steps after it undone. The module counts as initialized
     * only when at least one adapter loaded.
     */
    @Override
    public void initialize(JSONObject privateConfig) throws Exception {

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.ENGLISH, "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // The check keeps the flag created by an earlier call when initialize runs again, instead
        // of replacing it.
        if (null == isStartHelper) {
            isStartHelper = new AtomicBoolean(false);
        }
        if (privateConfig.has("mobile_domain_list")){
            JSONArray domains = privateConfig.getJSONArray("mobile_domain_list");
            List<String> mobileDomainlist = new ArrayList<>();
            for (int i = 0; i < domains.length(); i++) {
                mobileDomainlist.add(domains.getString(i));
            }
            // Only the first domain is stored at once. The whole list goes to the connectivity
            // checker, which picks the working domain later.
            if (mobileDomainlist.size() > 0) {
                paymentFirstDomainUrl = StringUtils.supplementingSlash(mobileDomainlist.get(0));
                if (!TextUtils.isEmpty(paymentFirstDomainUrl)) {
                    // Persisted under its own key, separate from the checked domain saved in the
                    // callback, so both values can be read back from storage.
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "first_domain_key_payment_server_url", paymentFirstDomainUrl);
                }
                // On error the callback only logs, and paymentUrl keeps its previous value. On
                // success the domain passes through StringUtils.supplementingSlash, because the
                // request methods append paths such as payment/provider_order/ directly to it.
                CGDomainConnectivityInfo cgDomainConnectivityInfo = new CGDomainConnectivityInfo(mobileDomainlist, CGNormalReportLog.PAYMENT_MODULE, new CGDomainConnectivityCheckCallback() {
                    @Override
                    public void domainConnectivityCheckCallback(CGError cgError, String domain, String ip) {
                        if (cgError != null) {
                            String error = cgError.toJsonString();
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Payment DomainConnectivityCheck error:" + error);
                        } else if (!TextUtils.isEmpty(domain)) {
                            paymentUrl = StringUtils.supplementingSlash(domain);
                            if (!TextUtils.isEmpty(paymentUrl)) {
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "domain_key_payment_server_url", paymentUrl);
                            }
                        }
                    }
                });
                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(cgDomainConnectivityInfo);
            }
        }
        // enable adapter
        JSONArray adapters = privateConfig.getJSONArray("adapters");
        // The adapters key is required: getJSONArray throws when it is missing. That exception
        // escapes initialize before any later step, so the executor is never created.
        for (int i = 0; i < adapters.length(); i++) {
            try {
                // The lowercased name serves as both the config key and the package segment. For
                // example, "Abc" looks up config "abc" and loads
                // com.caltanix.sdk.payment.abc.CGAbcHelper.
                String adapterName = adapters.getString(i).toLowerCase(Locale.getDefault());

                // An adapter with no matching config object is only logged and skipped. It never
                // enters paymentHelpers.
                if (privateConfig.has(adapterName)) {
                    JSONObject config = privateConfig.getJSONObject(adapterName);
                    BasePaymentHelper adapter = getHelper(adapterName);
                    // initialize runs before put, so a helper whose initialize throws is left out
                    // of the map. The surrounding try catches per adapter, so one bad adapter does
                    // not stop the others from loading.
                    adapter.initialize(config);
                    paymentHelpers.put(adapterName, adapter);
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!");
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!" + e.getLocalizedMessage());
            }
        }
        // These names are stored exactly as given and are not lowercased. They may not match the
        // lowercased keys of paymentHelpers.
        if (privateConfig.has("recommend_adapters")){
            JSONArray jsonArray = privateConfig.getJSONArray("recommend_adapters");
            if (jsonArray.length() > 0){
                recommendAdapters = new ArrayList<>();
                for (int i = 0 ; i < jsonArray.length(); i ++ ){
                    String adapterName = jsonArray.getString(i);
                    recommendAdapters.add(adapterName);
                }
            }
        }

        // getBoolean throws when the value is neither a boolean nor the string "true" or "false".
        // That exception propagates out of initialize.
        if (privateConfig.has("is_send_bi_payment_event")) {
            isSendBiPaymentEvent = privateConfig.getBoolean("is_send_bi_payment_event");
        }

        if (privateConfig.has("show_logo")) {
            showLogo = privateConfig.getBoolean("show_logo");
        }

        if (privateConfig.has("review_release")) {
            JSONObject reviewUrlInfo = privateConfig.getJSONObject("review_release");
            if (reviewUrlInfo.has("review_mode")) {
                isReviewMode = reviewUrlInfo.getBoolean("review_mode");
            }
            if (reviewUrlInfo.has("review_url")) {
                reviewUrl = reviewUrlInfo.getString("review_url");
            }
        }

        if (privateConfig.has("payment_channel")) {
            paymentChannel = privateConfig.getString("payment_channel");
        }

        if (privateConfig.has(KEY_IS_SEND_REYUN_PAYMENT_EVENT)) {
            isSendReyunPaymentEvent = privateConfig.getBoolean(KEY_IS_SEND_REYUN_PAYMENT_EVENT);
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
        // One worker thread and a queue of capacity one: at most one task runs and one waits. A
        // third task submitted while both slots are taken goes to the rejection handler.
        mSingleThreadExecutor = new ThreadPoolExecutor(1,1,0, TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(1),
                new CGThreadFactory(LOG_TAG,"Single"),new ThreadPoolExecutor.DiscardPolicy(){
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s rejected request", r.toString()));
                        // The handler logs first, then calls the DiscardPolicy behaviour, which
                        // drops the task silently. The caller gets no exception.
                        super.rejectedExecution(r, e);
                    }});

        // False when every adapter failed or none were listed, even though the other settings
        // above were applied.
        moduleInitialized = paymentHelpers.size() > 0;
    }



    public boolean isShowLogo() {
        return showLogo;
    }

    public boolean isSendReyunPaymentEvent() {
        return isSendReyunPaymentEvent;
    }

    public boolean isReviewMode() {
        return isReviewMode;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPaymentFirstDomainUrl() {
        return paymentFirstDomainUrl;
    }

    /**
     * Returns the internal map itself, not a copy. Changes made by a caller affect every fan-out
     * loop below.
     */
    public Map<String, BasePaymentHelper> getPaymentHelpers() {
        return paymentHelpers;
    }

    /**
     * Null unless recommend_adapters had at least one entry.
     */
    public ArrayList<String> getRecommendAdapters() {
        return recommendAdapters;
    }

    /**
     * The helper class is found by naming convention. For adapter "abc" this calls
     * com.caltanix.sdk.payment.abc.CGAbcHelper.getInstance(). The name is lowercased first,
     * then only its first letter is uppercased. An empty name throws from charAt.
     */
    private BasePaymentHelper getHelper(String adapter) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String adapterName = adapter.toLowerCase(Locale.getDefault());
        // The result is cast to BasePaymentHelper. If getInstance returns any other type, a
        // ClassCastException reaches the per-adapter catch in initialize.
        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(String.format(Locale.ENGLISH,
                "com.caltanix.sdk.payment.%s.CG%c%sHelper", adapterName,
                Character.toUpperCase(adapterName.charAt(0)), adapterName.substring(1)), "getInstance", null);
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Helpers are visited in HashMap iteration order, which follows neither the config order
        // nor any fixed order. The same holds for every loop below.
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every helper receives every result, whatever the requestCode. Each helper has to ignore
        // the codes it did not start.
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onResume();
        }
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // Only the base class and the log see the change. The helpers are not notified here.
        super.netWorkConnection(isConnect);
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-payment:" + isConnect);
    }

    /**
     * The result is forwarded only when fpId is non-empty and equals the current user's uid. For
     * example, fpId "42" with current uid "43" is logged and then dropped, with no callback at
     * all.
     */
    public void sendResultToDelegateWithFpid(final String fpId, final ResultType resultType, final Object... params) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("sendResultToDelegateWithFpid")
                .logs("sendResultToDelegateWithFpid fpid: " + fpId).build());
        if (!TextUtils.isEmpty(fpId) && fpId.equals(ContextConstantUtils.getCurrentUser().getUid())) {
            sendResultToDelegate(resultType, params);
        }
    }

    /**
     * The null-delegate check throws on the caller's thread before anything is posted. The switch
     * then runs through runOnUiThread on the current activity, so each params index must hold the
     * type its branch casts to.
     */
    public void sendResultToDelegate(final ResultType resultType, final Object... params) {
        if (delegate == null) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("sendResultToDelegate")
                    .eTag("payment-call-init")
                    .logs("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this); ").build());
            throw new IllegalArgumentException("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this);");
        }
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (resultType) {
                    case PAYINITSUCCESS:
                        // The flag is set for the length of onInitializeSuccess and cleared
                        // afterwards. Because the body runs on the UI thread, this check catches a
                        // PAYINITSUCCESS sent again from inside that callback: runOnUiThread then
                        // runs it at once, it sees true, and it returns.
                        if (isStartHelper.get()) {
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "error: duplication call starthelper");
                            return;
                        }
                        isStartHelper.compareAndSet(false, true);
                        try {
                            // params[0] must be a String. A wrong type, or an exception thrown by
                            // the app's own onInitializeSuccess, is caught and reported through
                            // onInitializeError with the exception message as extra.
                            String payloadJsonString = (String) params[0];
                            VerificationUtils.FunctionSendToPc("result", "payment onInitializeSuccess:" + payloadJsonString.toString(), 1);
                            delegate.onInitializeSuccess(payloadJsonString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CGError error = CGError.FailedToConnectPaymentServer;
                            error.setExtra(e.getLocalizedMessage());
                            delegate.onInitializeError(error);
                        }
                        // This runs after both the success and the catch path, so a later,
                        // separate PAYINITSUCCESS is accepted again.
                        isStartHelper.compareAndSet(true, false);
                        break;
                    case PAYINITFAIL:
                        // The cast here has no try, so a params[0] that is not a CGError throws on
                        // the UI thread.
                        VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + ((CGError) params[0]).toJsonString(), 0);
                        delegate.onInitializeError((CGError) params[0]);
                        break;

                    case PURCHASEFAIL:
                        VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + ((CGError) params[0]).toJsonString(), 0);
                        delegate.onPurchaseError((CGError) params[0]);
                        break;

                    case PURCHASESUCCESS:
                        // String.valueOf turns a null product id into the text "null". A null
                        // params[1] stays a real null, so the Delegate receives null rather than
                        // "null" for the second argument.
                        String productId = String.valueOf(params[0]);
                        String through_cargo = params[1] != null ? String.valueOf(params[1]) : null;
                        VerificationUtils.FunctionSendToPc("result", String.format(Locale.ENGLISH, "payment onPurchaseSuccess productId:%s,through carog:%s",productId, through_cargo), 1);
                        delegate.onPurchaseSuccess(productId, through_cargo);
                        break;

                    case PURCHASESUCCESSWITHPROVIDERID:
                        String orderId = String.valueOf(params[0]);
                        String sign = params[1] != null ? String.valueOf(params[1]) : null;
                        // Unlike PURCHASESUCCESS, the Delegate is called before the verification
                        // log. If the callback throws, the log line is skipped.
                        delegate.OnPurchaseSuccessWithOrderId(orderId, sign);
                        VerificationUtils.FunctionSendToPc("result", String.format(Locale.ENGLISH, "payment OnPurchaseSuccessWithOrderId productId:%s,through carog:%s",orderId, sign), 1);
                        break;
                    case CHECKSUBSCRIPTORDERLIST:
                        // A null order id is passed to the Delegate as null. Only the log text
                        // replaces it with "".
                        String subOrderId = (String) params[0];
                        VerificationUtils.FunctionSendToPc("result", "payment onCheckOnGoingSubScriptOrder:" + (subOrderId == null ? "" : subOrderId.toString()), 1);
                        delegate.onCheckOnGoingSubScriptOrder(subOrderId);
                        break;
                    case ONCREATEORDERIDCOMPLETE:
                        // All three values go through String.valueOf, so a null in any slot
                        // reaches the Delegate as the four-letter text "null".
                        String productIdPre = String.valueOf(params[0]);
                        String providerIdPre = String.valueOf(params[1]);
                        String throughCargoPre = String.valueOf(params[2]);
                        delegate.onCreateOrderIdComplete(productIdPre, providerIdPre, throughCargoPre);
                        VerificationUtils.FunctionSendToPc("result", "payment onCreateOrderIdComplete:productIdPre-" + productIdPre + " providerIdPre-" + providerIdPre + " throughCargoPre-" + throughCargoPre, 1);
                        break;
                    // Handles the two CDKEY result types, which currently do nothing.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Validation failures go to the Delegate; every server or network outcome goes only to
     * callback. The uid argument is only checked for emptiness, and the uid sent is the current
     * user's. Optional values are left out of the request when empty.
     */
    public void getProviderOrder(final String url, final String appId, String uid, final String productId, final String currency, final String price, String appServerid, final String throughCargo, String bi_data, final NetworkCallback callback) {
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);
        if (TextUtils.isEmpty(productId)
                || TextUtils.isEmpty(url)
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(currency)
                || TextUtils.isEmpty(price)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs(
                            String.format(Locale.ENGLISH, "getProviderOrder params： host:%s appId:%s uid:%s productId:%s currency:%s amount:%s appservid:%s throughCargo:%s",
                                    url, appId, uid, productId, currency, price, appServerid, throughCargo)).build());
            // Here the error goes to the Delegate, not to callback, so a caller that waits only on
            // callback hears nothing for bad arguments.
            CGError paramsError = CGError.createUnKnowError(CGError.CGErrorPaymentPreOrderCreatFail.getErrCode(), "Failed to create the pre-order");
            paramsError.setPaymentError(paymentError);
            if (delegate != null) {
                paramsError.setExtra("getProviderOrder params is wrong");
                delegate.onPurchaseError(paramsError);
            }
            return;
        }
        // Each request gets its own error, so an overlapping request cannot change its order
        // details.
        final CGError preCreateOrderError = CGError.createUnKnowError(CGError.CGErrorPaymentPreOrderCreatFail.getErrCode(), "Failed to create the pre-order");
        preCreateOrderError.setPaymentError(paymentError);

        // Keys added here are exactly the ones signed at setAuth below. A parameter put after
        // signing would not be covered by the signature.
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("appid", appId);
        parameters.put("uid", ContextConstantUtils.getCurrentUser().getUid());
        parameters.put("product_id", productId);
        parameters.put("currency", currency);
        parameters.put("amount", price);
        if (!TextUtils.isEmpty(appServerid)) {
            parameters.put("appservid", appServerid);
        }
        if (!TextUtils.isEmpty(throughCargo)) {
            parameters.put("through_cargo", throughCargo);
        }
        if (!TextUtils.isEmpty(bi_data)) {
            parameters.put("bi_data", bi_data);
        }
        // Assumes url ends with a slash. For example, "host/" becomes
        // "host/payment/provider_order/".
        String actionUrl = url + "payment/provider_order/";
        CGJsonRequest request = new CGJsonRequest(actionUrl, TIMEOUT, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
                try {
                    if (response != null) {
                        // data is read before status is checked, so a response with no "data"
                        // object throws even when it reports a failure. The catch then reports
                        // FailedToParsePaymentResponse.
                        JSONObject data = response.getJSONObject("data");
                        if (response.getInt("status") == 1) {
                            String providerOrderId = null;
                            if (data.has("provider_order_id")) {
                                providerOrderId = data.getString("provider_order_id");
                            }
                            // A null callback also falls into the else branch. The missing id is
                            // logged there, but nobody is notified.
                            if (callback != null
                                    && !TextUtils.isEmpty(providerOrderId)) {
                                callback.success(providerOrderId);
                            } else {
                                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.m)
                                        .methodName("upLoadPayload")
                                        .eTag("upLoadPayload")
                                        .eventParams(parameters.toString())
                                        .logs("Failed to parse data, providerId is null").build());
                                preCreateOrderError.setExtra("Failed to parse data, providerId is null");
                                if (callback != null) {
                                    callback.fail(preCreateOrderError);
                                }
                            }
                        } else {
                            // The error code comes from data.error_code, while the message comes
                            // from the top-level reason field.
                            CGError cgError = CGError.createUnKnowError(data.getInt("error_code"), response.getString("reason"));
                            if (callback != null) {
                                callback.fail(cgError);
                            }
                        }
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .methodName("upLoadPayload")
                                .eTag("upLoadPayload")
                                .eventParams(parameters.toString())
                                .logs("Failed to parse data, response is null:" + preCreateOrderError.toJsonString()).build());
                        if (callback != null) {
                            callback.fail(preCreateOrderError);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in this listener, including one thrown by callback.success,
                    // ends here and leads to callback.fail. A callback can therefore see success
                    // followed by fail.
                    e.printStackTrace();
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("upLoadPayload")
                            .eTag("upLoadPayload")
                            .eventParams(parameters.toString())
                            .logs("Failed to parse data, detail:" + e.getMessage()).build());
                    if (callback != null) {
                        callback.fail(CGError.FailedToParsePaymentResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("upLoadPayload")
                        .eTag("upLoadPayload")
                        .eventParams(parameters.toString())
                        .logs("Send request failed, try to re-send\n,detail:" + volleyError.getMessage()).build());
                // Asks the checker to test the payment domains again before reporting, so later
                // requests may use a different paymentUrl.
                retryCheckPaymentDomain();
                if (callback != null) {
                    callback.fail(preCreateOrderError);
                }
            }
        });
        // The signature is computed over the final parameter map. It must stay after all puts and
        // before the request is queued.
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
        NetworkUtils.add(request);
    }

    /**
     * Starts a new connectivity check for the payment module. Its result arrives through the
     * callback registered in initialize.
     */
    public void retryCheckPaymentDomain() {
        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGBaseLogBean.PAYMENT_MODULE);
    }

     /**
      * Unlike getProviderOrder, each server or network outcome goes to both the Delegate and
      * callback. The same failure therefore reaches an app handling both channels twice.
      * Validation failures reach only the Delegate.
      */
     public void upLoadPayload(final String productId, final String payload, String appId, String providerId, String url, String appserid,final NetworkCallback callback) {
         final CGError.PaymentError paymentError = new CGError.PaymentError(productId, payload);
         // This one error object is used for the validation failures and for the response paths of
         // this request. Each setExtra call overwrites its extra text.
         final CGError cgError = CGError.createUnKnowError(CGError.CGErrorPaymentPreOrderCreatFail.getErrCode(), "Failed to create the pre-order");
         cgError.setPaymentError(paymentError);
         // The four checks run in order and stop at the first empty value. With an empty productId
         // and an empty payload, only the productId message is reported.
         if (TextUtils.isEmpty(productId)) {
             mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload productId is null ").build());
             if (delegate != null) {
                 cgError.setExtra("upLoadPayload productId is null");
                 delegate.onPurchaseError(cgError);
             }
             return;
         }
         if (TextUtils.isEmpty(payload)) {
             mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload payLoad is null ").build());
             if (delegate != null) {
                 cgError.setExtra("upLoadPayload payLoad is null");
                 delegate.onPurchaseError(cgError);
             }
             return;
         }
         if (TextUtils.isEmpty(appId)) {
             mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload appId is null ").build());
             if (delegate != null) {
                 cgError.setExtra("upLoadPayload appId is null");
                 delegate.onPurchaseError(cgError);
             }
             return;
         }

         if (TextUtils.isEmpty(url)) {
             mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload url is null ").build());
             if (delegate != null) {
                 cgError.setExtra("upLoadPayload url is null");
                 delegate.onPurchaseError(cgError);
             }
             return;
         }

         // The service path is appended directly to url, so url needs a trailing slash. For
         // example, "host/" becomes "host/payment/provider_order/service/".
         String actionurl = String.format("%s%s", url, "payment/provider_order/service/");
         final HashMap<String , String> parameters = new HashMap<>();
         parameters.put("appid", appId);
         parameters.put("uid", ContextConstantUtils.getCurrentUser().getUid());
         parameters.put("product_id", productId);
         parameters.put("through_cargo", payload);
         // providerId is not validated and is put even when null or empty, so it goes into the
         // signature as given.
         parameters.put("provider_id", providerId);
         if (!TextUtils.isEmpty(appserid)){
             parameters.put("appservid", appserid);
         }


         // Logs the full URL and every parameter, including the payload, at error level.
         mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("upLoadPayload").logs(String.format(Locale.ENGLISH,"url:%s,upLoadPayload parameters = %s",actionurl,parameters.toString())).build());

         CGJsonRequest request = new CGJsonRequest(actionurl, TIMEOUT, parameters, new Response.Listener<JSONObject>() {
             @Override
             public void onResponse(JSONObject response) {
                 LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
                 try {
                     if (response != null) {
                         JSONObject data = response.getJSONObject("data");
                         if (response.getInt("status") == 1) {
                             String providerOrderId = null;
                             // The handler prefers provider_order_id and falls back to
                             // provider_id. If neither key is present, the id stays null and the
                             // failure branch runs.
                             if (data.has("provider_order_id")) {
                                 providerOrderId = data.getString("provider_order_id");
                             } else if(data.has("provider_id")){
                                 providerOrderId = data.getString("provider_id");
                             }
                             if (callback != null
                                     && !TextUtils.isEmpty(providerOrderId)){
                                 callback.success(providerOrderId);
                             } else {
                                 mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                         .logType(CGLog.LogType.rum)
                                         .logLevel(CGLog.LogLevel.m)
                                         .methodName("upLoadPayload")
                                         .eTag("upLoadPayload")
                                         .eventParams(parameters.toString())
                                         .logs("Failed to parse data, providerId is null").build());
                                 cgError.setExtra("Failed to parse data, providerId is null");
                                 if (delegate != null) {
                                     delegate.onPurchaseError(cgError);
                                 }
                                 if (callback != null){
                                     callback.fail(cgError);
                                 }
                             }
                         } else {
                             // This local shadows the request's cgError. The server's code and
                             // reason replace the generic pre-order error in this branch.
                             CGError cgError = CGError.createUnKnowError(data.getInt("error_code"), response.getString("reason"));
                             if (delegate != null) {
                                 delegate.onPurchaseError(cgError);
                             }
                             if (callback != null){
                                 callback.fail(cgError);
                             }
                         }
                     } else {
                         mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                 .logType(CGLog.LogType.rum)
                                 .logLevel(CGLog.LogLevel.m)
                                 .methodName("upLoadPayload")
                                 .eTag("upLoadPayload")
                                 .eventParams(parameters.toString())
                                 .logs("Failed to parse data, response is null:" + cgError.toJsonString()).build());
                         if (delegate != null) {
                             delegate.onPurchaseError(cgError);
                         }
                         if (callback != null){
                             callback.fail(cgError);
                         }
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                     mLogUtil.logToTerminal(mLogUtil.setBuilder()
                             .logType(CGLog.LogType.rum)
                             .logLevel(CGLog.LogLevel.m)
                             .methodName("upLoadPayload")
                             .eTag("upLoadPayload")
                             .eventParams(parameters.toString())
                             .logs("Failed to parse data, detail:" + e.getMessage()).build());
                     // A parse failure reports the shared FailedToParsePaymentResponse rather than
                     // this request's cgError, so the product id and payload are not attached.
                     if (delegate != null) {
                         delegate.onPurchaseError(CGError.FailedToParsePaymentResponse);
                     }
                     if (callback != null){
                         callback.fail(CGError.FailedToParsePaymentResponse);
                     }
                 }
             }
         }, new Response.ErrorListener() {
             @Override
             public void onErrorResponse(VolleyError volleyError) {
                 volleyError.printStackTrace();
                 mLogUtil.logToTerminal(mLogUtil.setBuilder()
                         .logType(CGLog.LogType.rum)
                         .logLevel(CGLog.LogLevel.m)
                         .methodName("upLoadPayload")
                         .eTag("upLoadPayload")
                         .eventParams(parameters.toString())
                         .logs("Send request failed, try to re-send\n,detail:" + volleyError.getMessage()).build());
                 // Same recovery as in getProviderOrder: the domains are checked again before the
                 // failure is reported.
                 retryCheckPaymentDomain();
                 if (delegate != null) {
                     delegate.onPurchaseError(cgError);
                 }
                 if (callback != null){
                     callback.fail(cgError);
                 }
             }
         });
         request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
         NetworkUtils.add(request);
     }

     /**
      * success receives a provider order id that the request methods have already checked to be
      * non-empty. fail receives either the request's own error or a server-built one.
      */
     public interface NetworkCallback {
        void success(String providerOrderId);
        void fail(CGError cgError);
     }

     /**
      * Results go only to the Delegate, through onOrderInfoSuccess or onOrderInfoError. A request
      * is sent with an empty parameter map, which is still signed.
      */
     public void getOrderInfo(final String provideridId, String url) {
         final CGError cgError = CGError.createUnKnowError(CGError.CGErrorPaymentGetThroughCargoFail.getErrCode(), "Failed to get the through cargo");
         if (TextUtils.isEmpty(provideridId)) {
             mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("getOrderInfo provideridId is null ").build());
             if (delegate != null) {
                 cgError.setExtra("provideridId productId is null");
                 delegate.onPurchaseError(cgError);
             }
             return;
         }

         // The id becomes a path segment with a trailing slash. For example, url "host/" and id
         // "123" give "host/cg_platform/provider_order/123/".
         String actionUrl = String.format("%s%s%s/", url, "cg_platform/provider_order/",provideridId);
         mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getOrderInfo").logs(String.format("url:%s,getOrderInfo parameters = %s", actionUrl,provideridId)).build());

         HashMap<String, String> parameters = new HashMap<>();
         CGJsonRequest request = new CGJsonRequest(actionUrl, parameters, new Response.Listener<JSONObject>() {
             @Override
             public void onResponse(JSONObject response) {
                 LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
                 try {
                     if (response != null) {
                         JSONObject data = response.getJSONObject("data");
                         if (response.getInt("status") == 1) {
                             // Missing through_cargo or product_id fields default to "", so the
                             // Delegate never receives null for them on success.
                             String throughCargo = data.has("through_cargo") ? data.getString("through_cargo"): "";
                             String productId = data.has("product_id") ? data.getString("product_id") : "";
                             if (delegate != null) {
                                 delegate.onOrderInfoSuccess(throughCargo,productId);
                             }
                         } else {
                             CGError cgError = CGError.createUnKnowError(data.getInt("error_code"), response.getString("reason"));
                             // Only the provider id is known here, so the attached payment details
                             // carry empty product and cargo values.
                             cgError.setPaymentError(new CGError.PaymentError("","",provideridId));
                             if (delegate != null) {
                                 delegate.onOrderInfoError(cgError);
                             }
                         }
                     } else {
                         mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                 .logType(CGLog.LogType.rum)
                                 .logLevel(CGLog.LogLevel.m)
                                 .methodName("getOrderInfo")
                                 .eTag("getOrderInfo")
                                 .logs("getOrderInfo Failed to parse data, response is null:" + cgError.toJsonString()).build());
                         if (delegate != null) {
                             delegate.onOrderInfoError(cgError);
                         }
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                     mLogUtil.logToTerminal(mLogUtil.setBuilder()
                             .logType(CGLog.LogType.rum)
                             .logLevel(CGLog.LogLevel.m)
                             .methodName("getOrderInfo")
                             .eTag("getOrderInfo")
                             .logs("getOrderInfo Failed to parse data, detail:" + e.getMessage()).build());
                     if (delegate != null) {
                         delegate.onOrderInfoError(CGError.FailedToParsePaymentResponse);
                     }
                 }
             }
         }, new Response.ErrorListener() {
             @Override
             public void onErrorResponse(VolleyError volleyError) {
                 volleyError.printStackTrace();
                 mLogUtil.logToTerminal(mLogUtil.setBuilder()
                         .logType(CGLog.LogType.rum)
                         .logLevel(CGLog.LogLevel.m)
                         .methodName("getOrderInfo")
                         .eTag("getOrderInfo")
                         .logs("getOrderInfo Send request failed, try to re-send,detail:" + volleyError.getMessage()).build());
                 // A network failure triggers the domain re-check and then reports the generic
                 // through-cargo error.
                 retryCheckPaymentDomain();
                 if (delegate != null) {
                     delegate.onOrderInfoError(cgError);
                 }
             }
         });
         request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
         NetworkUtils.add(request);
     }

    /**
     * Uses the single-worker executor built in initialize. A task submitted while one runs and one
     * waits is logged and discarded. Before initialize, the task is silently ignored.
     */
    public void addThreadPool(final Runnable r){
        if (mSingleThreadExecutor != null) {
            mSingleThreadExecutor.execute(r);
        }
    }

    public void sendBiPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {

        // When is_send_bi_payment_event was false, the event is dropped, and no other logging path
        // is used.
        if (isSendBiPaymentEvent) {
            CGDataControl.logPayment(productId, orderId, throughCargo, purchaseData, extra);
        }

    }


    /**
     * Reads a value stored under the view id in local storage. It returns "" when nothing is
     * stored.
     */
    public String getClickId(String viewId) {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), viewId, "");
    }

    /**
     * A null id is ignored. Any other id removes its stored value, so a later getClickId returns
     * "".
     */
    public void deleteClickId(String viewId) {
        if (viewId != null) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), viewId);
        }
    }

    /**
     * Only emptiness is checked. For example, null or "" gives unknown, and any other text gives
     * normal.
     */
    public PaymentClickType getClickType(String clickId) {
        if (TextUtils.isEmpty(clickId)) {
            return PaymentClickType.unknown;
        } else {
            return PaymentClickType.normal;
        }
    }

    /**
     * Wraps properties in a BiKpiPaymentEvent. The event's properties are then added under the key
     * "properties" inside its attributes object, which is returned.
     */
    public JsonObject createBaseDateToBiPayment(JsonObject properties){
        BiKpiPaymentEvent biData = new BiKpiPaymentEvent(properties);
        JsonObject jsonObject = biData.getAttributes();
        jsonObject.add("properties", biData.getProperties());
        return jsonObject;
    }



    /**
     * Results reach most of these methods through sendResultToDelegate on the UI thread.
     * onPurchaseError and the order-info methods are also called directly by the request methods:
     * on the caller's thread for validation failures, and from the request listeners otherwise.
     */
    public interface Delegate {

        /**
         * Receives the payload string passed as params[0] with PAYINITSUCCESS, whatever the
         * parameter is named.
         */
        void onInitializeSuccess(String platformProductId);

        void onInitializeError(CGError error);

        /**
         * The second argument is the through cargo from params[1], and it may be null.
         */
        void onPurchaseSuccess(String productId, String sign);

        /**
         * Receives params[0] as text and params[1], which may be null.
         */
        void OnPurchaseSuccessWithOrderId(String providerOrderId, String sign);

        void onPurchaseError(CGError error);

        /**
         * Receives a single order id string, which may be null, from CHECKSUBSCRIPTORDERLIST.
         */
        void onCheckOnGoingSubScriptOrder(String productList);

        /**
         * Each argument may be the text "null" when the matching param was null.
         */
        void onCreateOrderIdComplete(String productId, String providerId, String throughCargo);

        /**
         * Both arguments are "" when the server omitted the field.
         */
        void onOrderInfoSuccess(String throughCargo,String productId);

        void onOrderInfoError(CGError error);
    }
}
