/*
 * Shrinks Android bitmaps either by JPEG quality or by pixel size. Both quality methods encode at
 * quality 100, then re-encode at lower quality until the encoded size in KB fits the limit or
 * quality reaches the floor of 2. One of them writes the bytes to a file and the other decodes
 * them back into a Bitmap. The size methods scale to given dimensions or to a percentage, and
 * bitmapToFile writes a quality-80 JPEG with no size target.
 */
package com.caltanix.sdk.utils.compressedpicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

//图片相关工具类
public class CompressedPictureUtils {
    /**
     * Lowest JPEG quality tried; a picture that is still over the limit at this quality is
     * returned over the limit.
     */
    private static final int COMPRESS_QUALITY_PROPORTION = 2;//质量压缩最低的比例
    private static final String LOG_TAG = "CompressedPictureUtils";

    //质量压缩到指定内存大小,并转成file
    public static File compressQualityImageToFile(Bitmap image, long compressMemorySize, String outfile) {
        if (null == image || compressMemorySize <= 0) {
            return null;
        }

        // Quality steps go 100, 90, ... 20, 10, then 6, then 2, so at most eleven re-encodes
        // follow the first one.
        int options = 100;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);

        // Sizes are whole KB by integer division, and this loop keeps going while the size equals
        // the limit; with a 200 KB limit, a 200 KB result is compressed again here, whereas
        // compressQualityImage stops.
        while (baos.toByteArray().length / 1024 >= compressMemorySize) {
            if (options <= COMPRESS_QUALITY_PROPORTION) {
                break;
            }

            // reset empties the buffer, so the next encode replaces the previous bytes instead of
            // appending to them.
            baos.reset();

            if(options > 10) {
                options -= 10;//每次都减少10
            }
            else {
                options -= 4;
            }

            // The clamp keeps quality at or above the floor if a step would go below it.
            if(options < COMPRESS_QUALITY_PROPORTION) {
                options = COMPRESS_QUALITY_PROPORTION;
            }
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("compressQualityImageToFile")
                .logs("compressQualityImageToFile: options" + options
                        + " compressMemorySize:" + compressMemorySize
                        + " outFile:" + outfile)
                .build());

        // The File is returned even when writing fails; the exception is only printed.
        File tempFile = new File(outfile);
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tempFile;
    }

    //质量压缩到指定内存大小
    public static Bitmap compressQualityImage(Bitmap image, long compressMemorySize) {
        if (null == image || compressMemorySize <= 0) {
            return null;
        }

        int options = 100;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);

        // Uses a strict >, so a result exactly at the limit is accepted.
        while (baos.toByteArray().length / 1024 > compressMemorySize) {
            if (options <= COMPRESS_QUALITY_PROPORTION) {
                break;
            }

            baos.reset();

            if(options > 10) {
                options -= 10;//每次都减少10
            }
            else {
                options -= 4;
            }

            if(options < COMPRESS_QUALITY_PROPORTION) {
                options = COMPRESS_QUALITY_PROPORTION;
            }
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        // Decoding gives a Bitmap with the JPEG loss baked in; its memory use depends on pixel
        // count, not on the encoded size the loop checked.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
    }

    //尺寸压缩到指定大小
    public static Bitmap compressSizeImage(Bitmap bmp, int width, int height) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        //缩放图片的尺寸
        float scaleWidth = (float) width / bmpWidth;
        float scaleHeight = (float) height / bmpHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //产生缩放后的Bitmap对象

        Bitmap rectBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .module(CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("compressQualityImageToFile")
                .logs("compressSizeImage: w*h" + rectBmp.getWidth() + "*" + rectBmp.getHeight())
                .build());
        return rectBmp;
    }

    //尺寸压缩比例压缩
    public static Bitmap compressSizeImageProportion(Bitmap image, int proportion) {
        // Multiplies before dividing so only one truncation happens: a 1080-wide image at 33
        // percent becomes 1080 * 33 / 100 = 356.
        return compressSizeImage(image, image.getWidth() * proportion / 100, image.getHeight() * proportion / 100);
    }

    //将图片以80质量压缩后转成file
    public static File bitmapToFile(Bitmap image, String outfile) {
        File outputImage = new File(outfile);
        //质量压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is fixed at 80 whatever the image size.
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        try (FileOutputStream fos = new FileOutputStream(outputImage)) {
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputImage;
    }
}
