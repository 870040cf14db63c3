/*
 * Stand-in for the Adjust SDK's OAID plug-in (v4 API), not rebuilt here: keeps whether the code
 * asked it to read the OAID.
 */
package com.adjust.sdk.oaid;

import android.content.Context;
import android.util.Log;

public class AdjustOaid {
    public static volatile boolean readOaid;

    public static void readOaid(Context context) {
        readOaid = true;
        Log.i("AdjustStandIn", "readOaid");
    }

    public static void doNotReadOaid() {
        readOaid = false;
        Log.i("AdjustStandIn", "doNotReadOaid");
    }
}
