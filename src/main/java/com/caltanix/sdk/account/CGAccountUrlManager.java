package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Account url manager
 */
public class CGAccountUrlManager {
    /**
     * The balancer settings are global static state, shared by every caller.
     */
    private static List<String> mobilePassportServiceBalancerMethodList = new ArrayList<>() ;
    private static String mobilePassportServiceBalancerDomain = "";

    /**
     * Set balance domain of phone passport
     * @param domain Domain of balance server
     */
    public static void setMobilePassportServiceBalancerDomain(String domain) {
        CGAccountUrlManager.mobilePassportServiceBalancerDomain = domain;
    }

    /**
     * Set balance methods of phone passport
     * @param methodList Method list of which will use balance domain
     */
    public static void setMobilePassportServiceBalancerMethodList(List<String> methodList) {
        // The list is kept by reference, so later changes to the caller's list change which
        // methods use the balancer.
        CGAccountUrlManager.mobilePassportServiceBalancerMethodList = methodList;
    }

    /**
     * Get url of client side phone passport service
     * @param apiPath account API method name
     * @return URL of client side account passport service
     */
    public static String getAccountPassportClientUrl(String apiPath) {
        String domain = RuntimeConstantsUtils.getChinaPassportClientEndpoint();
        // The balancer is used only when the method is listed and a domain is set; otherwise the
        // default client endpoint is kept.
        if(isUseBalancerDomain(apiPath) && !TextUtils.isEmpty(mobilePassportServiceBalancerDomain)) {
            // The client URL gets the passport version as a query parameter, while the server URL
            // does not.
            domain = mobilePassportServiceBalancerDomain + "/client_api.php?ver=" + RuntimeConstantsUtils.chinaPassportVersion;
        }
        return domain;

    }

    /**
     * Get url of server side phone passport service
     * @param apiPath account API method name
     * @return URL of server side account passport service
     */
    public static String getAccountPassportServerUrl(String apiPath) {
        String domain = RuntimeConstantsUtils.getChinaPassportServerEndpoint();
        if(isUseBalancerDomain(apiPath) && !TextUtils.isEmpty(mobilePassportServiceBalancerDomain)) {
            domain = mobilePassportServiceBalancerDomain + "/server_api.php";
        }
        return domain;

    }

    /**
     * Get url of phone passport service from client or server side
     * @param isServer is server side request
     * @param apiPath account API method name
     * @return URL of client or server side account passport service
     */
    public static String getAccountPassportUrl(boolean isServer, String apiPath) {
        String domain = "";
        if(isServer) {
            domain = getAccountPassportServerUrl(apiPath);
        } else {
            domain = getAccountPassportClientUrl(apiPath);
        }
        return domain;
    }

    /**
     * Return whether the request method will use balance domain
     * @param apiPath account API method name
     * @return whether use balance domain
     */
    public static boolean isUseBalancerDomain(String apiPath) {
        boolean useBalancer = false;
        // An empty or null apiPath never uses the balancer.
        if(TextUtils.isEmpty(apiPath)) return false;
        if(mobilePassportServiceBalancerMethodList != null && mobilePassportServiceBalancerMethodList.size() > 0) {
            if(mobilePassportServiceBalancerMethodList.contains(apiPath)) {
                useBalancer = true;
            }
        }
        return useBalancer;
    }
}
