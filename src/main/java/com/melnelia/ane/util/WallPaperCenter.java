/*
 * Decodes a base64 image into a bitmap and installs it as the system wallpaper.
 */
package com.melnelia.ane.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 设置系统壁纸
 */
public class WallPaperCenter {

  /**
   * 把 base64 编码的图片设为壁纸，图片无法解码时返回 false
   */
  public static boolean SetWallPapar(String base64Image, Context context) throws IOException {
    Bitmap bitmap = StorageCenter.base64ToBitmap(base64Image);
    if (bitmap == null) {
      return false;
    }
    // An IOException from the wallpaper manager goes to the caller; false only means the decode
    // gave null.
    WallpaperManager.getInstance(context).setBitmap(bitmap);
    return true;
  }
}
