/*
 * Sends account-server requests through a shared queue and hands each outcome to a Callback as a
 * JSON string. apiRequest is the common path: it takes the base URL from CGIdHelper or from an
 * environment-filled template, signs the parameters, sets retries and enqueues, and its listeners
 * run later. A success passes on the response text, while a network failure becomes an error
 * object with status "0". checkCode builds on it by unwrapping the data object when status is "1".
 */
package com.caltanix.sdk.account.cgid;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDRequest {

	public interface Callback{
		void callback(String data);
	}

	private static final String LOG_TAG = "CGIDRequest";

	private static String cgid_url = "https://cgid-%s.sdk-host.example";

	private static final String PROD = "prod";

	private static final String SANDBOX = "sandbox";

	//检查验证码
	public static void checkCode(HashMap<String, String> map, Callback callback){
		apiRequest("/api/check/code", map, new Callback() {
			@Override
			public void callback(String json) {
				try {
					JSONObject object = new JSONObject(json);
					JSONObject data = new JSONObject();
					// Status must equal the text "1" and data must exist; then only the data
					// object is passed on. Any other reply, including error objects from
					// getErrorJson, goes through unchanged.
					if (object.has("status") && "1".equals(object.getString("status")) && object.has("data")){
						data = object.getJSONObject("data");
						if (callback != null){
							callback.callback(data.toString());
						}
					} else if (callback != null) {
						callback.callback(json);
					}

					// Logging runs only after the callback has returned.
					LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
							.module(CGNormalReportLog.ACCOUNT_MODULE)
							.logType(CGLog.LogType.rum)
							.logLevel(CGLog.LogLevel.d)
							.logs("checkCode:" + json)
							.build());

				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
							.module(CGNormalReportLog.ACCOUNT_MODULE)
							.logType(CGLog.LogType.rum)
							.logLevel(CGLog.LogLevel.d)
							.logs("checkCode fail:" + e.toString())
							.build());
					// A reply that is not valid JSON is still forwarded as its raw text.
					if (callback != null){
						callback.callback(json);
					}

				}
			}
		});
	}

	//共用的请求
	public static void apiRequest(String api, final Map<String,String> parameters, final Callback callback){
		String baseUrl = CGIdHelper.getInstance().getCgidSeverUrl();
		if (TextUtils.isEmpty(baseUrl)){ //不存在直接按照约定方式设值
			baseUrl = String.format(cgid_url,getEnvironment());
		}
		// This joined form is kept only when no server URL is configured; otherwise the next step
		// replaces it.
		String url = baseUrl + "/" + api;

		if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgidSeverUrl())){ //用户设定 不填/否则无效
			// The configured URL is joined to api with no separator, and the api values used here
			// begin with "/".
			url = CGIdHelper.getInstance().getCgidSeverUrl() + api;
		}

		// Only parameter names are logged, not their values.
		LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,
				String.format("Request URL: %s \n Request parameters: %s",url,parameters.keySet()));

		// url is reassigned above, so the listeners need this final copy to capture it.
		final String finalUrl = url;

		CGJsonRequest cgJsonRequest = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,
						String.format("Request URL: %s \n Request parameters: %s \n Request success：%s",
								finalUrl,parameters.keySet(),response.toString()));
				if (callback != null){
					callback.callback(response.toString());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,
						String.format("Request URL: %s \n Request parameters: %s \n Request fail：%s",
								finalUrl,parameters.keySet(),error.toString()));

				if(callback != null){
					// The error text is stored on the shared CGError constant before getErrorJson
					// reads it back, so the reply becomes {"data":{"code":...,"msg":"<error
					// text>"},"status":"0"}.
					CGError.FailedToConnectToAccountServer.setExtra(error.toString());
					callback.callback(getErrorJson(CGError.FailedToConnectToAccountServer).toString());
				}

			}
		});

		// The signature is computed over the same parameter map handed to the request.
		cgJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(parameters));
		//增加重试策略

		cgJsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		NetworkUtils.add(cgJsonRequest);
	}

	//未读信箱提示
	public static void unreadMessage(String cgid,Callback callback){
		// A null or empty cgid returns at once, and the callback is never called.
		if (TextUtils.isEmpty(cgid)){
			return;
		}
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("cgid",cgid);
		apiRequest("/api/account/unread_message",hashMap, callback);
	}

	/**
	 * 构造错误数据
	 */
	public static JSONObject getErrorJson(CGError error){
		JSONObject jsonObject = new JSONObject();
		JSONObject dataJson = new JSONObject();
		try {
			dataJson.put("code",error.getErrCode());
			dataJson.put("msg",error.getExtra());

			jsonObject.put("data",dataJson);
			jsonObject.put("status", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static String getEnvironment(){
		// Any value other than exactly "sandbox" maps to "prod";
		// RuntimeConstantsUtils.getEnvironment() must not return null.
		if (RuntimeConstantsUtils.getEnvironment().equals(SANDBOX)){
			return SANDBOX;
		}else{
			return PROD;
		}
	}

}
