/*
 * Stand-in for the Adjust SDK (v4 API), an ad attribution service that is not rebuilt here: the
 * log level the code sets.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
