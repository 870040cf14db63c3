package com.caltanix.sdk.account;

/**
 * The session class under its earlier name: sessions saved by older versions under the
 * "session" key are read back as this class and migrated by CGLoginSession.
 */
public class CGSession extends CGSessionBase {
    /**
     * Must stay unchanged, or sessions saved under older versions fail to deserialise into this
     * class.
     */
    private static final long serialVersionUID = 7421096634182621218L;
}
