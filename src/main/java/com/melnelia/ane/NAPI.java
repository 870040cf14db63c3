/*
 * Static bridge between Unity and Android: Unity calls these methods, which forward to helper
 * classes with the current GameActivity as context, and results go back as UnitySendMessage calls
 * to the NativeReceiver object. Init must come first; it sets IsInit, which gates onResume and the
 * SQLite accessors here and decides elsewhere whether launch data is sent at once or buffered. The
 * vibrator, video and SQLite helpers are created lazily on first use and then reused for the rest
 * of the process.
 */
package com.melnelia.ane;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.melnelia.ane.util.GoogleInstallRef;
import com.melnelia.ane.util.LogCenter;
import com.melnelia.ane.util.MyWebViewActivity;
import com.melnelia.ane.util.ShareCenter;
import com.melnelia.ane.util.SqliteCenter;
import com.melnelia.ane.util.StorageCenter;
import com.melnelia.ane.util.StorageQueryUtil;
import com.melnelia.ane.util.Tools;
import com.melnelia.ane.util.VibratorCenter;
import com.melnelia.ane.util.VideoCenter;
import com.melnelia.ane.util.WallPaperCenter;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

/**
 * 供 Unity 调用的 Java 接口
 */
public class NAPI {
  private static VibratorCenter mVibratorCenter;
  private static VideoCenter mVideoCenter;
  private static SqliteCenter mSqliteCenter;

  public static String ProjectName = "ColorOasis";
  public static boolean IsInit = false;

  /**
   * Every wrapper that needs a context reads it here, so GameActivity.instance must be set before
   * Unity calls them.
   */
  private static GameActivity gameActivity() {
    return GameActivity.instance;
  }

  /**
   * Unity looks up a scene object named NativeReceiver and invokes the named method with param as
   * its single string argument.
   */
  public static void sendUnity(String method, String param) {
    UnityPlayer.UnitySendMessage("NativeReceiver", method, param);
  }

  public static void sendUnity(String method) {
    UnityPlayer.UnitySendMessage("NativeReceiver", method, "");
  }


  private static VibratorCenter getVibratorCenter() {
    if (mVibratorCenter == null) {
      mVibratorCenter = new VibratorCenter();
    }
    return mVibratorCenter;
  }

  public static VideoCenter getVideoCenter() {
    if (mVideoCenter == null) {
      mVideoCenter = new VideoCenter();
    }
    return mVideoCenter;
  }

  /**
   * Created with the activity that is current at first use; later calls reuse it even if the
   * activity changes.
   */
  private static SqliteCenter getSqliteCenter() {
    if (mSqliteCenter == null) {
      mSqliteCenter = SqliteCenter.CreateSqliteCenter(gameActivity());
    }
    return mSqliteCenter;
  }

  /**
   * called by unity developer
   * first call
   */
  public static void Init(String projectName) {
    LogCenter.eTest("NAPI Init DONE.");
    // Other code checks this flag to choose between sending data to Unity now and holding it in
    // buffers.
    IsInit = true;

    ProjectName = projectName;
  }

  public static void onResume(Activity activity) {
    // Helpers are resumed only after Init, so resumes that happen before Unity starts are ignored.
    if (IsInit) {
      StorageCenter.onResume(activity);
      ShareCenter.onResume(activity);
    }
  }

  public static void openWebView(String url, String title) {
    // A null or empty URL opens nothing; URL and title travel to the web view as the extras
    // my_webview_url and my_webview_title.
    if (!TextUtils.isEmpty(url)) {
      Intent intent = new Intent(gameActivity(), MyWebViewActivity.class);
      intent.putExtra("my_webview_url", url);
      intent.putExtra("my_webview_title", title);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      gameActivity().startActivity(intent);
    }
  }

  public static void forceExit() {
    gameActivity().finishAndRemoveTask();
  }

  public static void moveToBack() {
    // back home
    gameActivity().moveTaskToBack(true);
  }

  /**
   * 检查储存权限
   *
   * @return 结果
   */
  public static boolean checkStoragePermission() {
    // From API 29 on, true is returned without checking WRITE_EXTERNAL_STORAGE at all.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return true;
    }
    return Tools.checkPermission(gameActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** * 空いてるストレージ領域を取得する */
  public static long getFreeStorageSpace() {
    return Tools.getFreeStorageSpace();
  }

  public static long getDeviceTotalBytes() {
    return StorageQueryUtil.queryWithStorageManager(gameActivity());
  }

  public static boolean hasVibrator() {
    return getVibratorCenter().hasVibrator(gameActivity());
  }

  public static void vibrator(int milliseconds, int amplitude, int aggresiveLevel) {
    getVibratorCenter().makeVibrator(gameActivity(), milliseconds, amplitude, aggresiveLevel, 14);
  }

  public static void generateVideo(String frameFilePath, String audioFilePath, int length, String configExtra) {
    getVideoCenter().startCombine(frameFilePath, audioFilePath, length, configExtra);
  }

  public static void startRecordFrame(String savePath, int fps) {
    getVideoCenter().startRecordFrame(savePath, fps);
  }

  public static void updateFrame(String picFilePath) {
    getVideoCenter().updateFrame(picFilePath);
  }

  public static void stopRecord() {
    getVideoCenter().stopRecord();
  }

  public static void shareImage(String imgPath) {
    ShareCenter.shareImage(gameActivity(), imgPath);
  }

  public static void shareVideo(String videoPath) {
    ShareCenter.shareVideo(gameActivity(), videoPath);
  }

  /**
   * 保存图片至图库，通知 Unity OnSaveToPhotoAlbumResult 接受结果
   *
   * @param imgPath 图片名
   * @param data    二进制数据
   */
  public static void savePicture(String imgPath, byte[] data) {
    StorageCenter.saveImageToGallery(gameActivity(), imgPath, data, result -> sendUnity("OnSaveToPhotoAlbumResult", result));
  }

  /**
   * 保存视频至相册内，通知 Unity OnSaveVideoToAlbumResult 接受结果
   *
   * @param path 文件路径
   */
  public static void saveVideo(String path) {
    StorageCenter.saveVideoToGallery(path, gameActivity(), appendedUri -> sendUnity("OnSaveVideoToAlbumResult", appendedUri));

  }

  public static boolean setWallPaper(String base64Code) {
    // Null or empty input and any exception from decoding or setting the wallpaper both yield
    // false, so Unity never sees a Java exception here.
    if (TextUtils.isEmpty(base64Code))
      return false;

    try {
      return WallPaperCenter.SetWallPapar(base64Code, gameActivity());
    } catch (Exception ex) {
      return false;
    }
  }

  public static void setSqliteString(String key, String value) {
    // Before Init the write is dropped.
    if (!IsInit) return;

    getSqliteCenter().setValue(key, value);
  }

  public static String getSqliteString(String key, String defaultValue) {
    // Before Init this returns "" rather than defaultValue.
    if (!IsInit) return "";
    return getSqliteCenter().getValue(key, defaultValue);
  }

  // ----------------------------- ad revenue reported to adjust
  public static void adjustTraceAdRevenue(String network, String adUnit, String placement, double revenue) {
    // The source label is fixed to the AppLovin MAX SDK and the revenue value is reported as USD
    // exactly as given.
    AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
    adjustAdRevenue.setRevenue(revenue, "USD");

    adjustAdRevenue.setAdRevenueNetwork(network);
    adjustAdRevenue.setAdRevenueUnit(adUnit);
    adjustAdRevenue.setAdRevenuePlacement(placement);
    Adjust.getDefaultInstance().trackAdRevenue(adjustAdRevenue);
  }

  public static boolean isInstallApp(String packName) {
    return Tools.isAppInstalled(gameActivity(), packName);
  }

  public static void sendMail(String mailTarget, String subject, String content) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setData(Uri.parse("mailto:"));
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTarget});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, content);
    // A chooser lets the user pick any app that accepts text/plain sends; if it cannot start, the
    // exception is printed and nothing reaches Unity.
    Intent mailer = Intent.createChooser(intent, "Please select a mail type");
    mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      gameActivity().startActivity(mailer);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getWebviewVersion() {
    return Tools.getWebviewVersion(gameActivity());
  }

  public static String getChromeVersion() {
    return Tools.getChromeVersion(gameActivity());
  }


  public static int getSystemFontSize() {
    // Returns the enum position, so Unity must mirror the enum's declaration order; reordering the
    // enum changes the numbers.
    return Tools.getFontSize(gameActivity()).ordinal();
  }

  public static void getGoogleInstallRef() {
    // Returns nothing itself; the referrer arrives later as OnGetGoogleInstallRef, and only when
    // no referrer is stored yet.
    GoogleInstallRef.init(gameActivity());
  }

  public static boolean isTablet() {
    TelephonyManager telephonyManager = (TelephonyManager) gameActivity().getSystemService(Context.TELEPHONY_SERVICE);

    // A device without a phone radio counts as a tablet; otherwise the isTablet boolean resource
    // decides, which can differ by resource qualifier.
    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    } else {
      return gameActivity().getResources().getBoolean(R.bool.isTablet);
    }
  }
}
