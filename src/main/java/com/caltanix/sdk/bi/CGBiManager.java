/*
 * Buffers BI messages and uploads them one batch at a time, with every queue and flag change made
 * under this object's lock, including inside the network callbacks. addQueue only stores a
 * message, so sendQueueFirst must be called to start a flush. A successful flush chains into the
 * next batch while the network is up; a failed one leaves the batch queued until the next call.
 */
package com.caltanix.sdk.bi;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * BI 发送队列。每条是 "前缀 + 消息 JSON"：前缀为 EventTag 名（用游戏的 app tag、key 签名）或
 * BiSingleEventName 名（用该事件的 mtag、mkey）。sendQueueFirst 把最早一条同前缀的消息（最多
 * PACKAGE_COUNT 条，每行一条）一次 POST 到 endpoint?tag&timestamp&num&signature；成功后移出
 * 队列并在联网时发送下一批，失败则留在队列中，等下次网络恢复或新事件时重发。
 */
public class CGBiManager {
    private static final String LOG_TAG = "CGBiManager";
    private static final int PACKAGE_COUNT = 20;

    private final Context context;
    private CGBiConfig config;
    private final LinkedList<String> queue = new LinkedList<>();
    /**
     * True while a request is outstanding; sendQueueFirst returns early while it is set, so two
     * batches are never in flight at once.
     */
    private boolean sending = false;

    public CGBiManager(Context context, CGBiConfig config) {
        this.context = context;
        this.config = config;
    }

    public synchronized void setConfig(CGBiConfig config) {
        this.config = config;
    }

    public synchronized void addQueue(String message) {
        queue.add(message);
    }

    public synchronized void sendQueueFirst() {
        // Without an endpoint nothing is sent and queued messages simply accumulate.
        if (sending || queue.isEmpty() || TextUtils.isEmpty(config.getEndPoint())) {
            return;
        }
        // The batch follows the oldest entry's prefix and skips other prefixes, e.g. queue
        // Core{a}, Custom{b}, Core{c} sends body "{a}\n{c}" under Core and leaves Custom{b} for a
        // later call.
        final String prefix = prefixOf(queue.getFirst());
        final List<String> batch = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (String entry : queue) {
            // Caps the batch, so with 25 Core entries the first 20 go now and the other 5 on the
            // next call.
            if (batch.size() == PACKAGE_COUNT) {
                break;
            }
            if (prefixOf(entry).equals(prefix)) {
                batch.add(entry);
                // The prefix is stripped and the JSON bodies are joined with newlines, one per
                // line with no trailing newline.
                body.append(body.length() == 0 ? "" : "\n").append(entry.substring(prefix.length()));
            }
        }

        String tag = config.getAppId();
        String key = config.getAppKey();
        // The app tag and key are the default; a prefix matching a BiSingleEventName name switches
        // to that event's own tag and key.
        for (BiSingleEventName single : BiSingleEventName.values()) {
            if (single.name().equals(prefix)) {
                tag = single.mtag;
                key = single.mkey;
            }
        }
        long appLiveTime = SystemUtil.getAppLiveTime();
        // App live time is used when positive, else wall-clock milliseconds; the same string goes
        // into both the timestamp parameter and the signature.
        String timeStamp = String.valueOf(appLiveTime > 0 ? appLiveTime : System.currentTimeMillis());
        String url = config.getEndPoint()
                + "?tag=" + tag
                + "&timestamp=" + timeStamp
                + "&num=" + batch.size()
                + "&signature=" + EncryptionUtils.makeSignature(tag, timeStamp, key);

        if (CGBi.isTraceBiToRum) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("bi send: " + body).build());
        }
        sending = true;
        // The final batch list is captured so the callbacks remove exactly the entries that were
        // sent.
        NetworkUtils.add(new CGStringRequest(url, body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                synchronized (CGBiManager.this) {
                    for (String sent : batch) {
                        // Removes one equal occurrence per sent entry, so messages added while the
                        // request was in flight remain queued.
                        queue.remove(sent);
                    }
                    sending = false;
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format(Locale.getDefault(), "%d %s events flushed", batch.size(), prefix)).build());
                // Chains to the next batch only when connected; otherwise the rest waits for the
                // next sendQueueFirst call.
                if (SystemUtil.isNetworkConnected()) {
                    sendQueueFirst();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (CGBiManager.this) {
                    // Clearing the flag without touching the queue keeps the failed batch for
                    // retry, and the BI domain check is asked to run again.
                    sending = false;
                }
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("bi events flush failed, kept for retry: " + error).build());
            }
        }));
    }

    /**
     * 前缀是消息 JSON 之前的部分
     */
    private static String prefixOf(String entry) {
        // Everything before the first '{' is the prefix, e.g. "Core{...}" gives "Core"; an entry
        // with no '{' is all prefix and contributes an empty body line.
        int start = entry.indexOf('{');
        return start < 0 ? entry : entry.substring(0, start);
    }
}
