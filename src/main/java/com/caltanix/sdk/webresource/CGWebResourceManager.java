/*
 * Static entry points that forward to the shared presenter, to resolve a web app's index.html path
 * or request an online update. Update results arrive through the nested callback, whose error is
 * null on success.
 */
package com.caltanix.sdk.webresource;

import com.caltanix.sdk.CGError;

public class CGWebResourceManager {

    public static String getWebResourcePathWithWebAppName(String appName){
        return CGWRPeresenter.getInstance().getWebResourcePathWithWebAppName(appName);
    }

    public static void updateWebResourceWithWebAppName(String appName, CGSWebResourceOnlineUpdateCallback callback){
        CGWRPeresenter.getInstance().updateWebResourceWithWebAppName(appName, callback);
    }

    public interface CGSWebResourceOnlineUpdateCallback {
        void OnWebResourceResult( String appName, CGError error);
    }

}
