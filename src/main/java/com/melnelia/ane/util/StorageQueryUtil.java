/*
 * Reports the device's total internal storage in bytes. It asks the storage stats service first
 * and falls back to the size of the data partition.
 */
package com.melnelia.ane.util;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

/**
 * 查询设备存储总容量
 */
public class StorageQueryUtil {

  /**
   * 设备内部存储的总字节数；StorageStatsManager 不可用时退回数据分区的容量
   */
  public static long queryWithStorageManager(Context context) {
    try {
      StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
      long total = statsManager.getTotalBytes(StorageManager.UUID_DEFAULT);
      // Any exception from the service lookup or query, or a total of zero or less, falls through
      // to StatFs on the data directory.
      if (total > 0) {
        return total;
      }
    } catch (Exception e) {
      LogCenter.e("queryWithStorageManager: " + e.getMessage());
    }
    return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
  }
}
