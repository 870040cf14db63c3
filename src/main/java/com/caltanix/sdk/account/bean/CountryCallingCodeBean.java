package com.caltanix.sdk.account.bean;

/**
 * One entry of the passport's countryCallingCode list; sent back to Unity with the same keys.
 */
public class CountryCallingCodeBean {
    /** Country name. */
    public String name;
    /** ISO 3166 country code, e.g. US. */
    public String country;
    /** Calling code that goes in the csc parameter, e.g. 1. */
    public String csc;
}
