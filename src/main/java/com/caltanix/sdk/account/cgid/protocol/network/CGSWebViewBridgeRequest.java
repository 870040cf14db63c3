/*
 * Sends requests from a web view bridge out to the network: each public method reads its URL,
 * method, timeout, headers and callback from a CGSWebViewRequestBean, builds one request and
 * reports the outcome through bean.callback. Success is reported as a JSON value and failure as a
 * string. apiRequestJson sorts the parameters, signs them when asked and queues a
 * CGSWebJsonRequest; downloadResourceHtml hands the work to FileDownLoad; uploadImage posts one
 * image file through FileUploadRequest. The work runs later, so each method returns before its
 * callback fires, and a null bean makes any of them return without calling back.
 */
package com.caltanix.sdk.account.cgid.protocol.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.cgid.protocol.network.internal.CGSWebJsonRequest;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSWebViewBridgeRequest {

    private static final String LOG_TAG = "CGSWebViewBridgeRequest";

    /**
     * Builds and queues a JSON request for the bean; bean.parameters and bean.header are read
     * without a null check, so both must be set. The bean's parameter map is replaced by its
     * sorted form before the request is built, so the request body, the signature and the bean all
     * share the same sorted map.
     */
    public void apiRequestJson(CGSWebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("Request URL: %s \n Request parameters: %s", bean.url, bean.parameters.keySet()));
        final String finalUrl = bean.url;
        // Only the exact string "GET" selects GET; any other value, including "get" or null, sends
        // a POST.
        int method = "GET".equals(bean.method) ? Request.Method.GET : Request.Method.POST;
        bean.parameters = CGSWebviewUtils.sortHashMap(bean.parameters);
        CGSWebJsonRequest jsonRequest = new CGSWebJsonRequest(method, bean.url,
                bean.parameters,
                new Response.Listener<JsonElement>() {
                    @Override
                    public void onResponse(JsonElement response) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                                String.format("apiRequestString URL: %s  \n Request success", finalUrl));
                        if (bean.callback != null) {
                            bean.callback.success(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("Request URL: %s \n Request fail：%s", finalUrl,
                                error.toString()));
                if (bean.callback != null) {
                    // In this listener every failure is reported as the account-server connection
                    // error, with the Volley error's text attached as extra and the whole error
                    // serialized to a JSON string.
                    CGError cgError = CGError.FailedToConnectToAccountServer;
                    cgError.setExtra(error.toString());
                    bean.callback.fail(cgError.toJsonString());
                }
            }
        });

        if (bean.sign) {
            // The signature is computed over the sorted map the request already holds, so it
            // matches the body that getBody encodes from that same map.
            jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(bean.parameters));
        }

        // bean.timeout is in seconds: 5 gives a 5000 ms timeout with one retry and a backoff
        // multiplier of 1. This replaces the 20000 ms default that the request constructor set.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(bean.timeout * 1000, 1, 1));

        if (!bean.header.isEmpty()) {
            for (Map.Entry<String, String> entry : bean.header.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    // getHeaders returns the request's own header map, so putting into it adds the
                    // header; this runs after setAuth, so a bean header named Authorization
                    // replaces the signature.
                    jsonRequest.getHeaders().put(key, value);
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
            }
        }
        // Queues the request; the listeners above run later, when the response or error arrives.
        NetworkUtils.add(jsonRequest);
    }

    /**
     * Downloads the bean's URL into the given name under path, sending the raw parametersStr
     * rather than the parameter map; unlike apiRequestJson, this method calls bean.callback
     * without a null check.
     */
    public void downloadResourceHtml(String path, String name, CGSWebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        FileDownLoad fileDownLoad = new FileDownLoad(bean.url, path, name, bean.method, bean.timeout * 1000,
                bean.header, bean.parametersStr, new FileDownLoad.Callback() {
            @Override
            public void success(String path) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("download file success:" + path)
                        .build());
                JsonObject data = new JsonObject();
                data.addProperty("filePath", path);
                // Success hands back {"filePath": path}, using the path that FileDownLoad reports.
                bean.callback.success(data);
            }

            @Override
            public void fail() {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("download file fail")
                        .build());
                // This failure is a plain message, not a serialized CGError like the other methods
                // send.
                bean.callback.fail("download file fail");
            }
        });
        fileDownLoad.start();
    }

    /**
     * Uploads the file at path as one image part and reads the server's status field to choose the
     * callback.
     */
    public void uploadImage(String path, CGSWebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        int method = "GET".equals(bean.method) ? Request.Method.GET : Request.Method.POST;
        File file = new File(path);

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("uploadImage Request URL: %s \n Request parameters: %s", bean.url, "null"));

        FileUploadRequest fileUploadRequest = new FileUploadRequest(method, bean.url,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing status or data field throws JSONException, which the catch
                            // below turns into a failure callback.
                            int status = response.getInt("status");
                            // Status 1 is success: a reply {"status":1,"data":"x"} calls back with
                            // {"serverPath":"x"}. Status 9 maps to the IP-locked error, and any
                            // other code goes through CGError.fromCode.
                            if (status == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                                        "json request callback response = " + response.toString());
                                String serverPath = response.getString("data");
                                JsonObject data = new JsonObject();
                                data.addProperty("serverPath", serverPath);
                                bean.callback.success(data);
                            } else if (status == 9){
                                bean.callback.fail(CGError.IpStateLocked.toJsonString());
                            } else {
                                bean.callback.fail(CGError.fromCode(status).toJsonString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CGError cgError = CGError.FacebookException;
                            cgError.setExtra(e.getLocalizedMessage());
                            bean.callback.fail(cgError.toJsonString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                CGError cgError = CGError.FacebookException;
                cgError.setExtra(e.getLocalizedMessage());
                bean.callback.fail(cgError.toJsonString());
            }
        });

        // Same seconds-to-milliseconds timeout with one retry as in apiRequestJson.
        fileUploadRequest.setRetryPolicy(new DefaultRetryPolicy(bean.timeout * 1000, 1, 1));

        FileUploadEntity fileUploadEntity = new FileUploadEntity();
        fileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);
        fileUploadRequest.setmFileUploadEntity(fileUploadEntity);

        if (!bean.header.isEmpty()) {
            for (Map.Entry<String, String> entry : bean.header.entrySet()) {
                // Headers go through addHeader here, not by putting into getHeaders as
                // apiRequestJson does.
                fileUploadRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        NetworkUtils.add(fileUploadRequest);
    }
}
