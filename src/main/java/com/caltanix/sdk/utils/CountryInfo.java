/*
 * Delivers the country code held in ContextConstantUtils to a single registered listener.
 * fetchCountryCode reads the stored value, logs it, and calls the listener synchronously on the
 * caller's thread. The lone instance is created lazily through the holder class. A listener must
 * be set before fetching; otherwise the code is only logged as an error and lost.
 */
package com.caltanix.sdk.utils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Locale;

public class CountryInfo {

    private static final String LOG_TAG = "CountryInfo";

    private CountryInfo() {
    }

    /**
     * 静态内部类 单例
     */
    private static class Single {
        private static CountryInfo instance = new CountryInfo();
    }

    public static CountryInfo getInstance() {
        return Single.instance;
    }

    public interface CountryCodeListener {
        void onFetchCountryCodeResult(String countryCode);
    }

    /**
     * Only one listener is kept. Setting another replaces it, and setting null stops delivery.
     */
    public CountryCodeListener countryCodeListener;

    public void setCountryCodeListener(CountryCodeListener countryCodeListener) {
        this.countryCodeListener = countryCodeListener;
    }

    public void fetchCountryCode() {
        // The value is passed through as is, including null if none has been stored.
        String countryCode = ContextConstantUtils.country_code;
        LogUtil.terminal(
                new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("[fetchCountryCode] fetchCountryCode, countryCode = " + countryCode)
                        .build()
        );
        onFetchCountryCodeResult(countryCode);
    }

    public void onFetchCountryCodeResult(String countryCode) {
        if (countryCodeListener != null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format(Locale.getDefault(), "[fetchCountryCode] fpcs response give callback, countryCode = %s",
                                    countryCode))
                            .build()
            );
            countryCodeListener.onFetchCountryCodeResult(countryCode);
        } else {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("[fetchCountryCode] addFetchCountryCodeListener method is not implemented")
                            .build()
            );
        }
    }

}
