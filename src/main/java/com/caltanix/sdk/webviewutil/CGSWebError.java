/*
 * Describes an error code and text that a bridge answer carries to the page. The three constants
 * are single instances shared by every user, and createCGSWBError builds a new one.
 */
package com.caltanix.sdk.webviewutil;

/**
 * An error as the page gets it in a bridge answer: code and description.
 */
public class CGSWebError {
    public static final CGSWebError CGSWBErrorNetWorkFailed = new CGSWebError(2001, "Network request failed");
    public static final CGSWebError CGSWBErrorParamFormatInvalid = new CGSWebError(2002, "Invalid parameter format");
    public static final CGSWebError CGSWBErrorParamMissing = new CGSWebError(2003, "Missing parameters");

    private final int code;
    private String desc;

    private CGSWebError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static CGSWebError createCGSWBError(int code, String desc) {
        return new CGSWebError(code, desc);
    }

    public int getCode() {
        return code;
    }

    /**
     * Calling this on one of the shared constants changes its text for every user;
     * createCGSWBError gives a separate instance instead.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }
}
