/*
 * Sends an upload as a Volley request that expects a JSON object back. The caller sets a
 * FileUploadEntity, which supplies both the body bytes and the Content-Type, and may add headers
 * such as Authorization before queueing. Volley then reads getHeaders, getBodyContentType and
 * getBody, parses the reply in parseNetworkResponse, and deliverResponse hands the result to the
 * listener.
 */
package com.caltanix.sdk.internal.file;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRequest extends Request<JSONObject> implements Proguard {

    private final Response.Listener<JSONObject> mListener;

    /**
     * getHeaders returns this map itself, so later puts change what it returns.
     */
    private Map<String, String> mHeaders = new HashMap<>();

    private FileUploadEntity mFileUploadEntity;

    private long requestStartTs = 0;

    public FileUploadRequest(int method, String url,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.mListener = listener;
        // Volley's DefaultRetryPolicy adds timeout times multiplier on each retry, so with 1.0 the
        // 20 000 ms first attempt grows to 40 000 ms on the retry.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
    }

    /**
     * Sends POST and replaces the 20-second policy set by the delegated constructor with a
     * 10-second one, so here the retry waits 20 000 ms.
     */
    public FileUploadRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, listener, errorListener);
        requestStartTs = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
    }

    public void setmFileUploadEntity(FileUploadEntity mFileUploadEntity) {
        this.mFileUploadEntity = mFileUploadEntity;
    }

    public void setAuth(String auth) {
        mHeaders.put("Authorization", auth);
    }

    public FileUploadEntity getFileUploadEntity() {
        return mFileUploadEntity;
    }

    @Override
    public String getBodyContentType() {
        // setmFileUploadEntity must be called before Volley reads this, because the same entity
        // also writes the body in getBody.
        return mFileUploadEntity.getContentType().getValue();
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // An IOException is only printed, and whatever bytes were written before it are still
            // sent as the body.
            mFileUploadEntity.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, and UTF-8 applies when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("report original data:%s", TextUtils.isEmpty(jsonString)?"null":jsonString));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // Invalid JSON or an unknown charset becomes a ParseError, which Volley hands to the
            // error listener, not to mListener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (null != mListener) {
            mListener.onResponse(response);
        }
    }
}
