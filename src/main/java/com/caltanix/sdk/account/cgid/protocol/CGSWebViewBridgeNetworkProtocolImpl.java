/*
 * Implements the network side of the page bridge. Each entry point parses the page's JSON
 * parameter string and builds a CGSWebViewRequestBean holding the URL, method, timeout, sign flag,
 * headers, parameters and the page's response callback. The bean is handed to one shared
 * CGSWebViewBridgeRequest for a JSON request, an upload or a download. Parsing and path checks run
 * inside try blocks, so their failures reach the page through responseCallback.fail with the
 * exception text instead of propagating. Paths are compared in canonical form: uploads must lie
 * under the app's files/Download folder, and download names must resolve inside their save folder.
 */
package com.caltanix.sdk.account.cgid.protocol;

import android.net.Uri;
import android.os.Environment;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.protocol.network.CGSWebViewBridgeRequest;
import com.caltanix.sdk.account.cgid.protocol.network.CGSWebViewRequestBean;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeNetworkProtocol;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CGSWebViewBridgeNetworkProtocolImpl implements CGSWebViewBridgeNetworkProtocol {
    private static final String LOG_TAG = "CGSWebViewBridgeNetwork";
    /**
     * A single request helper serves every call made on this instance.
     */
    public CGSWebViewBridgeRequest cgsWebViewBridgeRequest= new CGSWebViewBridgeRequest();




    @Override
    public void requestWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("requestWithParamString")
                    .build());
            // Gson's get returns null for an absent key, so a missing URLString or method becomes
            // a NullPointerException that the catch below reports through fail.
            JsonObject jsonParams = CGSWebJsonUtils.parserJsonObject(paramsString);
            CGSWebViewRequestBean requestBean = getCGSWebViewRequestBean(jsonParams, responseCallback);
            cgsWebViewBridgeRequest.apiRequestJson(requestBean);
        } catch (Exception exception) {
            exception.printStackTrace();
            responseCallback.fail(exception.toString());
        }
    }

    @Override
    public void downloadFileWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("downloadFileWithParamString")
                .build());
        // This is the same files/Download folder that uploads are restricted to, so a file
        // downloaded here can later be uploaded.
        String savePath = ContextConstantUtils.getCurrentActivity().getFilesDir().getAbsolutePath() + "/Download/";
        downloadFile(savePath, paramsString, responseCallback);
    }


    @Override
    public void uploadFileWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("uploadFileWithParamString")
                    .build());
            JsonObject jsonParams  = CGSWebJsonUtils.parserJsonObject(paramsString);
            String uploadFilePath = jsonParams.get("uploadFilePath").getAsString();
            // only a file of the page's own download folder can be uploaded
            File downloads = new File(ContextConstantUtils.getCurrentActivity().getFilesDir(), "Download").getCanonicalFile();
            if (!new File(uploadFilePath).getCanonicalPath().startsWith(downloads.getPath() + File.separator)) {
                throw new IllegalArgumentException("invalid uploadFilePath: " + uploadFilePath);
            }
            CGSWebViewRequestBean requestBean = getCGSWebViewRequestBean(jsonParams, responseCallback);
            cgsWebViewBridgeRequest.uploadImage(uploadFilePath, requestBean);
        } catch (Exception exception) {
            exception.printStackTrace();
            responseCallback.fail(exception.toString());
        }
    }

    @Override
    public void cipherRequestWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback) {

    }

    @Override
    public void downloadImageToAlbumWithParamString(String paramsString, CGSWVJBResponseCallback responseCallback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("uploadFileWithParamString")
                .build());
      String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
        downloadFile(savePath, paramsString, responseCallback);
    }


    /**
     * This is public and validates the name itself. For a base of files/Download, "img/a.png" is
     * accepted, while "../a.png" resolves to files/a.png and is reported through fail as an
     * invalid name.
     */
    public void downloadFile(String savePath, String paramsString, CGSWVJBResponseCallback responseCallback){
        try {
            JsonObject jsonParams = CGSWebJsonUtils.parserJsonObject(paramsString);
            String downloadFileName = jsonParams.get("downloadFileName").getAsString();
            if (!isInsideDirectory(savePath, downloadFileName)) {
                throw new IllegalArgumentException("invalid downloadFileName: " + downloadFileName);
            }
            cgsWebViewBridgeRequest.downloadResourceHtml(savePath, downloadFileName,getCGSWebViewRequestBean(jsonParams,responseCallback));
        } catch (Exception exception) {
            exception.printStackTrace();
            responseCallback.fail(exception.toString());
        }
    }

    /**
     * Both sides are canonicalized so the comparison holds after ".." or links are resolved. The
     * base directory itself does not pass, only paths strictly below it.
     */
    private static boolean isInsideDirectory(String baseDir, String fileName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Builds a request bean from the bridge's json parameters.
     */
    public CGSWebViewRequestBean getCGSWebViewRequestBean( JsonObject jsonParams, CGSWVJBResponseCallback responseCallback)throws Exception {

        // Both keys are required. A missing one throws, and every caller catches that and reports
        // it through the callback.
        String URLString = jsonParams.get("URLString").getAsString();
        String method = jsonParams.get("method").getAsString();

        // If the page sends no timeout, the default of 20 applies. sign defaults to false in the
        // same way.
        int timeout = 20;
        if (jsonParams.has("timeout")) {
            timeout = jsonParams.get("timeout").getAsInt();
        }

        boolean sign = false;
        if (jsonParams.has("sign")) {
            sign = jsonParams.get("sign").getAsBoolean();
        }

        // When "param" or "header" is absent or not a JSON object, an empty map is used.
        Map parameters = new HashMap<>();
        if (true == CGSWebJsonUtils.gsonHasAndisJsonObject(jsonParams, "param")) {
            JsonObject paramJsonObject = jsonParams.get("param").getAsJsonObject();
            parameters = CGSWebviewUtils.getMapFromJsonObject(paramJsonObject);
        }

        Map header = new HashMap<>();
        if (true == CGSWebJsonUtils.gsonHasAndisJsonObject(jsonParams, "header")) {
            JsonObject headerJsonObject = jsonParams.get("header").getAsJsonObject();
            header = CGSWebviewUtils.getMapFromJsonObject(headerJsonObject);
        }

        CGSWebViewRequestBean requestBean = new CGSWebViewRequestBean();
        requestBean.sign = sign;
        requestBean.url = URLString;
        requestBean.method = method;
        requestBean.timeout = timeout;
        requestBean.header = header;
        requestBean.parameters = parameters;
        // the same parameters as a form body, for the file download
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entry : ((Map<String, String>) parameters).entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        requestBean.parametersStr = form.build().getEncodedQuery();
        // The callback travels inside the bean, so the request helper can answer the page once the
        // request completes.
        requestBean.callback = responseCallback;

        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGSWebViewRequestBean:" + requestBean.toString())
                .build());

        return requestBean;
    }


}
