/*
 * Callback that takes one string result from an asynchronous helper.
 */
package com.melnelia.ane.util;

public interface EventListener {
  void callback(String returnData);
}
