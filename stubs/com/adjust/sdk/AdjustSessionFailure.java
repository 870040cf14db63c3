/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: the
 * answer handed to a tracking listener.
 */
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustSessionFailure {
    public JSONObject jsonResponse;
}
