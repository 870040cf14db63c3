/*
 * Routes messages between native code and the loaded page. Page messages arrive on the JS
 * interface, are posted to the main thread and dispatched by receive to a registered handler, or
 * else to the network protocol. Replies and native calls go out through send, which calls the
 * page's receive function on the main thread. Native callbacks wait in responseCallbacks under
 * native_N ids until a message with that responseId arrives. The page can send or receive only
 * after onPageFinished has injected the bridge script.
 */
package com.caltanix.sdk.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeApplicationProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeNetworkProtocol;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebViewLogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView with a JS bridge. The page posts each message as JSON to the JS interface
 * {@link #JS_INTERFACE}: a call {handlerName, data, callbackId} goes to the handler registered under
 * that name, or to the network protocol's method of that name, and its answer goes back as
 * {responseId, responseData}; a {responseId, responseData} from the page answers a native
 * {@link #callHandler}. Native messages reach the page through
 * window.CGSWebViewJavascriptBridge._handleMessageFromNative(json), which the script injected when a
 * page finishes loading defines.
 */
public class CGSWebView extends WebView {
    private static final String LOG_TAG = "CGSWebView";
    /** Name of the JS interface object that the page posts its messages to. */
    public static final String JS_INTERFACE = "CGSWebViewBridge";
    /**
     * The %s is filled with the message's JSON text encoded again as a JSON string literal, so the
     * page receives a string and parses it. For example, {"a":1} goes in as "{\"a\":1}", which
     * also escapes quotes that would otherwise break the script.
     */
    private static final String JS_RECEIVE = "window.CGSWebViewJavascriptBridge._handleMessageFromNative(%s);";
    /**
     * Defines the page side once per page. It returns early when already present, so injecting
     * again into the same page keeps its handlers and pending callbacks. Page callback ids are
     * js_N and native ones native_N, so the two never collide in a responseId.
     */
    private static final String JS_BRIDGE = "(function(){if(window.CGSWebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m){" + JS_INTERFACE + ".postMessage(JSON.stringify(m));}"
            + "window.CGSWebViewJavascriptBridge={"
            + "registerHandler:function(n,f){handlers[n]=f;},"
            + "callHandler:function(n,d,cb){var m={handlerName:n,data:d};"
            + "if(cb){m.callbackId='js_'+(++uid);callbacks[m.callbackId]=cb;}send(m);},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s);"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var h=handlers[m.handlerName];"
            + "var r=function(d){if(m.callbackId)send({responseId:m.callbackId,responseData:d});};"
            + "if(h)h(m.data,r);}};"
            + "document.dispatchEvent(new Event('CGSWebViewJavascriptBridgeReady'));})();";

    /**
     * Static, so every instance shares it; the last setFunctionalModule call labels the logs of
     * all of them.
     */
    private static String functionalModule = "";

    /**
     * Serializes network answers and the text passed to the page's receive function.
     */
    public Gson gson = new Gson();
    private Activity activity;
    private CGSWebViewBridgeApplicationProtocol applicationProtocol;
    private CGSWebViewBridgeNetworkProtocol networkProtocol;
    /**
     * Registered handlers by message name; a later registration under the same name replaces the
     * earlier one.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Callbacks of native callHandler calls that sent a callbackId, keyed by that id. receive
     * removes each one when its answer comes, so a duplicate answer finds nothing and is dropped.
     */
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    /**
     * Source of native_N ids. It starts at 0 and is pre-incremented, so the first id is native_1.
     */
    private long uniqueId = 0;
    /**
     * Runs work on the main thread, where evaluateJavascript is called and where incoming messages
     * are handled.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CGSWebView(Context context) {
        super(context);
        init();
    }

    public CGSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CGSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor ends here. The interface is added before any page loads, and the default
     * listener installs the client that injects the bridge script, so pages get the bridge even if
     * no listener is ever set.
     */
    private void init() {
        addJavascriptInterface(new JsBridge(), JS_INTERFACE);
        setBridgeWebViewClientListener(new SimpleBridgeWebViewClientListener());
    }

    /**
     * Names the feature that the page belongs to, in the bridge's logs.
     */
    public static void setFunctionalModule(String module) {
        functionalModule = module;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCgsWebViewBridgeApplicationProtocol(CGSWebViewBridgeApplicationProtocol protocol) {
        this.applicationProtocol = protocol;
    }

    public void setCgsWebViewBridgeNetworkProtocol(CGSWebViewBridgeNetworkProtocol protocol) {
        this.networkProtocol = protocol;
    }

    /**
     * Hands the page's load events to the listener; the bridge script is injected first when a
     * page finishes.
     */
    public void setBridgeWebViewClientListener(final SimpleBridgeWebViewClientListener listener) {
        // Calling setWebViewClient directly later would replace this client, and pages would then
        // load without the bridge script.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return listener.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return listener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, since a new page starts without the bridge object;
                // the script's own guard makes a repeat on the same page do nothing.
                view.evaluateJavascript(JS_BRIDGE, null);
                listener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default runs only when the listener returns false, and WebViewClient's
                // default cancels the load.
                if (!listener.onReceivedSslError(view, handler, error)) {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler of that name; the page's answer goes to the function.
     */
    public void callHandler(String handlerName, String data, CallBackFunction function) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.addProperty("data", data);
        // Without a function no callbackId is sent, so the page's handler gets a reply function
        // that sends nothing.
        if (function != null) {
            String callbackId = "native_" + (++uniqueId);
            responseCallbacks.put(callbackId, function);
            message.addProperty("callbackId", callbackId);
        }
        send(message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the codes, and only when bridge debugging is on.
        CGSWebViewLogUtil.d(LOG_TAG, functionalModule + " onActivityResult:" + requestCode + " " + resultCode);
    }

    /**
     * The app went to the background (false) or came back (true): the page's timers pause with it.
     */
    public void appBackgroundChange(boolean foreground) {
        // Only this WebView is paused or resumed, through WebView.onResume and onPause.
        if (foreground) {
            onResume();
        } else {
            onPause();
        }
    }

    private void send(final JsonObject message) {
        CGSWebViewLogUtil.d(LOG_TAG, functionalModule + " to page:" + message);
        // Callers may be on any thread, but the script is always evaluated on the main thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(String.format(JS_RECEIVE, gson.toJson(message.toString())), null);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the script runs at once, keeping messages in call order; from other
        // threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void receive(String json) {
        CGSWebViewLogUtil.d(LOG_TAG, functionalModule + " from page:" + json);
        // Text that is not a JSON object throws here, before any handler is reached.
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        // This is an answer to a native callHandler. An unknown or already used responseId is
        // ignored.
        if (message.has("responseId")) {
            CallBackFunction function = responseCallbacks.remove(message.get("responseId").getAsString());
            if (function != null) {
                function.onCallBack(asString(message.get("responseData")));
            }
            return;
        }
        String handlerName = asString(message.get("handlerName"));
        String data = asString(message.get("data"));
        // Null when the page sent no callback; the reply function below then sends nothing.
        final String callbackId = asString(message.get("callbackId"));
        CallBackFunction function = new CallBackFunction() {
            @Override
            public void onCallBack(String responseData) {
                if (callbackId == null) {
                    return;
                }
                JsonObject response = new JsonObject();
                response.addProperty("responseId", callbackId);
                response.addProperty("responseData", responseData);
                send(response);
            }
        };
        // A registered handler wins over a network protocol method of the same name. With no
        // protocol set, an unmatched name is dropped without a log line.
        BridgeHandler handler = handlers.get(handlerName);
        if (handler != null) {
            handler.handler(data, function);
        } else if (networkProtocol != null && !callNetworkProtocol(handlerName, data, function)) {
            CGSWebViewLogUtil.d(LOG_TAG, functionalModule + " no handler:" + handlerName);
        }
    }

    /**
     * Returns true only for the five names below. Each gets a callback that turns the protocol's
     * outcome into Gson text of a BaseResponse: success "1" with the result, or "0" with error
     * code 2001 and the message. That text becomes responseData, so a success reaches the page's
     * callback as a JSON string to parse, not as an object.
     */
    private boolean callNetworkProtocol(String name, String data, final CallBackFunction function) {
        CGSWVJBResponseCallback callback = new CGSWVJBResponseCallback() {
            @Override
            public void success(JsonElement result) {
                BaseResponse<JsonElement> response = new BaseResponse<>();
                response.success = "1";
                response.result = result;
                function.onCallBack(gson.toJson(response));
            }

            @Override
            public void fail(String msg) {
                BaseResponse<JsonElement> response = new BaseResponse<>();
                response.success = "0";
                response.error = CGSWebError.createCGSWBError(CGSWebError.CGSWBErrorNetWorkFailed.getCode(), msg);
                function.onCallBack(gson.toJson(response));
            }
        };
        switch (name) {
            case "requestWithParamString":
                networkProtocol.requestWithParamString(data, callback);
                return true;
            case "downloadFileWithParamString":
                networkProtocol.downloadFileWithParamString(data, callback);
                return true;
            case "uploadFileWithParamString":
                networkProtocol.uploadFileWithParamString(data, callback);
                return true;
            case "cipherRequestWithParamString":
                networkProtocol.cipherRequestWithParamString(data, callback);
                return true;
            case "downloadImageToAlbumWithParamString":
                networkProtocol.downloadImageToAlbumWithParamString(data, callback);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reduces a value to text. Null or JSON null gives null, a primitive its value (5 gives "5"),
     * and an object or array its JSON text, so handlers receive data as a string.
     */
    private static String asString(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * The JS interface object: the page posts each message here, and it is handled on the main
     * thread.
     */
    public class JsBridge {
        /**
         * WebView calls this on a background thread. Posting hands each message to receive on the
         * main thread in arrival order.
         */
        @JavascriptInterface
        public void postMessage(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receive(message);
                }
            });
        }
    }
}
