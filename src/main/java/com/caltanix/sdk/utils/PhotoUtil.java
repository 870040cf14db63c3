package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureUtils;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 图片工具：从相册选图或拍照后裁剪、打开相册取图、压缩图片、全屏显示图片。
 * 选图、拍照、裁剪与相册的结果由 Activity 的 onActivityResult 转到 {@link #onActivityResult}
 */
public class PhotoUtil {

    private static final String LOG_TAG = "PhotoUtil";
    /** 拍照与裁剪输出文件的 FileProvider（见 AndroidManifest） */
    private static final String AUTHORITY_SUFFIX = ".cgsdk.fileprovider";

    public interface PhotoPathCallBack {
        void clipPhotoPathSuccess(String path);

        void clipPhotoPathFailed(CGError error);
    }

    public interface CompressListener {
        void compressListener(CGError error, String path, long size);
    }

    public interface ShowPictureCallBack {
        void showPictureCallBack(CGError error);
    }

    public interface OpenGalleryCallBack {
        void openGalleryCallBack(CGError error, String path);
    }

    private static final PhotoUtil instance = new PhotoUtil();

    private PhotoPathCallBack photoPathCallBack;
    private CompressListener compressListener;
    private ShowPictureCallBack showPictureCallBack;
    private OpenGalleryCallBack openGalleryCallBack;

    private int aspectX = 1;
    private int aspectY = 1;
    private int outputX = 0;
    private int outputY = 0;

    private PhotoUtil() {
    }

    public static PhotoUtil getInstance() {
        return instance;
    }

    public void setPhotoPathCallBack(PhotoPathCallBack callBack) {
        photoPathCallBack = callBack;
    }

    public void setCompressListener(CompressListener listener) {
        compressListener = listener;
    }

    public void setShowPictureCallBack(ShowPictureCallBack callBack) {
        showPictureCallBack = callBack;
    }

    public void setOpenGalleryCallBack(OpenGalleryCallBack callBack) {
        openGalleryCallBack = callBack;
    }

    /**
     * 裁剪框的宽高比与输出尺寸（像素，0 为不限）
     */
    public void setCropParam(int aspectX, int aspectY, int outputX, int outputY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
    }

    /**
     * 从相册选一张图，然后裁剪
     */
    public void launchPickCrop() {
        pickImage(ContextConstantUtils.IMAGE_PICKER_CODE);
    }

    /**
     * 打开相册选一张图，不裁剪
     */
    public void openGallery() {
        pickImage(ContextConstantUtils.OPEN_GALLERY);
    }

    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        ContextConstantUtils.getCurrentActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * 拍一张照，然后裁剪
     */
    public void launchCameraCrop() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        putOutput(activity, intent, cameraFile(activity));
        activity.startActivityForResult(intent, ContextConstantUtils.IMAGE_CAMERA_CODE);
    }

    /**
     * 选图、拍照、裁剪与相册的结果；其它请求码不处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (requestCode == ContextConstantUtils.IMAGE_PICKER_CODE || requestCode == ContextConstantUtils.IMAGE_CAMERA_CODE
                || requestCode == ContextConstantUtils.IMAGE_CROP_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                clipFailed("no picture, result " + resultCode);
            } else if (requestCode == ContextConstantUtils.IMAGE_PICKER_CODE) {
                crop(activity, data == null ? null : data.getData());
            } else if (requestCode == ContextConstantUtils.IMAGE_CAMERA_CODE) {
                crop(activity, FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, cameraFile(activity)));
            } else {
                File cropped = cropFile(activity);
                if (cropped.length() > 0) {
                    log("onActivityResult", "cropped " + cropped.getPath());
                    if (photoPathCallBack != null) {
                        photoPathCallBack.clipPhotoPathSuccess(cropped.getPath());
                    }
                } else {
                    clipFailed("the crop wrote no picture");
                }
            }
        } else if (requestCode == ContextConstantUtils.OPEN_GALLERY && openGalleryCallBack != null) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                openGalleryCallBack.openGalleryCallBack(error("no picture, result " + resultCode), null);
                return;
            }
            File copy = new File(photoDir(activity), "gallery_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                openGalleryCallBack.openGalleryCallBack(error("picture not read: " + e), null);
                return;
            }
            openGalleryCallBack.openGalleryCallBack(null, copy.getPath());
        }
    }

    private void crop(Activity activity, Uri source) {
        if (source == null) {
            clipFailed("no picture");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        if (outputX > 0 && outputY > 0) {
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
        }
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        File cropped = cropFile(activity);
        cropped.delete();
        putOutput(activity, intent, cropped);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            clipFailed("no app crops pictures");
            return;
        }
        activity.startActivityForResult(intent, ContextConstantUtils.IMAGE_CROP_CODE);
    }

    /** 输出文件以 FileProvider 的 uri 交给拍照或裁剪应用，并允许其写入 */
    private static void putOutput(Activity activity, Intent intent, File file) {
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri("output", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static File photoDir(Activity activity) {
        File dir = new File(activity.getCacheDir(), "cg_photo");
        dir.mkdirs();
        return dir;
    }

    private static File cameraFile(Activity activity) {
        return new File(photoDir(activity), "camera.jpg");
    }

    private static File cropFile(Activity activity) {
        return new File(photoDir(activity), "crop.jpg");
    }

    private void clipFailed(String reason) {
        log("clipFailed", reason);
        if (photoPathCallBack != null) {
            photoPathCallBack.clipPhotoPathFailed(error(reason));
        }
    }

    /**
     * 在后台压缩 bean.path 的图片，写到 bean.destPath（为空时写到缓存目录），结果为输出路径与字节数。
     * 质量压缩的目标大小（KB）取 compressMemorySize 中不大于原图大小的最大一档；原图小于各档时不做质量压缩。
     * 尺寸压缩按 compressSizeProportion（%）缩放
     */
    public void compressedPicture(final CompressedPictureBean bean) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        new Thread(() -> {
            if (bean == null || bean.compressionModeEnum == null || TextUtils.isEmpty(bean.path) || !new File(bean.path).isFile()) {
                compressed(CGError.ParamsError, "", 0);
                return;
            }
            Bitmap image = BitmapFactory.decodeFile(bean.path);
            if (image == null) {
                compressed(error("not a picture: " + bean.path), "", 0);
                return;
            }
            String dest = TextUtils.isEmpty(bean.destPath)
                    ? new File(photoDir(activity), "compressed_" + System.currentTimeMillis() + ".jpg").getPath() : bean.destPath;
            long sizeKb = new File(bean.path).length() / 1024;
            long targetKb = 0;
            int threshold = -1;
            for (Map.Entry<Integer, Integer> entry : bean.compressMemorySize.entrySet()) {
                if (entry.getKey() <= sizeKb && entry.getKey() > threshold) {
                    threshold = entry.getKey();
                    targetKb = entry.getValue();
                }
            }
            int proportion = bean.compressSizeProportion > 0 ? bean.compressSizeProportion : 100;
            File out;
            switch (bean.compressionModeEnum) {
                case MassCompression:
                    out = targetKb > 0 ? CompressedPictureUtils.compressQualityImageToFile(image, targetKb, dest)
                            : CompressedPictureUtils.bitmapToFile(image, dest);
                    break;
                case SizeCompression:
                    out = CompressedPictureUtils.bitmapToFile(CompressedPictureUtils.compressSizeImageProportion(image, proportion), dest);
                    break;
                case MassCompressionFirst:
                    Bitmap quality = targetKb > 0 ? CompressedPictureUtils.compressQualityImage(image, targetKb) : image;
                    out = CompressedPictureUtils.bitmapToFile(CompressedPictureUtils.compressSizeImageProportion(quality, proportion), dest);
                    break;
                default:
                    Bitmap sized = CompressedPictureUtils.compressSizeImageProportion(image, proportion);
                    out = targetKb > 0 ? CompressedPictureUtils.compressQualityImageToFile(sized, targetKb, dest)
                            : CompressedPictureUtils.bitmapToFile(sized, dest);
                    break;
            }
            compressed(null, out.getPath(), out.length());
        }, "CGPhotoCompress").start();
    }

    private void compressed(CGError error, String path, long size) {
        log("compressedPicture", "result " + path + " " + size + (error == null ? "" : " " + error.toJsonString()));
        if (compressListener != null) {
            compressListener.compressListener(error, path, size);
        }
    }

    /**
     * 全屏显示 bean.path 的图片，点按关闭；显示后回调 null，图片读不出时回调错误
     */
    public void showPicture(final Activity activity, final ShowPictureBean bean) {
        final Bitmap image = bean == null || TextUtils.isEmpty(bean.path) || !new File(bean.path).isFile()
                ? null : BitmapFactory.decodeFile(bean.path);
        if (image == null) {
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(error("no picture at " + (bean == null ? null : bean.path)));
            }
            return;
        }
        activity.runOnUiThread(() -> {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageBitmap(image);
            view.setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(view);
            dialog.show();
            if (showPictureCallBack != null) {
                showPictureCallBack.showPictureCallBack(null);
            }
        });
    }

    private static CGError error(String message) {
        return CGError.createUnKnowError(CGError.ErrorUnspecific.getErrCode(), message);
    }

    private static void log(String method, String msg) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .methodName(method)
                .logLevel(CGLog.LogLevel.d)
                .logs(msg)
                .build());
    }
}
