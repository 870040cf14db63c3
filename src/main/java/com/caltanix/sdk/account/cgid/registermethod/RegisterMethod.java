/*
 * Installs the JavaScript bridge handlers that a CGID web page calls on a CGSWebView: registration
 * with account binding, storing and reading CGID info, account switch, UI close, logout, BI event
 * forwarding, bound-platform lookup and runtime permission requests. Each handler parses the
 * page's JSON payload, updates shared state held by the CGIdHelper and CGLoginSession singletons,
 * and answers through the supplied callback with a BaseResponse serialized by the view's own Gson,
 * where success is the string "1" or "0". The register path runs a status check, then an fpid
 * comparison against the current session, then an asynchronous bind request whose listener sends
 * the reply. registerMethod installs all nine handlers in one call.
 */
package com.caltanix.sdk.account.cgid.registermethod;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.webview.BridgeHandler;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webview.CallBackFunction;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The only instance state is switchFunction, so handlers installed on several web views by one
 * instance share that field.
 */
public class RegisterMethod {
    private static final String TAG = "RegisterMethod";
    /**
     * Holds the callback of the latest cgid_cgidSwitch call whose switch_type is "1"; it is
     * assigned on the UI thread just before the bind-or-login attempt, each later such call
     * overwrites it, and nothing in this class invokes it.
     */
    public CallBackFunction switchFunction;

    public void registerMethodRegister(final CGSWebView cgsWebView) {
        if (cgsWebView == null) {
            return;
        }
        cgsWebView.registerHandler("cgid_register", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // Every exception thrown while the payload is parsed and checked, such as a
                // missing field whose get returns null before getAsString, ends up here and is
                // answered as a parameter format error.
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("CGIDEventConstant.REGISTER")
                            .logs("CGIDEventConstant.REGISTER").build());
                    JsonObject object = CGSWebJsonUtils.parserJsonObject(data);
                    handleRegisterSuccess(object, function, cgsWebView.gson);
                } catch (Exception e) {
                    handleRegisterError(function, cgsWebView.gson);
                }
            }
        });
    }

    /**
     * Checks run in a fixed order: status and data, then fpid, then field extraction and binding.
     * Example: data.fpid "A" with session fpid "A" leads to a bind request, while session fpid "B"
     * takes the mismatch path, which stores the info and replies success without any network call.
     */
    private void handleRegisterSuccess(JsonObject json, CallBackFunction function, Gson gson) {
        if (!isRegisterSuccess(json)) {
            handleRegisterError(function, gson);
            return;
        }
        JsonObject dataJson = getDataJson(json);
        // A payload without data.fpid throws here and is answered as a format error by the
        // caller's catch; a null session fpid never matches.
        if (!isResultFpidMatched(getResultFpid(dataJson))) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("isResultFpidMatched  false")
                    .logs("isResultFpidMatched false").build());
            handleFpidMismatch(dataJson, function, gson);
            return;
        }

        // These fields are read only after the fpid matched, so a mismatched payload may omit
        // them; a matched one without them throws and is answered as a format error.
        String cgSocialId = dataJson.get("cg_social_id").getAsString();
        String accessToken = dataJson.get("access_token").getAsString();
        CGIDInfoBean infoBean = getCGIDInfoBean(dataJson);

        bindCGID(infoBean, cgSocialId, accessToken, function, gson);
    }

    /**
     * Status is compared as a string, and getAsString turns a numeric 1 into "1", so both "1" and
     * 1 pass; data is only checked for presence here, and a non-object data value throws later in
     * getDataJson.
     */
    private boolean isRegisterSuccess(JsonObject json) {
        return json.has("status") &&
                "1".equals(json.get("status").getAsString()) &&
                json.has("data");
    }

    private JsonObject getDataJson(JsonObject json) {
        return json.getAsJsonObject("data");
    }

    private String getResultFpid(JsonObject dataJson) {
        return dataJson.get("fpid").getAsString();
    }

    /**
     * Calling equals on the payload value means a null session fpid gives false rather than an
     * exception.
     */
    private boolean isResultFpidMatched(String resultFpid) {
        return resultFpid.equals(CGLoginSession.getInstance().getFpid());
    }

    /**
     * On mismatch the info goes only into the helper's register slot, not into the local info that
     * cgid_inquireInfo returns, and the reply carries success "1" with no result.
     */
    private void handleFpidMismatch(JsonObject dataJson, CallBackFunction function, Gson gson) {
        CGIDInfoBean infoBean = getCGIDInfoBean(dataJson);
        CGIdHelper.getInstance().setCgidInfoBeanRegister(infoBean);
        function.onCallBack(gson.toJson(createSuccessResponse()));
    }

    /**
     * A fresh Gson parses the nested cgid_info object; when that key is absent getAsJsonObject
     * yields null and Gson returns null for it, while bindCGID's log line needs a non-null bean.
     */
    private CGIDInfoBean getCGIDInfoBean(JsonObject dataJson) {
        JsonObject jsonObject = dataJson.getAsJsonObject("cgid_info");
        return new Gson().fromJson(jsonObject, CGIDInfoBean.class);
    }

    /**
     * Builds the bind parameters with the session's current fpid and issues the request; the reply
     * is sent only from the listener, with success on onSuccess and a network failure error on
     * onError.
     */
    private void bindCGID(final CGIDInfoBean infoBean, String cgSocialId, String accessToken, final CallBackFunction function, final Gson gson) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("bindCGID")
                    .logs("bindCGID：" + infoBean.toJsonString() + " cgsocialid:" + cgSocialId).build());
        RequestHelper.request(createBindCGIDParamMap(cgSocialId, accessToken, CGLoginSession.getInstance().getFpid()), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                handleBindCGIDSuccess(infoBean, function, gson);
            }

            @Override
            public void onError(CGError error) {
                handleBindCGIDError(function, gson,error);
            }
        });
        // Clears the register slot as soon as the request call returns, independently of which
        // listener method fires later.
        CGIdHelper.getInstance().setCgidInfoBeanRegister(null);
    }


    /**
     * Always puts seven entries and adds fpid as an eighth only when it is non-empty. Example:
     * cgSocialId "42", token "t", fpid "" gives platform_id "cgid:42", social_type "cgid" and no
     * fpid key.
     */
    public HashMap<String, String> createBindCGIDParamMap(String cgSocialId, String accessToken, String fpid) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("method","login_with_sns");
        paramMap.put("platform_id", String.format("cgid:%s", cgSocialId));
        paramMap.put("social_type", "cgid");
        paramMap.put("os", "android");
        paramMap.put("require_bound_info", "true");
        paramMap.put("access_token", accessToken);
        paramMap.put("game_id", ContextConstantUtils.getGameId());
        // TextUtils.isEmpty treats null and "" alike, so both leave fpid out of the request.
        if (!TextUtils.isEmpty(fpid)) {
            paramMap.put("fpid", fpid);
        }
        return paramMap;
    }

    /**
     * Local info is stored before the reply is sent, so a cgid_inquireInfo call made once the page
     * has the reply already sees the bound account.
     */
    private void handleBindCGIDSuccess(CGIDInfoBean infoBean, CallBackFunction function, Gson gson) {
        CGIdHelper.getInstance().setLocalCGIDInfo(infoBean);
        BaseResponse<JsonObject> result = createSuccessResponse();
        String resultJson = gson.toJson(result);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleBindCGIDSuccess")
                .logs("handleBindCGIDSuccess" + resultJson).build());
        function.onCallBack(resultJson);
    }

    /**
     * The request's error is placed as a JSON string in the description of the network failure
     * error, so the page can read the original cause.
     */
    private void handleBindCGIDError(CallBackFunction function, Gson gson, CGError error) {
        BaseResponse<Object> response = new BaseResponse<>();
        response.success = "0";
        response.error = CGSWebError.CGSWBErrorNetWorkFailed;
        response.error.setDesc(error.toJsonString());
        String json = gson.toJson(response);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleBindCGIDError")
                .logs("handleBindCGIDError" + json).build());
        function.onCallBack(json);
    }

    /**
     * A success reply with no result and no error, shared by the mismatch and bind-success paths.
     */
    private BaseResponse<JsonObject> createSuccessResponse() {
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "1";
        return response;
    }


    /**
     * Used both for a failed status check and, through the handler's catch, for any parsing
     * exception, so the page sees one format-invalid error for every malformed register payload.
     */
    private void handleRegisterError(CallBackFunction function, Gson gson) {
        BaseResponse<Object> response = new BaseResponse<>();
        response.success = "0";
        response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
        String json = gson.toJson(response);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleRegisterError")
                .logs("handleRegisterError" + json).build());
        function.onCallBack(json);
    }

    public void registerMethodGetCGIDInfo(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_getCGIDInfo", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // The parsing and storing are delegated to getCGIDInfo, so this handler only
                // serializes and returns its result.
                BaseResponse<JsonObject> response = getCGIDInfo(data);
                String json = cgsWebView.gson.toJson(response);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodGetCGIDInfo")
                        .logs("registerMethodGetCGIDInfo" + json).build());
                function.onCallBack(json);
            }
        });
    }



    /**
     * Starts from success "0" and flips to "1" only after the info is stored. Unlike registration,
     * the whole data object is the info bean rather than a cgid_info child. A status other than
     * "1" or a missing data key returns "0" with no error set, while a parse exception sets a
     * format error whose description is the exception message.
     */
    public BaseResponse<JsonObject> getCGIDInfo(String data) {
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "0";
        try {
            JsonObject object = CGSWebJsonUtils.parserJsonObject(data);
            if (object.has("status") && "1".equals(object.get("status").getAsString()) && object.has("data")) {
                JsonObject jsonObject = object.getAsJsonObject("data");
                CGIDInfoBean infoBean = new Gson().fromJson(jsonObject, CGIDInfoBean.class);
                CGIdHelper.getInstance().setLocalCGIDInfo(infoBean);
                response.success = "1";
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getCGIDInfo")
                        .logs("getCGIDInfo" + data).build());
            }

        } catch (Exception e) {
            response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
            response.error.setDesc(e.getMessage());
        }
        return response;
    }

    public void registerMethodInquireCGIDInfo(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_inquireInfo", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // A raw BaseResponse lets result take whatever type getLocalCGIDInfo returns; the
                // reply is always success "1", even when nothing is stored and result is null.
                BaseResponse response = new BaseResponse<>();
                response.result = CGIdHelper.getInstance().getLocalCGIDInfo();
                response.success = "1";
                String json = cgsWebView.gson.toJson(response);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodInquireCGIDInfo")
                        .logs("registerMethodInquireCGIDInfo:" + json).build());
                function.onCallBack(json);
            }
        });
    }


    /**
     * @describe js调用：用于处理CGID账号切换响应
     */
    public void registerMethodCGIDSwitch(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_cgidSwitch", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // One response object serves both the success branch and the catch block below.
                BaseResponse<JsonObject> response = new BaseResponse<>();
                try {
                    JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodCGIDSwitch")
                            .logs("registerMethodCGIDSwitch").build());
                    // switch_type "1" starts a bind-or-login with the given credentials; any other
                    // value, "0" included, clears local info and replies success at once. A
                    // missing switch_type throws and is answered as a format error.
                    if ("1".equals(payloadJson.get("switch_type").getAsString())) {
                        String cgsocialid = payloadJson.get("cg_social_id").getAsString();
                        String accessToken = payloadJson.get("access_token").getAsString();
                        // The bind-or-login attempt is made only when both values are non-empty,
                        // and this branch never calls function itself; the callback is kept in
                        // switchFunction instead.
                        if (!TextUtils.isEmpty(cgsocialid) && !TextUtils.isEmpty(accessToken)) {
                            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Assigning the field inside the same UI-thread runnable
                                    // ensures it is set before tryBindElseLoginCgid starts.
                                    switchFunction = function;
                                    CGAccount.getInstance().tryBindElseLoginCgid(cgsocialid, accessToken);
                                }
                            });
                        }
                    } else {
                        CGIdHelper.getInstance().clearLocalCGidInfo();
                        response.success = "1";
                        function.onCallBack(cgsWebView.gson.toJson(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
                    function.onCallBack(cgsWebView.gson.toJson(response));
                }

            }
        });
    }

    /**
     * @describe js调用：用于关闭CGID界面
     */
    public void registerMethodCGIDUIClose(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_UIClose", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                BaseResponse<String> response = new BaseResponse<>();
                try {
                    // A payload that is not JSON, or lacks close_type, throws and produces a
                    // format error, yet the web view below is still closed.
                    JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodCGIDUIClose")
                            .logs("registerMethodCGIDUIClose payloadJson:" + payloadJson.toString()).build());
                    // getAsInt accepts a number or a numeric string such as "2"; a non-numeric
                    // value throws NumberFormatException.
                    int closeType = payloadJson.get("close_type").getAsInt();
                    CGIdHelper.getInstance().setCGIDUIClose(closeType);
                    response.success = "1";
                } catch (Exception e) {
                    e.printStackTrace();
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
                }
                // Runs on both the success and failure paths, and before the reply is sent.
                CGIdHelper.getInstance().closeWebView();
                function.onCallBack(cgsWebView.gson.toJson(response));
            }
        });
    }

    /**
     * @describe js调用：用于退出CGID账号
     */
    public void registerMethodCGIDLogout(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_cgidLogout", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // The payload is only logged; logout needs no input and always replies success.
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodCGIDLogout")
                        .logs("registerMethodCGIDLogout data:" + data).build());
                BaseResponse<String> response = new BaseResponse<>();
                response.success = "1";
                // Local info is cleared before the helper's logout call, so any code run by that
                // call already sees no stored CGID info.
                CGIdHelper.getInstance().clearLocalCGidInfo();
                CGIdHelper.getInstance().CaltaNixCgidLogout();
                function.onCallBack(cgsWebView.gson.toJson(response));
            }
        });
    }

    /**
     * @describe js调用：用于打点
     */
    public void registerMethodBIEvent(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_biEvent", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodBIEvent")
                        .logs("registerMethodBIEvent data:" + data).build());
                // Parsing and reporting are delegated to biEventReport so the same logic can be
                // called without a bridge.
                BaseResponse<JsonObject> response = biEventReport(data);
                String json = cgsWebView.gson.toJson(response);
                function.onCallBack(json);
            }
        });
    }

    /**
     * @describe 打点上报入口
     */
    public BaseResponse<JsonObject> biEventReport(String data) {
        BaseResponse<JsonObject> response = new BaseResponse<>();
        if (TextUtils.isEmpty(data)) {
            response.success = "0";
            response.error = CGSWebError.CGSWBErrorParamMissing;
            return response;
        }
        response.success = "1";
        try {
            JsonObject object = CGSWebJsonUtils.parserJsonObject(data);
            if (object != null) {
                String eventName = object.get("event_name").getAsString();
                String eventData = null;
                // event_data is forwarded only when it is a JSON object; any other type, or its
                // absence, leaves eventData null.
                if (CGSWebJsonUtils.gsonHasAndisJsonObject(object, "event_data")) {
                    JsonObject eventDataJson = object.get("event_data").getAsJsonObject();
                    eventData = eventDataJson.toString();
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("biEventReport")
                        .logs("biEventReport eventName:" + eventName + " eventData:" + eventData).build());
                // Every page event goes in under the sdk_collection category, with the page's
                // event name passed alongside.
                CGBi.getInstance().sdkInnerEventReport(eventName, BiSingleEventName.sdk_collection, eventData);
                response.success = "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.success = "0";
            response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
        }
        return response;
    }

    public void registerMethodInquirePlatformType(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("cgid_inquirePlatformType", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // The bound platform list comes from CGDataControl; the payload data is not read.
                List<String> bindList = CGDataControl.getSocialBindList();
                BaseResponse<JsonObject> response = getBindListResponse(bindList);
                String json = cgsWebView.gson.toJson(response);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodInquirePlatformType")
                        .logs("registerMethodInquirePlatformType:" + json).build());
                function.onCallBack(json);
            }
        });
    }


    /**
     * A null list gives success "1" with no result, and an empty list gives platform_types as an
     * empty array. Example: ["x","y"] gives result {"platform_types":["x","y"]}, keeping list
     * order.
     */
    public BaseResponse<JsonObject> getBindListResponse(List<String> bindList){
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "1";
        if (bindList != null) {
            JsonObject responseObject = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            for (String platform : bindList) {
                jsonArray.add(platform);
            }
            responseObject.add("platform_types", jsonArray);
            response.result = responseObject;
        }
        return response;
    }

    /**
     * 动态申请js请求的权限，并回调授权结果
     */
    public void registerMethodPermissionGranted(final CGSWebView cgsWebView) {
        cgsWebView.registerHandler("permission_granted", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                BaseResponse<JsonObject> response = new BaseResponse<>();
                String permission = null;
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodPermissionGranted")
                            .logs("registerMethodPermissionGranted:" + data).build());
                    JsonObject mapJson = CGSWebJsonUtils.parserJsonObject(data);
                    if (mapJson != null) {
                        permission = mapJson.get("permission").getAsString();
                        // On Android 13 and later, read access to media is granted through
                        // granular permissions such as READ_MEDIA_IMAGES, so a
                        // READ_EXTERNAL_STORAGE request is swapped for image access.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                            permission = Manifest.permission.READ_MEDIA_IMAGES;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure leaves permission null, which the empty check below answers
                    // as a format error.
                    e.printStackTrace();
                }
                String finalPermission = permission;
                if (TextUtils.isEmpty(finalPermission)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodPermissionGranted")
                            .logs("registerMethodPermissionGranted: permission is null").build());
                    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
                    response.success = "0";
                    function.onCallBack(cgsWebView.gson.toJson(response));
                    return;
                }

                JsonObject json = new JsonObject();
                json.addProperty("permission", finalPermission);
                // An already granted permission is answered at once with permission_status "1",
                // without showing the system dialog.
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(ContextConstantUtils.getCurrentActivity()), finalPermission) == PackageManager.PERMISSION_GRANTED) {
                    json.addProperty("permission_status", "1");
                    response.result = json;
                    response.success = "1";
                    function.onCallBack(cgsWebView.gson.toJson(response));
                    return;
                }
                // The listener is registered before requestPermissions is called so it is in place
                // when the result arrives; the same JsonObject and response are filled in from
                // inside it.
                CGAccountGlobalPresenter.registerRequestPermissionListenerForJs(new PermissionUtil.OnRequestPermissionListener() {
                    @Override
                    public void onRequestPermissionResult(HashMap<String, Integer> permissionMap) {
                        // A null map or a non-granted code for the requested permission gives "0";
                        // in both outcomes success stays "1" and permission_status carries the
                        // decision.
                        if (permissionMap != null && permissionMap.get(finalPermission) == PackageManager.PERMISSION_GRANTED) {
                            json.addProperty("permission_status", "1");
                        } else {
                            json.addProperty("permission_status", "0");
                        }
                        response.result = json;
                        response.success = "1";
                        String responseStr = cgsWebView.gson.toJson(response);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("registerMethodPermissionGranted")
                                .logs("registerMethodPermissionGranted: " + "responseStr " + responseStr).build());
                        function.onCallBack(responseStr);
                    }
                });
                // Uses the JS-specific request code from PermissionUtil, which is what separates
                // this request's result from other permission requests.
                ActivityCompat.requestPermissions(ContextConstantUtils.getCurrentActivity(), new String[]{finalPermission}, PermissionUtil.REQUEST_JS_CODE);

            }
        });
    }


    /**
     * Installs the nine handlers on one view; a null view installs nothing. The handlers share
     * only this instance's switchFunction and the helper singletons, so their order here does not
     * affect behaviour.
     */
    public void registerMethod(CGSWebView cgsWebView) {
        if (cgsWebView == null) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("registerMethod")
                .logs("registerMethod: start registerMethod ").build());
        registerMethodRegister(cgsWebView);
        registerMethodGetCGIDInfo(cgsWebView);
        registerMethodInquireCGIDInfo(cgsWebView);
        registerMethodCGIDUIClose(cgsWebView);
        registerMethodCGIDLogout(cgsWebView);
        registerMethodBIEvent(cgsWebView);
        registerMethodInquirePlatformType(cgsWebView);
        registerMethodPermissionGranted(cgsWebView);
        registerMethodCGIDSwitch(cgsWebView);
    }
}
