/*
 * Shows a full-screen, title-less dialog that hosts a bridge-enabled CGSWebView and loads a given
 * URL each time it is shown. Only the Activity constructor builds the view. It inflates the
 * layout, configures the web view's settings, bridge protocols, client listener and registered
 * handlers, then applies the window flags. dismiss destroys the web view on the current activity's
 * UI thread and nulls it, after which show, callHandler, onActivityResult, appStatusChange and
 * cgidSwitchCallback do nothing with it. Native code reaches the page through callHandler, and
 * switch results go back through the callback that RegisterMethod registered.
 */
package com.caltanix.sdk.account.cgid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.protocol.CGSWebViewBridgeApplicationProtocolImpl;
import com.caltanix.sdk.account.cgid.protocol.CGSWebViewBridgeNetworkProtocolImpl;
import com.caltanix.sdk.account.cgid.registermethod.RegisterMethod;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webview.CallBackFunction;
import com.caltanix.sdk.webview.SimpleBridgeWebViewClientListener;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebViewLogUtil;

import org.json.JSONObject;

public class CGIdWebViewDialog extends Dialog implements Proguard {
    public static int width = 0;
    public static int height = 0;
    private static final String TAG = "CGIdWebViewDialog";
    private CGSWebView cgsWebView;
    private Activity activity;
    private String url;
    private RegisterMethod registerMethod;

    public CGIdWebViewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected CGIdWebViewDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The fields must be assigned before initView, because initWebView reads this.activity rather
     * than its parameter. The other two constructors skip initView, so their cgsWebView stays null
     * and show loads nothing.
     */
    public CGIdWebViewDialog(Activity activity, String url) {
        super(activity);
        this.activity = activity;
        this.url = url;
        initView(activity);
    }

    /**
     * initWebView runs first so the web view is found and configured inside the inflated tree
     * before setViewStatus makes that tree the dialog's content.
     */
    public void initView(Activity activity){
        final View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity,"cgs_webview_dialog"), null);
        initWebView(view);
        setViewStatus(view);
    }

    private void setViewStatus(View view){
        // requestWindowFeature has to come before any setContentView, or Android throws, which is
        // why the window features and flags are set here and the content is added last.
        Window window = getWindow();
        // no title, full screen, hidden navigation bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigationBar();

        // When the system bars reappear, hide them again
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideNavigationBar();
            }
        });
        setContentView(view);
        window.setContentView(view);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Sizing the window to MATCH_PARENT after the content is set makes the dialog cover the
        // whole screen instead of wrapping its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // This runs last, so on API 28 and above its system UI flags stay in effect until
        // hideNavigationBar runs again.
        adjustFullScreen(window);
    }


    private void initWebView(View view){
        // ResourceUtils looks the id up by name, so the layout must contain a view named web_view
        // of type CGSWebView.
        cgsWebView = view.findViewById(ResourceUtils.getId(activity, "web_view"));
        cgsWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        cgsWebView.setActivity(activity);
        //Whether to open the log
        CGSWebViewLogUtil.setIsDebug(!RuntimeConstantsUtils.isProduction());
        // open webview debug in chrome
        if (!RuntimeConstantsUtils.isProduction()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Set functional module
        CGSWebView.setFunctionalModule("CGID");
        cgsWebView.getSettings().setJavaScriptEnabled(true);
        //Don't save passwords or form data
        cgsWebView.getSettings().setSaveFormData(false);
        cgsWebView.getSettings().setSavePassword(false);
        //Zoom support with fixed text size
        cgsWebView.getSettings().setSupportZoom(true);
        // Pinning text zoom at 100 keeps page fonts from following the system font-scale setting.
        cgsWebView.getSettings().setTextZoom(100);
        //Allow local storage
        cgsWebView.getSettings().setDomStorageEnabled(true);
        //Built-in zoom without on-screen zoom controls
        cgsWebView.getSettings().setBuiltInZoomControls(true);
        cgsWebView.getSettings().setDisplayZoomControls(false);
        cgsWebView.getSettings().setLoadWithOverviewMode(true);
        cgsWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        cgsWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        cgsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        cgsWebView.getSettings().setUseWideViewPort(true);
        cgsWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        cgsWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        cgsWebView.getSettings().setAllowFileAccess(true);
        cgsWebView.getSettings().setAllowContentAccess(true);
        cgsWebView.getSettings().setBlockNetworkImage(false);
        cgsWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cgsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Calls from the page are routed to these two implementations. Network requests go to
        // CGSWebViewBridgeNetworkProtocolImpl, which answers through the bridge's response
        // callback.
        cgsWebView.setCgsWebViewBridgeApplicationProtocol(new CGSWebViewBridgeApplicationProtocolImpl());
        cgsWebView.setCgsWebViewBridgeNetworkProtocol(new CGSWebViewBridgeNetworkProtocolImpl());
        cgsWebView.setBridgeWebViewClientListener(new SimpleBridgeWebViewClientListener(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself inside this dialog. The
                // string overload below does the same for older callers.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //This part of the code is needed to clear the error count
                CGIdHelper.getInstance().clearLoadFailCount();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                String message = "证书错误";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "证书颁发机构不受信任";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "证书过期";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "网站名称与证书不一致";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "证书无效";
                        break;
                    case SslError.SSL_DATE_INVALID:
                        message = "证书日期无效";
                        break;
                }
                // The builder uses the stored Activity, since an AlertDialog needs an activity
                // context to attach its window.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示").setMessage(message).setCancelable(true).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });
        cgsWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }


        });

        // RegisterMethod registers handlers on the web view and holds switchFunction, which
        // cgidSwitchCallback later invokes to answer the page.
        registerMethod = new RegisterMethod();
        registerMethod.registerMethod(cgsWebView);
    }


    /**
     * Immersive sticky mode hides both the status and navigation bars, and the LAYOUT_* flags lay
     * content out behind them so the page does not resize when the bars briefly show.
     */
    private void hideNavigationBar() {
        getWindow().getDecorView().
                setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * For a null window or below API 28 this returns without changes. Otherwise it copies the
     * current activity's display-cutout mode so the dialog handles a notch the same way, then
     * replaces the decor view's UI flags.
     */
    public static void adjustFullScreen(Window window) {
        if (window == null) {
            return;
        }
        // Below android P (28) is not required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final WindowManager.LayoutParams lp = window.getAttributes();
        // ContextConstantUtils.getCurrentActivity() must return a live activity here, or this line
        // throws.
        lp.layoutInDisplayCutoutMode = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes().layoutInDisplayCutoutMode;
        window.setAttributes(lp);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void show() {
        // super.show comes first so the window is attached before loading. After dismiss the web
        // view is null, so showing the same instance again loads nothing.
        super.show();
        if (cgsWebView!=null) cgsWebView.loadUrl(url);
        CGIdHelper.getInstance().removeUnreadMessage();

        CGIdHelper.getInstance().CaltaNixUIShow();
    }


    /**
     * The host activity has to forward its results here for the page to receive them, and once the
     * dialog is dismissed they are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cgsWebView != null) cgsWebView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dismiss() {
        // Teardown is posted to the current activity's UI thread. It hides the web view, detaches
        // its children, destroys it and clears the field so no later call touches a destroyed
        // view. The helper notification below does not wait for that runnable.
        super.dismiss();
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cgsWebView != null) {
                    cgsWebView.setVisibility(View.GONE);
                    cgsWebView.removeAllViews();
                    cgsWebView.destroy();
                    cgsWebView = null;
                }
            }
        });

        CGIdHelper.getInstance().unreadMessage();
    }

    public void appStatusChange(boolean foreground) {
        if (cgsWebView != null) cgsWebView.appBackgroundChange(foreground);
    }

    /**
     * Invokes the page handler cgid_fpidLogout with an empty payload and ignores the reply.
     */
    public void fipdLogout() {
        callHandler("cgid_fpidLogout", null, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    /**
     * The log line is written even when the web view is gone. A null msg is sent as an empty
     * string, and nothing is sent after dismiss.
     */
    public void callHandler(String method, JSONObject msg, CallBackFunction function) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("callHandler:" + msg)
                .build());

        if (cgsWebView != null){
            String message = "";
            if (msg != null) {
                message = msg.toString();
            }
            cgsWebView.callHandler(method, message, function);
        }
    }

    /**
     * Work is posted to the UI thread before it touches the web view. It builds a BaseResponse
     * with the success value and, when error is non-null, a CGSWebError built from its code and
     * extra. The response is serialized with the web view's Gson and passed to the registered
     * switchFunction, and nothing is sent if the handler or web view is missing.
     */
    public void cgidSwitchCallback(final String success,final CGError error){
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("cgidSwitchCallback:" + success)
                        .build());
                if (registerMethod != null && registerMethod.switchFunction != null && cgsWebView != null) {
                    BaseResponse baseResponse = new BaseResponse();
                    baseResponse.success = success;
                    if (error != null) {
                        baseResponse.error = CGSWebError.createCGSWBError(error.getErrCode(), error.getExtra());
                    }
                    registerMethod.switchFunction.onCallBack(cgsWebView.gson.toJson(baseResponse));
                }
            }
        });

    }
}
