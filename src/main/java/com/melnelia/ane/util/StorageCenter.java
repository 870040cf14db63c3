/*
 * Saves image bytes and video files into the device gallery and reports each outcome as a string
 * code through an EventListener. On Android Q and later the data goes through MediaStore inserts
 * into Pictures or Movies subfolders named by NAPI.ProjectName; earlier versions write files into
 * public directories directly. When the write-storage permission is missing, the bytes or video
 * path, the activity and the listener are kept in static fields, and onRequestPermissionsResult or
 * onResume replays the save once the permission is granted. All state is static, so only one
 * pending save is held at a time, and a new call replaces the listener of an earlier one.
 */
package com.melnelia.ane.util;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.melnelia.ane.NAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class StorageCenter {
    /**
     * Appended to every image display name, so isImageExist is asked for the same name that
     * saveImage writes.
     */
    private static final String ImageSuffix = ".jpg";

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    public final static int REQUEST_EXTERNAL_STORAGE = 9111;
    private static String mCurBitMapData = "";
    /**
     * Image bytes held while the permission dialog is open; a non-null value marks the pending
     * request as an image save, which checkStoragePermissionResult and onResume use to choose
     * image replay over video replay.
     */
    private static byte[] mCurBitMapByteData;
    /**
     * Listener of the latest call; most reporting paths set it to null after calling it, so a
     * later onResume finds nothing to replay.
     */
    private static EventListener mCurListener;
    /**
     * Set after a denial while the system would still show a rationale; together with
     * mTriggerShowCount it decides when mIsTriggerGoToSetting is raised.
     */
    private static boolean mIsTriggerDenied = false;
    private static boolean mIsTriggerGoToSetting = false;
    private static int mTriggerShowCount = 0;
    /**
     * Video path kept for replay after a permission grant; each completed attempt clears it.
     */
    private static String mVideoPath;
    private static Activity mCurActivity;

    public static final String TAG = "UnityStorageCenter";

    /**
     * Invalid Base64 makes decode throw, which is caught, so the method returns null;
     * BitmapFactory also returns null without throwing when the bytes are not an image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            mCurBitMapData = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Null bytes throw on bytes.length, which is caught, and the method returns null with the
     * pending bytes left in place; otherwise the pending bytes are cleared even when decoding
     * yields null, so a replayed save consumes them.
     */
    public static Bitmap byteToBitMap(byte[] bytes) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            mCurBitMapByteData = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reports "0" on success, including when an image with this name already exists, and "1" on a
     * failed write or a null activity; while permission is being requested nothing is reported and
     * the listener stays stored. The permission check is skipped on Q and later, where the write
     * goes through MediaStore.
     */
    public static void saveImageToGallery(Activity context, String picName, byte[] bytes, com.melnelia.ane.util.EventListener callback) {
        mCurListener = callback;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Tools.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // For picName "shot" the lookup is for "shot.jpg"; an existing entry ends the call
                // without writing, so repeated calls with one name add no duplicates.
                if (isImageExist(picName + ImageSuffix, context)) {
                    //存在 直接认为保存成功
                    if (callback != null) {
                        mCurListener.callback(String.valueOf(0));
                        mCurListener = null;
                    }
                } else {
                    int code = 1;
                    if (saveImage(context, picName, bytes)) {
                        code = 0;
                    }
                    if (callback != null) {
                        mCurListener.callback(String.valueOf(code));
                        mCurListener = null;
                    }
                }
            } else {
                // The permission result arrives later through onRequestPermissionsResult, so
                // storing the bytes and activity right after the request still happens before they
                // are read.
                getPermission(context);
                mCurBitMapByteData = bytes;
                mCurActivity = context;
            }
        } else {
            if (callback != null) {
                mCurListener.callback(String.valueOf(1));
                mCurListener = null;
            }
        }


    }

    /**
     * Unnamed overload: the file gets the current time in milliseconds as its name, and the
     * permission is checked on every version. Permission replay calls this overload, so a replayed
     * named save is stored under a timestamp name rather than picName.
     */
    public static void saveImageToGallery(Activity context, byte[] bytes, com.melnelia.ane.util.EventListener callback) {
        mCurListener = callback;
        if (context != null) {
            if (Tools.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int code = 1;
                if (saveImage(context, bytes)) {
                    code = 0;
                }
                if (callback != null) {
                    mCurListener.callback(String.valueOf(code));
                    mCurListener = null;
                }
            } else {
                getPermission(context);
                mCurBitMapByteData = bytes;
                mCurActivity = context;
            }
        } else {
            if (callback != null) {
                mCurListener.callback(String.valueOf(1));
                mCurListener = null;
            }
        }


    }

    /**
     * Reports "0" on success and "2" for an empty path, a failed insert or copy, or a missing
     * source file. Path, activity and listener are stored first so that the permission branch can
     * replay the call; with a null activity nothing is reported.
     */
    public static void saveVideoToGallery(String path, Activity context, EventListener callback) {
        mCurListener = callback;
        mVideoPath = path;
        mCurActivity = context;
        if (context != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Tools.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            if (path != null && !path.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String projectName = NAPI.ProjectName;
// 参数对象
                    ContentValues values = new ContentValues();
                    // 内容解析者
                    ContentResolver resolver = context.getContentResolver();
// 设置参数
                    // 文件名称
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, System.currentTimeMillis() + ".mp4");
                    // 文件类型

                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "video/mp4");

                    // With ProjectName "Demo" the video lands in "Movies/Demo", named by the
                    // current time in milliseconds.
                    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + projectName);
// 插入语句

                    Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    // Set only after the whole loop finishes and both streams close, so an
                    // IOException partway through the copy leads to "2".
                    boolean copySuc = false;
// 通过uri获取对应的输出流
                    // A null uri from insert opens no output stream, and "2" is reported below. The
                    // streams are also closed when the copy throws.
                    try (OutputStream out = uri == null ? null : resolver.openOutputStream(uri);
                         FileInputStream inputStream = new FileInputStream(path)) {

                        if (out != null) {
                            // read returns -1 at end of file, and writing only readCount bytes
                            // keeps the last partial chunk from being padded; for a 2500-byte file
                            // the writes are 1024, 1024 and 452 bytes.
                            byte[] bytes = new byte[1024];
                            int readCount = 0;
                            while ((readCount = inputStream.read(bytes)) != -1) {
                                out.write(bytes, 0, readCount);

                            }
                            inputStream.close();
                            Objects.requireNonNull(out).close();
                            copySuc = true;
                        }


                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A null insert result or an unfinished copy reports "2"; otherwise "0".
                    if (uri == null || uri.getPath() == "" || !copySuc) {
                        mCurListener.callback("2");
                        mCurListener = null;
                    } else {
                        mCurListener.callback("0");
                        mCurListener = null;
                    }
                    mVideoPath = null;

                } else {
                    // Before Q the video is copied into the DCIM root under a timestamp name and
                    // then handed to the media scanner so the gallery lists it.
                    File file = new File(path);
                    if (file.exists()) {
                        //路径
                        String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator;
                        File folder = new File(saveDir);
                        if (!folder.exists()) {
                            // mkdir creates only the last directory level and its result is not
                            // checked here.
                            folder.mkdir();
                        }
                        //创建文件
                        File fileTarget = new File(saveDir + System.currentTimeMillis() + ".mp4");
                        if (Tools.copyFile(path, fileTarget.getPath())) {
                            // Success is reported only from the scan completion callback, so "0"
                            // arrives after this method has returned and after mVideoPath has been
                            // cleared.
                            scanFile(fileTarget, context, new EventListener() {

                                @Override
                                public void callback(String data) {
                                    mCurListener.callback("0");
                                    mCurListener = null;
                                }
                            });
                        } else {
                            mCurListener.callback("2");
                            mCurListener = null;
                        }
                    } else {
                        mCurListener.callback("2");
                        mCurListener = null;
                    }


                    mVideoPath = null;
                }


            } else {
                // Unlike the other result branches this one also clears the stored activity.
                mCurListener.callback("2");
                mCurListener = null;
                mVideoPath = null;
                mCurActivity = null;
            }
        } else {
            // With a null activity nothing is requested or reported, and the listener stays
            // stored.
            if (context != null) {
                getPermission(context);
            }

        }
    }


    /**
     * Scans one absolute path with a null MIME type, letting the scanner infer the type from the
     * extension; the listener gets "0" on completion whatever URI the scan produced.
     */
    public static void scanFile(File file, Context context, EventListener listener) {
        String filePath = file.getAbsolutePath();
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, (path, uri) -> listener.callback("0"));
    }


    /**
     * Both wrappers turn an IOException from the writer into false; decoding through byteToBitMap
     * also clears the pending bytes.
     */
    private static boolean saveImage(Activity activity, byte[] bytes) {
        boolean result = false;
        try {
            Bitmap bitmap = byteToBitMap(bytes);
            result = saveImage(activity, bitmap, System.currentTimeMillis() + ImageSuffix);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean saveImage(Activity activity, String picName, byte[] bytes) {
        boolean result = false;
        try {
            Bitmap bitmap = byteToBitMap(bytes);
            result = saveImage(activity, bitmap, picName + ImageSuffix);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Writes the bitmap as JPEG at quality 100, the highest setting. On Q and later a null insert
     * result makes requireNonNull throw a NullPointerException, which is not an IOException, so
     * the callers' handlers do not turn it into false.
     */
    private static boolean saveImage(Activity activity, Bitmap bitmap, String fileName) throws IOException {
        String projectName = NAPI.ProjectName;
        boolean saved = true;
        OutputStream fos = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + projectName);

            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));

        } else {
            // Before Q the target is Pictures/ProjectName under public storage; mkdir creates only
            // that last level, and if it fails the method returns false without writing.
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + projectName;
            File file = new File(imagesDir);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    return false;
                }
            }
            File image = new File(imagesDir, fileName);
            fos = new FileOutputStream(image);
            Uri uri = Uri.fromFile(image);
            activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            // On Q and later saved always stays true; here it is false only when the file is
            // absent after FileOutputStream has been opened on it.
            if (!image.exists()) {
                saved = false;
            }
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        Objects.requireNonNull(fos).close();
        return saved;
    }

    /**
     * The answer comes back through the activity's permission callback, which has to forward it to
     * onRequestPermissionsResult for the stored save to resume.
     */
    public static void getPermission(Activity context) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(context, permissions, REQUEST_EXTERNAL_STORAGE);
    }


    /**
     * Result 1 replays the stored save: pending bytes mean an image, otherwise the stored video
     * path is used. Any other value is passed to the listener as text, so -1 arrives as "-1", and
     * the listener is kept.
     */
    public static void checkStoragePermissionResult(int result) {
        if (result == 1) {
            //权限允许，继续保存
            if (mCurBitMapByteData == null) {
                saveVideoToGallery(mVideoPath, mCurActivity, mCurListener);
            } else {
                saveImageToGallery(mCurActivity, mCurBitMapByteData, mCurListener);
            }

        } else {
            if (mCurListener != null) {
                mCurListener.callback(String.valueOf(result));
            }
        }
    }

    /**
     * A grant resumes both this class and ShareCenter with 1. A denial where the rationale would
     * still be shown sets mIsTriggerDenied. Later denials without a rationale report -1: right
     * after such a marked denial, the first one only raises the counter from 0 to 1, and the
     * second sets the go-to-settings flag. If no marked denial came first, the flag is set at
     * once.
     */
    public static void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (context == null) {
            return;
        } else {
            if (requestCode == REQUEST_EXTERNAL_STORAGE) {
                // An empty grantResults array, as in a cancelled request, passes no branch that
                // needs it, so the first branch and the last one both skip it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermissionResult(1);
                    ShareCenter.checkStoragePermissionResult(1);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (mIsTriggerDenied) {
                        if (mTriggerShowCount++ > 0) {
                            mIsTriggerGoToSetting = true;
                            checkStoragePermissionResult(-1);
                            ShareCenter.checkStoragePermissionResult(-1);
                        } else {
                            checkStoragePermissionResult(-1);
                            ShareCenter.checkStoragePermissionResult(-1);
                        }
                    } else {
                        mIsTriggerGoToSetting = true;
                        checkStoragePermissionResult(-1);
                        ShareCenter.checkStoragePermissionResult(-1);
                    }
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    checkStoragePermissionResult(-1);
                    ShareCenter.checkStoragePermissionResult(-1);
                    mIsTriggerDenied = true;
                }
            }
        }
    }

    /**
     * The flag is only ever set to true and never cleared in this class, so once raised it stays
     * true for the life of the process.
     */
    public static boolean isTriggerGoToSetting() {
        return mIsTriggerGoToSetting;
    }

    /**
     * Opens the system details page for this app's own package, where the user can grant the
     * storage permission by hand.
     */
    public static void OpenProjectSettings(Activity context) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivityForResult(localIntent, 0);
    }

    /**
     * Opens the system storage settings screen with request code 0.
     */
    public static void OpenStorageSettings(Activity context) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_INTERNAL_STORAGE_SETTINGS);
        context.startActivityForResult(localIntent, 0);
    }

    /**
     * Covers the return from a settings screen. If the permission is now granted and a listener is
     * still stored, pending image bytes are replayed first; only without them is a stored video
     * path tried.
     */
    public static void onResume(Activity context) {
        if (context != null && mCurListener != null) {
            if (Tools.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (mCurBitMapByteData != null && mCurBitMapByteData.length > 0) {
                    LogCenter.eTest("恢复图片存储逻辑");
                    StorageCenter.saveImageToGallery(context, mCurBitMapByteData, mCurListener);
                } else if(!TextUtils.isEmpty(mVideoPath)){
                    LogCenter.eTest("恢复视频存储逻辑");
                    StorageCenter.saveVideoToGallery(mVideoPath,context,mCurListener);
                }
            }
        }
    }

    /**
     * Matches images whose display name equals picName exactly and returns true when at least one
     * row exists; a null cursor counts as not found.
     */
    public static boolean isImageExist(String picName, Context context) {
        boolean result = false;
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = "_display_name=?";
        String[] selectionArgs = {picName};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            result = true;
        }
        if (result) {
            String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }

        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
