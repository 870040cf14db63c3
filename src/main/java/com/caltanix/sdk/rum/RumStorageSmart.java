/*
 * Keeps RUM entries in memory until they are sent, restoring on construction the ones that release
 * saved. addQueue appends; sendQueueFirst takes a run of same-type entries from the head, signs
 * and posts them, and on success calls itself again to drain the rest while the network is up,
 * while on failure it puts the batch back at the head. Every queue access holds this object's
 * lock, the error listener included.
 */
package com.caltanix.sdk.rum;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * RUM 投递队列。条目为 RumType 名加消息 JSON（如 "RUM_NORMAL{...}"）；发送时取队首同类型的至多
 * MAX_PACKAGE_COUNT 条，以该类型的 tag 与 key 签名，按行拼接 POST 到 log agent：
 * endpoint?tag=&amp;timestamp=&amp;num=&amp;signature=md5(tag + timestamp + key)。
 * 失败的条目回到队首等下次发送；release 时未发送的条目存入本地，下次创建时恢复
 */
public class RumStorageSmart implements Proguard {
    private static final String LOG_TAG = "RumStorageSmart";
    /**
     * Upper bound of one batch; for example 45 queued RUM_NORMAL entries go out as 20, 20 and 5.
     */
    private static final int MAX_PACKAGE_COUNT = 20;
    /**
     * Local storage key written by release and read, then wiped, by the constructor.
     */
    private static final String KEY_PENDING_QUEUE = "rum_pending_queue";

    private final Context context;
    private final LinkedList<String> queue = new LinkedList<>();
    private RumConfig mRumConfig;

    public RumStorageSmart(Context context, RumConfig config) {
        this.context = context;
        this.mRumConfig = config;
        // The stored value is wiped even when parsing fails, so a broken value is not read again;
        // entries parsed before the failure stay in the queue.
        String pending = LocalStorageUtils.retrieve(context, KEY_PENDING_QUEUE, null);
        if (!TextUtils.isEmpty(pending)) {
            try {
                JSONArray entries = new JSONArray(pending);
                for (int i = 0; i < entries.length(); i++) {
                    queue.add(entries.getString(i));
                }
            } catch (Exception e) {
                log("restore", CGLog.LogLevel.e, "pending rum queue unreadable: " + e);
            }
            LocalStorageUtils.wipe(context, KEY_PENDING_QUEUE);
        }
    }

    /**
     * Later sends read the new config; a batch already in flight keeps the URL it was built with.
     */
    public synchronized void setmRumConfig(RumConfig config) {
        this.mRumConfig = config;
    }

    public synchronized void addQueue(String message) {
        queue.add(message);
    }

    /**
     * 发送队首的一批；发送成功后接着发剩下的
     */
    public synchronized void sendQueueFirst() {
        // Without an endpoint nothing is sent and entries stay queued; the empty check also ends
        // the chain of self-calls below.
        if (queue.isEmpty() || TextUtils.isEmpty(mRumConfig.getRumEndpoint())) {
            return;
        }
        // The head entry's type picks the tag and key that sign the whole batch.
        CGRumImpl.RumType type = typeOf(queue.getFirst());
        String tag;
        String key;
        if (type == CGRumImpl.RumType.RUM_PAYMENT) {
            tag = mRumConfig.getPaymentAppId();
            key = mRumConfig.getPaymentAppKey();
        } else if (type == CGRumImpl.RumType.RUM_ANR) {
            // ANR entries get no tag or key unless ANR tracing is enabled, which leads to their
            // being dropped below.
            tag = mRumConfig.traceAnrEnable() ? mRumConfig.getAnrAppId() : null;
            key = mRumConfig.traceAnrEnable() ? mRumConfig.getAnrAppKey() : null;
        } else {
            tag = mRumConfig.getRumAppid();
            key = mRumConfig.getRumAppkey();
        }

        final List<String> batch = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        // Stops at the first entry of another type, so each request carries one type; entries with
        // no known prefix are grouped the same way, since typeOf gives null for each of them.
        while (!queue.isEmpty() && batch.size() < MAX_PACKAGE_COUNT && typeOf(queue.getFirst()) == type) {
            String entry = queue.removeFirst();
            batch.add(entry);
            // Strips the type prefix and joins entries with newlines, e.g. RUM_NORMAL{"a":1}
            // becomes the line {"a":1}.
            body.append(body.length() > 0 ? "\n" : "").append(entry.substring(type == null ? 0 : type.name().length()));
        }
        // The batch has already left the queue, so dropping it just means not putting it back; the
        // call then continues with the new head.
        if (type == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(key)) {
            // 没有可签名的 tag 与 key：丢弃，接着发后面的
            log("sendQueueFirst", CGLog.LogLevel.e, String.format(Locale.ROOT, "no tag for %s, %d entries dropped", type, batch.size()));
            sendQueueFirst();
            return;
        }

        long appLiveTime = SystemUtil.getAppLiveTime();
        // Uses the app's live time when positive, otherwise wall-clock milliseconds; the same
        // string goes into both the URL and the signature, so the two match.
        String timeStamp = String.valueOf(appLiveTime <= 0 ? System.currentTimeMillis() : appLiveTime);
        // num is the batch size, and the signature covers tag, timestamp and key as
        // EncryptionUtils.makeSignature combines them.
        String url = mRumConfig.getRumEndpoint()
                + "?tag=" + tag
                + "&timestamp=" + timeStamp
                + "&num=" + batch.size()
                + "&signature=" + EncryptionUtils.makeSignature(tag, timeStamp, key);
        CGStringRequest request = new CGStringRequest(url, body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                log("sendQueueFirst", CGLog.LogLevel.d, String.format(Locale.ROOT, "%d rum entries flushed: %s", batch.size(), response));
                // Draining continues only while a network is connected; otherwise the rest waits
                // for the next call.
                if (SystemUtil.isNetworkConnected()) {
                    sendQueueFirst();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log("sendQueueFirst", CGLog.LogLevel.e, String.format(Locale.ROOT, "%d rum entries kept, error: %s", batch.size(), error));
                // The listener runs outside sendQueueFirst's lock, so it takes the same lock
                // before touching the queue.
                synchronized (RumStorageSmart.this) {
                    // Inserting at index 0 keeps the batch's order and puts it ahead of entries
                    // added meanwhile, so the next send tries it first.
                    queue.addAll(0, batch);
                }
                // A failed post asks the domain checker to recheck the RUM module's domains; this
                // path does not resend by itself.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.RUM_MODULE);
            }
        });
        NetworkUtils.add(request);
    }

    /**
     * 把未发送的条目追加存入本地并清空内存队列
     */
    public synchronized void release() {
        // With an empty queue, entries already stored are left untouched.
        if (queue.isEmpty()) {
            return;
        }
        JSONArray entries = new JSONArray();
        // Appends to entries saved by an earlier release; if the saved value cannot be parsed,
        // only the current queue is saved in its place.
        String pending = LocalStorageUtils.retrieve(context, KEY_PENDING_QUEUE, null);
        try {
            if (!TextUtils.isEmpty(pending)) {
                entries = new JSONArray(pending);
            }
        } catch (Exception e) {
            log("release", CGLog.LogLevel.e, "pending rum queue unreadable: " + e);
        }
        for (String entry : queue) {
            entries.put(entry);
        }
        // Clearing keeps these entries from being both stored and sent later.
        queue.clear();
        LocalStorageUtils.save(context, KEY_PENDING_QUEUE, entries.toString());
    }

    /**
     * Returns the first type whose name starts the entry, or null; no type name starts another, so
     * the enum order does not change the result.
     */
    private static CGRumImpl.RumType typeOf(String entry) {
        for (CGRumImpl.RumType type : CGRumImpl.RumType.values()) {
            if (entry.startsWith(type.name())) {
                return type;
            }
        }
        return null;
    }

    private static void log(String method, CGLog.LogLevel level, String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.RUM_MODULE)
                .methodName(method)
                .logLevel(level)
                .logs(msg)
                .build());
    }
}
