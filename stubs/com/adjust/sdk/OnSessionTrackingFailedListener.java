/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: a
 * listener the code sets on its AdjustConfig.
 */
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onFinishedSessionTrackingFailed(AdjustSessionFailure failureResponseData);
}
