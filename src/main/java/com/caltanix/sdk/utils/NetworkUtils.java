package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.caltanix.sdk.ContextConstantUtils;

import java.io.File;

/**
 * 持有 SDK 的 Volley 请求队列，首次使用时创建并启动
 */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            File cacheDir = new File(ContextConstantUtils.getActiveContext().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }
}
