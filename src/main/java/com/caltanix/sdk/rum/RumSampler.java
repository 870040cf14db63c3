/*
 * Decides per event whether a RUM event goes out, from a table of per-event-name rates kept in one
 * shared instance. initialize replaces the whole table from the module's sampling object, and
 * isEventShouldBeSent draws a new random number for each event and compares it with that event's
 * rate, so events without an entry always pass.
 */
package com.caltanix.sdk.rum;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RUM 事件采样：模块配置 "sampling" 为 {事件名: 采样率}，采样率在 0 到 1 之间；
 * 未列出的事件全部发送，没有 sampling 时不采样
 */
public class RumSampler implements Proguard {
    private static final String LOG_TAG = "RumSampler";

    private static final RumSampler instance = new RumSampler();

    private final Map<String, Double> rates = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private RumSampler() {
    }

    public static RumSampler getInstance() {
        return instance;
    }

    /**
     * 以新的采样配置替换旧的；null 时清空
     */
    public void initialize(JSONObject sampling) {
        // Clearing first means names missing from the new config go back to being always sent.
        rates.clear();
        if (sampling == null) {
            return;
        }
        for (Iterator<String> names = sampling.keys(); names.hasNext(); ) {
            String name = names.next();
            // A value that is not a number falls back to 1, which keeps that event fully sent.
            rates.put(name, sampling.optDouble(name, 1));
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.RUM_MODULE)
                .methodName("initialize")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.ROOT, "rum sampling:%s", rates))
                .build());
    }

    /**
     * 按事件名的采样率抽样，每个事件独立抽取
     */
    public boolean isEventShouldBeSent(RumBaseEvent event) {
        Double rate = rates.get(event.eventName);
        // nextDouble lies in [0, 1), so a rate of 0 blocks every event, 1 lets all through, and
        // 0.25 passes about one in four.
        return rate == null || random.nextDouble() < rate;
    }
}
