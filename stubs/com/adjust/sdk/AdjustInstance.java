/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: keeps
 * what the code hands it where a test can read it, logs it and sends nothing.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustInstance {
    static final String TAG = "AdjustStandIn";

    public final List<AdjustAdRevenue> adRevenues = Collections.synchronizedList(new ArrayList<>());

    public void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
        Log.i(TAG, "trackAdRevenue " + adRevenue);
    }
}
