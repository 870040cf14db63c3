/*
 * Keeps the Play install referrer as JSON in persistent storage and derives an acquisition channel
 * from it. init loads the stored value; only when that value equals "empty" does it open an
 * asynchronous Install Referrer connection. A successful, non-empty answer is turned into JSON,
 * kept in memory and in storage, and its raw referrer is sent to Unity. getChannel reads only the
 * in-memory copy, so it returns "" until init has run and found or fetched a referrer.
 */
package com.melnelia.ane.util;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.melnelia.ane.NAPI;

import java.util.HashMap;
import java.util.Map;

public class GoogleInstallRef {
    /**
     * Persistence key under which the referrer JSON is saved.
     */
    private static final String kGInstallName = "kGSRef";

    /**
     * Holds either the stored JSON or the "empty" marker; the lower-case copy is filled on the
     * first getChannel call that has a real buffer, then reused.
     */
    private static String mBuffer;
    private static String mBufferLowerCase;

    public static void init(Context activity) {
        mBuffer = PersistenceCenter.getString(activity, kGInstallName);

        // no referrer stored locally yet, fetch it from google play
        if (mBuffer.equals("empty")) {
            connectGPlay(activity);
        }
    }

    /**
     * Checks run in a fixed order and the first substring hit wins; for example, a referrer
     * containing "utm_source=google-play&utm_medium=organic" yields "organic", because organic is
     * tested before google.
     */
    public static String getChannel() {
        if (TextUtils.isEmpty(mBuffer) || mBuffer.equals("empty")) {
            return "";
        }

        if (TextUtils.isEmpty(mBufferLowerCase)) {
            mBufferLowerCase = mBuffer.toLowerCase();
        }

        if (mBufferLowerCase.contains("organic")) {
            return "organic";
        }
        if (mBufferLowerCase.contains("facebook")) {
            return "facebook";
        }
        if (mBufferLowerCase.contains("unityads")) {
            return "unity";
        }
        if (mBufferLowerCase.contains("applovin")) {
            return "applovin";
        }
        if (mBufferLowerCase.contains("gclid") || mBufferLowerCase.contains("google")) {
            return "google";
        }

        return "";
    }

    /**
     * 尝试连接 google play
     */
    private static void connectGPlay(Context context) {
        // A new client is built for each call and is closed in the setup callback.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK: {
                        ReferrerDetails response;
                        try {
                            response = referrerClient.getInstallReferrer();

                            final String url = response.getInstallReferrer();
                            final long clkTime = response.getReferrerClickTimestampSeconds(); // 谷歌点击时间
                            final long insTime = response.getInstallBeginTimestampSeconds(); // app 从谷歌安装时间
                            final boolean insExp =response.getGooglePlayInstantParam(); // 是否是谷歌有关实验

                            // An empty referrer is not saved, so the next init tries again.
                            if (!TextUtils.isEmpty(url)) {
                                final Map<String, String> postTable = new HashMap<>();
                                postTable.put("url", url);
                                postTable.put("clickT", String.valueOf(clkTime));
                                postTable.put("appInstallT", String.valueOf(insTime));
                                postTable.put("instantExper", String.valueOf(insExp));

                                // Produces one JSON object with the keys url, clickT, appInstallT
                                // and instantExper; because the map is a HashMap, the key order in
                                // the text may vary.
                                final String insJson = JSON.toJSONString(postTable);
                                mBuffer = insJson;

                                PersistenceCenter.setString(context, kGInstallName, insJson);
                                LogCenter.eTest("googleRef--> " + insJson);

                                // Unity receives the raw referrer string, not the JSON.
                                NAPI.sendUnity("OnGetGoogleInstallRef", url);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
                // Every answer ends the connection; a later init opens a new one.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
