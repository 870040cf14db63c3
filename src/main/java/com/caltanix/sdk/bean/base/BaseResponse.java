package com.caltanix.sdk.bean.base;

import com.caltanix.sdk.webviewutil.CGSWebError;

/**
 * A bridge answer to the page, as JSON: success "1" or "0", the error, the result.
 */
public class BaseResponse<T> {
    /**
     * This is a string, not a boolean, so the page receives "1" or "0".
     */
    public String success;
    public CGSWebError error;
    public T result;
}
