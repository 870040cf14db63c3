package com.caltanix.sdk.account.bean;

/**
 * A mobile account request as Unity sends it (JSON keys mobile, code, csc, password), for
 * registering, binding and resetting a password.
 */
public class MobileLoginBean {
    /** Phone number without the calling code. */
    public String mobile;
    /** SMS verification code. */
    public String code;
    /** Country calling code. */
    public String csc;
    /**
     * Field names are the JSON keys Unity sends, so renaming one silently drops that value.
     */
    public String password;
}
