/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: a
 * third-party sharing record that only keeps what the code hands it.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustThirdPartySharing {
    public final Boolean isEnabled;
    /** Partner name to its options. */
    public final Map<String, Map<String, String>> granularOptions = new LinkedHashMap<>();

    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void addGranularOption(String partnerName, String key, String value) {
        granularOptions.computeIfAbsent(partnerName, p -> new LinkedHashMap<>()).put(key, value);
    }

    @Override
    public String toString() {
        return "AdjustThirdPartySharing{enabled=" + isEnabled + ", granularOptions=" + granularOptions + "}";
    }
}
