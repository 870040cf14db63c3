package com.caltanix.sdk.proguardkeep;

/**
 * Marker for classes whose names must survive obfuscation (they are reached by reflection or from
 * Unity).
 */
public interface Proguard {
}
