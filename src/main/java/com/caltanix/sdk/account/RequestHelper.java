/*
 * Sends signed passport requests over Volley and turns the server's JSON envelope into listener
 * callbacks. Each request gets an endpoint, either chosen from the China flag and server flag or
 * passed in by the caller. It then adds device and game parameters to the caller's map, signs the
 * map and queues the request. A reply with status 1 hands its data object to onSuccess. Any other
 * status, a parse failure or a network error becomes a CGError.
 */
package com.caltanix.sdk.account;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    public static void request(Map<String, String> params, final OnRequestListener listener) {
        request(params, false, listener);
    }

    /**
     * In China builds the server flag and the method parameter pick the URL through
     * CGAccountUrlManager; otherwise server picks the server endpoint over the client one.
     */
    public static void request(Map<String, String> params, boolean server, final OnRequestListener listener) {
        String endpoint;
        if (ContextConstantUtils.IS_CHINA) {
            endpoint = CGAccountUrlManager.getAccountPassportUrl(server, params.get("method"));
        } else {
            if (server) {
                endpoint = RuntimeConstantsUtils.getPassportServerEndpoint();
            } else {
                endpoint = RuntimeConstantsUtils.getPassportClientEndpoint();
            }
        }
        requestUrl(params, endpoint, listener);
    }

    /**
     * Returns data.msg, or an empty string when data or msg is absent; for example
     * {"status":0,"data":{}} gives "".
     */
    public static String getErrorMsg(JSONObject resp) {
        String msg = "";
        JSONObject data = resp.optJSONObject("data");

        if (data != null) {
            msg = data.optString("msg", "");
        }

        return msg;
    }

    /**
     * Adds to the caller's map in place: the language only when l is not already set, the IMEI
     * when one is available, the Android id and two guids when an Android id exists, and the game
     * id in every case. origin_guid is the MD5 of the Android id followed by the MAC address, or
     * of the Android id alone when there is no MAC.
     */
    private static void buildBaseParameters(Map<String, String> params) {
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (!params.containsKey("l")) {
            params.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        String imei = DeviceUtils.getImei(context);
        if (imei != null) {
            params.put("imei", imei);
        }

        String androidId = DeviceUtils.getAndroidId(context);
        String macAddress = DeviceUtils.getMacAddress(context);
        if (androidId != null) {
            String text = androidId;
            if (macAddress != null) {
                text += macAddress;
            }
            params.put("android_id", androidId);
            params.put("origin_guid", DeviceUtils.md5(text));
            // Receives the same text that origin_guid hashes.
            params.put("guid", LocalStorageUtils.retrieveOrCreateGuid(context, text));
        }
        params.put("game_id", ContextConstantUtils.getGameId());
    }

    public static void requestUrl(Map<String, String> params, String endpoint, final OnRequestListener listener) {
        buildBaseParameters(params);
        // Logs only parameter names, not values; service_name is added after this line, so it is
        // not listed.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", endpoint, params.keySet()));
        // Repeats method when present and otherwise uses passport-request; it is already in the
        // map when the signature is computed below.
        params.put("service_name", params.containsKey("method") ? params.get("method") : "passport-request");
        CGJsonRequest request = new CGJsonRequest(endpoint, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws when status is missing, and a status 1 reply with no data
                    // object throws too; both reach the catch as FailedToParseAccountResponse.
                    int status = response.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response");
                        listener.onSuccess(response.getJSONObject("data"));
                    } else {
                        int error = response.getInt("error");
                        // Error code 9 becomes CGError.IpStateLocked and skips the generic error;
                        // every other code becomes an unknown error carrying the code and the
                        // server's msg.
                        if(error == 9){
                            listener.onError(CGError.IpStateLocked);
                            return;
                        }
                        CGError cgError = CGError.createUnKnowError(error, getErrorMsg(response));
                        listener.onError(cgError);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // Transport failures first trigger a domain recheck for the account module, then
                // report FailedToConnectToAccountServer.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                listener.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        // Signs after every parameter is in the map, so a parameter added after this line would
        // not be covered.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        // 20000 ms timeout, one retry, Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }


    /**
     * Same flow as request followed by requestUrl, with two differences: base parameters and
     * service_name are added before the endpoint is chosen and logged, and error callbacks carry
     * the server's data object. That object is null for IP lock, parse and network failures.
     */
    public static void requestUrlErrorDataReceived(Map<String, String> params, boolean server, final OnRequestListenerErrorDataReceived listener) {
        buildBaseParameters(params);
        String endpoint;
        params.put("service_name", params.containsKey("method") ? params.get("method") : "passport-request");
        if (ContextConstantUtils.IS_CHINA) {
            endpoint = CGAccountUrlManager.getAccountPassportUrl(server, params.get("method"));
        } else {
            if (server) {
                endpoint = RuntimeConstantsUtils.getPassportServerEndpoint();
            } else {
                endpoint = RuntimeConstantsUtils.getPassportClientEndpoint();
            }
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", endpoint, params.keySet()));

        CGJsonRequest request = new CGJsonRequest(endpoint, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response");
                        listener.onSuccess(response.getJSONObject("data"));
                    } else {
                        int error = response.getInt("error");
                        if(error == 9){
                            listener.onErrorDataReceived(CGError.IpStateLocked,null);
                            return;
                        }
                        CGError cgError = CGError.createUnKnowError(error, getErrorMsg(response));
                        // optJSONObject returns null when data is absent or not an object, so a
                        // server error can also arrive with a null dataObject.
                        JSONObject jsonObject = response.optJSONObject("data");
                        listener.onErrorDataReceived(cgError,jsonObject );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onErrorDataReceived(CGError.FailedToParseAccountResponse,null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                listener.onErrorDataReceived(CGError.FailedToConnectToAccountServer,null);
            }
        });
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }

    /**
     * Listener for requestUrlErrorDataReceived; dataObject is the error reply's data object and
     * may be null.
     */
    public interface OnRequestListenerErrorDataReceived {
        void onSuccess(JSONObject obj);
        void onErrorDataReceived(CGError error, JSONObject dataObject);
    }


    public interface OnRequestListener {
        void onSuccess(JSONObject obj);

        void onError(CGError error);
    }
}
