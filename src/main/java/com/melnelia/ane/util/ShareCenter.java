/*
 * Shares an image or video file through the system share sheet built with Share2, and reports
 * results through NAPI.sendUnity. On Android Q and later, the file's contents are first copied
 * into a new MediaStore entry: images are re-encoded as JPEG and videos are copied as raw bytes.
 * That content URI is what gets shared. On older versions a FileUtil URI for the file is shared,
 * or a plain file URI if that fails. shareImage and shareVideo are the entry points and turn
 * exceptions into a "0" result. onActivityResult reports "1" by request code, and
 * checkStoragePermissionResult and onResume retry a share held in the static pending fields.
 */
package com.melnelia.ane.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melnelia.ane.NAPI;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class ShareCenter  {

    /**
     * Describe a pending share. checkStoragePermissionResult and onResume read them, and both
     * native share methods set mCurSharePath to null when they finish without throwing.
     */
    private static String mCurShareContentType;
    private static String mCurSharePath;
    private static Activity mCurActivity;

    /**
     * Passed to Share2 as the activity request code so onActivityResult can tell an image share
     * from a video share.
     */
    public final static int NativeShareRequestCode_Image = 791;
    public final static int NativeShareRequestCode_Video = 792;

    /**
     * Returns silently on an empty path or null activity. Read and write failures escape as
     * IOException for the caller to handle.
     */
    public static void shareNativeImage(Activity act, String imgPath) throws IOException {
        if(TextUtils.isEmpty(imgPath) || act == null)
            return;
        String content_type = "image/*";
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Bitmap bitmap;
            // The whole image is decoded into memory; try-with-resources closes the input stream
            // even if decoding fails.
            try (FileInputStream in = new FileInputStream(imgPath)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            ContentResolver resolver = act.getContentResolver();
            ContentValues values = new ContentValues();
            // The name comes from the current time in milliseconds: if currentTimeMillis returns
            // 5000, the entry is named share_5000.jpg.
            values.put(MediaStore.Images.Media.DISPLAY_NAME,String.format("share_%s.jpg", System.currentTimeMillis()));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,Environment.DIRECTORY_PICTURES);
            try {
                // If insert throws, the original file's URI is used instead. If insert returns
                // null, requireNonNull on the next line throws NullPointerException, which
                // shareImage catches and reports as "0".
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                uri = Uri.fromFile(new File(imgPath));
            }
            OutputStream outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
            // Re-encodes at JPEG quality 100, so a PNG source is shared as a JPEG copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            Objects.requireNonNull(outputStream).close();
        }
        else {
            try {
                // Before Q, FileUtil builds the URI from the content type and file. Any exception
                // falls back to a raw file URI.
                uri = FileUtil.getFileUri(act, content_type, new File(imgPath));
            } catch (Exception e) {
                uri = Uri.fromFile(new File(imgPath));
            }
        }
        if(uri != null) {
            Share2.Builder builder = new Share2.Builder(act);
            builder.setContentType(content_type);
            // Routes the share sheet's return to onActivityResult with
            // NativeShareRequestCode_Image.
            builder.setOnActivityResult(NativeShareRequestCode_Image);
            builder.setShareFileUri(uri);
            Share2 share2 = builder.setTitle("Share Image").build();
            share2.shareBySystem();
        }
        // Clears the pending path so onResume and checkStoragePermissionResult do not repeat this
        // share.
        mCurSharePath = null;
    }

    /**
     * Unlike shareNativeImage there is no null or empty check here; shareVideo checks for an empty
     * path before calling.
     */
    public static void shareNativeVideo(Activity act, String videoPath) throws IOException{
        String content_type = "image/*";
        Uri uri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The whole video is read into a byte array before the MediaStore entry is created, so
            // memory use grows with file size.
            byte[] bytes = Tools.readFile(new File(videoPath));
            ContentResolver resolver = act.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME,String.format("share_%s.mp4", System.currentTimeMillis()));
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH,Environment.DIRECTORY_MOVIES);
            try {
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                uri = Uri.fromFile(new File(videoPath));
            }
            OutputStream outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
            // Copies the bytes unchanged into the new MediaStore entry, with no re-encoding.
            outputStream.write(bytes);
            Objects.requireNonNull(outputStream).close();
        }
        else {
            try {
                uri = FileUtil.getFileUri(act, content_type, new File(videoPath));
            } catch (Exception e) {
                uri = Uri.fromFile(new File(videoPath));
            }
        }
        if(uri != null) {
            Share2.Builder builder = new Share2.Builder(act);
            builder.setContentType("video/*");
            builder.setOnActivityResult(NativeShareRequestCode_Video);
            builder.setShareFileUri(uri);
            Share2 share2 = builder.setTitle("Share Video").build();
            share2.shareBySystem();
        }
        mCurSharePath = null;
    }

    /**
     * Sends "1" for a matching request code whatever resultCode and data hold; other request codes
     * are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == NativeShareRequestCode_Image) {
            NAPI.sendUnity("OnSharePictureResult", "1");
        }
        else if(requestCode == NativeShareRequestCode_Video) {
            NAPI.sendUnity("OnShareVideoResult", "1");
        }
    }

    /**
     * A result of 1 retries the pending share. With a share pending, any other value reports "2"
     * to Unity, on the picture channel for an image and on the video channel otherwise.
     */
    public static void checkStoragePermissionResult(int result) {
        try {
            if (result == 1 && mCurActivity != null) {
                // Retries only when both the content type and the path are non-empty.
                if(!mCurShareContentType.isEmpty() && !mCurSharePath.isEmpty()) {
                    if(mCurShareContentType == "image/*") {
                        shareNativeImage(mCurActivity, mCurSharePath);
                    }
                    else if(mCurShareContentType == "video/*") {
                        shareNativeVideo(mCurActivity, mCurSharePath);
                    }
                }
            } else if (!TextUtils.isEmpty(mCurSharePath)) {
                if(mCurShareContentType == "image/*") {
                    NAPI.sendUnity("OnSharePictureResult", "2");
                }
                else {
                    NAPI.sendUnity("OnShareVideoResult", "2");
                }
            }
        }catch (Exception e) {
            // Exceptions from a retry are only printed; nothing is sent to Unity for them.
            e.printStackTrace();
        }
    }

    public static void onResume(Activity act) {
        if(act == null)
            return;
        if(act != null && !TextUtils.isEmpty(mCurSharePath) && Tools.checkPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(mCurShareContentType == "video/*") {
                //video
                LogCenter.eTest("恢复视频分享逻辑");
                try {
                    shareNativeVideo(act, mCurSharePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                //image文件
                LogCenter.eTest("恢复图片分享逻辑");
                try {
                    shareNativeImage(act, mCurSharePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * An empty path returns without any report. On success nothing is sent here; the "1" comes
     * later from onActivityResult.
     */
    public static void shareImage(Activity act, String imgPath) {
        if(TextUtils.isEmpty(imgPath))
            return;
        try {
            shareNativeImage(act, imgPath);
            LogCenter.eTest("share imgPath: " + imgPath);
        } catch (Exception e) {
            e.printStackTrace();
            NAPI.sendUnity("OnSharePictureResult", "0");
        }
    }

    /**
     * Mirrors shareImage for videos, reporting "0" on the video channel when an exception escapes.
     */
    public static void shareVideo(Activity act, String videoPath) {
        if(TextUtils.isEmpty(videoPath))
            return;
        try {
            shareNativeVideo(act, videoPath);
            LogCenter.eTest("share imgPath: " + videoPath);
        } catch (Exception e) {
            e.printStackTrace();
            NAPI.sendUnity("OnShareVideoResult", "0");
        }
    }
}
