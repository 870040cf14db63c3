/*
 * Turns a stream of image files into an H.264 MP4 video. A caller opens a run with
 * startRecordFrame, feeds paths with updateFrame, and then either closes it with startCombine or
 * cancels it with stopRecord. The first accepted image fixes the frame size, builds a MediaCodec
 * encoder and a MediaMuxer, and starts one worker thread. That thread polls the shared path queue,
 * converts each bitmap to planar or semi-planar YUV420, and queues it with a timestamp taken from
 * its frame index. It writes encoder output to the muxer, and when it ends it reports 1 or -1 to
 * Unity through NAPI, using flags it shares with the caller to know when to stop.
 */
package com.melnelia.ane.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melnelia.ane.NAPI;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoCenter {

    /**
     * Created by startRecordFrame, so the other public entry points rely on that call coming
     * first. It is filled by updateFrame and startCombine and drained only by the worker thread.
     */
    private Queue<String> mBitMapPaths; // 需要处理的图片路径队列

    /**
     * 记录最后一帧停留时间的key
     */
    private final String kLastFrameTimeKey = "LastFrameStayTime";
    /**
     * 配置追帧图片来源
     */
    private final String kLastEndingAniKey = "EndingImageFolder";

    /**
     * Held only by the worker around its poll. The producers add without it and rely on the queue
     * itself being concurrent.
     */
    private Object mLock = new Object();
    /**
     * The most recent path accepted by updateFrame. startCombine repeats it to hold the final
     * picture, and startRecordFrame clears it so that a new run never reuses an old image.
     */
    private String mLastImgPath;
    private String mOutPath; // 目标视频地址
    private Point mCurBitmapSize; // 当前图片大小
    private int    mCurFrameRate; // 当前设置的帧率
    private volatile boolean mRunning;     // 线程是否继续
    /**
     * Set once the encoder exists. updateFrame builds the encoder only while it is unset, and the
     * worker polls only while it is set.
     */
    private boolean mIsInit;  // 是否初始化完成
    /**
     * Once this is set, updateFrame ignores new images, and the worker sends end of stream as soon
     * as the queue is empty.
     */
    private volatile boolean mIsFinish;    // 是否处理完图片
    /**
     * Set by stopRecord or by a failed encoder setup. It stops updateFrame from accepting images,
     * keeps startLogic from starting the thread, blocks sample writes, and makes the worker delete
     * the file and report -1.
     */
    private boolean mIsCancel; // 是否强制取消编码
    private Thread mCurThread;

    //encoder
    private MediaCodec      mMediaCodec;
    private MediaMuxer      mMediaMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * The muxer track returned when the encoder reports its output format. Every sample is written
     * to this track.
     */
    private int             mTrackIndex;
    /**
     * Index of the next frame to encode, from which its timestamp is computed. It grows only when
     * a frame is actually queued to the codec.
     */
    private int             mGenerateIndex; // 生成序号

    private final String MIME = "video/avc"; // H.264 Advanced Video
    private final int DefaultBitrate = 2000000;
    private final int DefaultFrameInterval = 10;// 10 seconds between I-frames
    private final long DefaultTimeOutUs = 10000; // 10ms

    /**
     * 0 means the format has not been looked up yet. startRecordFrame fills it once from
     * getColorFormat and keeps it for every later run, so prepareEncoder and getNV21 always agree
     * on it.
     */
    private int mColorFormat = 0;

    /**
     * Ends image input: tail frames are appended behind the queued images, then the finish flag is
     * set so the worker encodes what is left and closes the file. Frames added here are encoded
     * only if an earlier updateFrame call started the worker.
     */
    public void startCombine(final String folderPath, final String outVideoFile, final int fps, final String configExtra) {

        LogCenter.eTest(String.format("startCombine: %s %s %d %s", folderPath, outVideoFile, fps, configExtra));

        // If the last accepted image still exists, it is queued four more times, so the final
        // picture lingers briefly even without configuration.
        boolean lastAdd = Tools.isFileExist(mLastImgPath);
        if(lastAdd) {
            mBitMapPaths.add(mLastImgPath);
            mBitMapPaths.add(mLastImgPath);
            mBitMapPaths.add(mLastImgPath);
            mBitMapPaths.add(mLastImgPath);
        }

        if(!TextUtils.isEmpty(configExtra)) {
            Map<String, Object> m = JSON.parseObject(configExtra);
            if (m.containsKey(kLastFrameTimeKey)) {
                // The value is read through toString, so either a JSON number or a numeric string
                // parses.
                float stayTime = Float.parseFloat(m.get(kLastFrameTimeKey).toString());
                if (stayTime > 0.1f) {
                    // Copies are counted at a fixed 30 per second, not at the run's fps: a stay
                    // time of 2 seconds gives about 60 extra copies, with the fraction dropped by
                    // the cast. Times of 0.1 seconds or less add none, and nothing is added unless
                    // the last image exists.
                    int count = (int) (stayTime / (1.0 / 30.0));
                    if(lastAdd) {
                        for (int i = 0; i < count; i++) {
                            mBitMapPaths.add(mLastImgPath);
                        }
                    }
                }
            }

            if (m.containsKey(kLastEndingAniKey)) {
                String aniFolder = m.get(kLastEndingAniKey).toString();
                if(!TextUtils.isEmpty(aniFolder)) {
                    // Passing 0 and 0 adds no repeated frames, so only the folder's sorted .jpg
                    // files are appended, each checked for existence again.
                    List<String> files = getFolderImgPath(aniFolder, 0, 0);

                    if(files != null && files.size() > 0) {
                        for (int i = 0; i < files.size(); i++) {
                            String url = files.get(i);
                            if (Tools.isFileExist(url)) {
                                mBitMapPaths.add(url);
                            }
                        }
                    }
                }
            }
        }
        // Set only after every tail frame is queued. This way the worker cannot find an empty
        // queue with the flag already set and end before the tail is in.
        mIsFinish = true;
    }

    // 开始视频录制
    public void startRecordFrame(String outputPath, int fps) {
        LogCenter.eTest("startRecordFrame: " + outputPath + ", " + fps);

        if (mColorFormat == 0) {
            mColorFormat = getColorFormat();
        }

        // A thread left over from the last run, still running or stopped but not yet out of its
        // loop, sees the cleared flag at the top of its loop and is awaited before the state below
        // is reset, so it cannot take the new queue or release the new codec.
        if(mRunning) {// 上次没完成，要先关闭
            mRunning = false;
        }
        Thread last = mCurThread;
        if (last != null) {
            try {
                last.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The codec and muxer are not touched here; the worker of the previous run releases them
        // as it ends.
        mOutPath = outputPath;
        mLastImgPath = null;

        mCurFrameRate = fps;
        mRunning = true;
        mIsInit = false;
        mIsFinish = false;
        mIsCancel = false;
        // prepareEncoder raises this to 1 before the first frame is encoded.
        mGenerateIndex = 0;

        if (mBitMapPaths == null) {
            mBitMapPaths = new ConcurrentLinkedQueue<>(); // updateFrame adds while the encoder thread polls
        } else {
            mBitMapPaths.clear();
        }
    }

    // 给Unity用的 更新截图
    public void updateFrame(String imagePath) {
        // The path is queued before the encoder is built, so the image that fixes the frame size
        // is also the first frame encoded.
        if(!mIsCancel && !mIsFinish && Tools.isFileExist(imagePath)) {
            mLastImgPath = imagePath;
            mBitMapPaths.add(imagePath);
            if(!mIsInit) {
                // The first image fixes the video size for the whole run, falling back to 256 by
                // 256 if it cannot be decoded. Later images of another size are cropped or padded
                // by getNV21.
                mCurBitmapSize = getVideoFrameSize(imagePath);
                // On an IOException, prepareEncoder sets the cancel flag, which keeps startLogic
                // from starting the thread and stops updateFrame from accepting more images.
                prepareEncoder(mOutPath, mCurFrameRate, mCurBitmapSize.x, mCurBitmapSize.y);
                mIsInit = true;
                startLogic();
            }
        }
    }

    // 给Unity用的 手动停止
    public void stopRecord() {
        LogCenter.eTest("stopRecord");
        // Clearing mRunning makes the worker leave its loop on its next pass without sending end
        // of stream. It then releases the codec and muxer, deletes the file if present and reports
        // -1; the cancel flag blocks further sample writes in the meantime.
        mIsCancel = true;
        mRunning = false;

        File f = new File(mOutPath);
        if (f.exists()) {
            f.delete();
            LogCenter.eTest("delete file: " + mOutPath);
        }
    }

    // 创建Encoder
    private void prepareEncoder(String outputPath, int fps, int width, int height) {
        try {
            // An encoder that already exists makes this a no-op, so a run keeps the codec and
            // muxer it first built.
            if (mMediaCodec != null) {
                return;
            }
            mGenerateIndex = 1;
            mCurFrameRate = fps;
            mBufferInfo = new MediaCodec.BufferInfo();
            mMediaCodec = MediaCodec.createEncoderByType(MIME);
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            // Set some properties.  Failing to specify some of these can cause the MediaCodec
            // configure() call to throw an unhelpful exception.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, DefaultBitrate);
            // The declared rate stays at 30, while the timestamps from computePresentationTime are
            // spaced by the run's fps.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DefaultFrameInterval);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            try {
                // The muxer is created but not started, because a track can only be added once the
                // worker sees the encoder's output format.
                mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Without an encoder the recording ends as a cancelled one does: no thread is started.
            mIsCancel = true;
            NAPI.sendUnity("OnCreateVideoResult", "-1");
        }
    }

    // 启动解码和编码
    public void startLogic() {
        mCurThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass feeds at most one image, or the end-of-stream mark once the finish flag
                // is set and the queue is empty, and drains at most one output buffer, with each
                // wait lasting up to 10 ms. When the queue is empty the loop keeps spinning without
                // sleeping until it finishes or is stopped.
                boolean endQueued = false;
                while (true) {
                    // When this exit is taken, whatever samples were already written stay in the
                    // file until release closes the muxer.
                    if(!mRunning) {
                        LogCenter.eTest("强制退出");
                        break;
                    }

                    // Read before the poll: once it is set, an empty queue means no frame is to come.
                    boolean finish = mIsFinish;
                    String path = null;
                    synchronized (mLock) {
                        if(mIsInit) {
                            if(mBitMapPaths.size() > 0) {
                                try {
                                    path = mBitMapPaths.poll();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }

                    // With nothing to encode and the run still open, the pass ends here. Once
                    // finish was read as true, an empty path means the end-of-stream mark is due.
                    if (TextUtils.isEmpty(path) && !finish)
                        continue;

                    // After the end mark, no more input is requested, but output is still drained
                    // until the mark comes back.
                    int inputIndex = endQueued ? -1 : mMediaCodec.dequeueInputBuffer(DefaultTimeOutUs);
                    // Computed on every pass but used only when a buffer is queued. The end mark
                    // gets the timestamp the next frame would have had.
                    long pts = computePresentationTime(mGenerateIndex);
                    if (inputIndex >= 0 && TextUtils.isEmpty(path)) {
                        // The codec then hands out the frames it still holds, the last one flagged.
                        mMediaCodec.queueInputBuffer(inputIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        endQueued = true;
                    } else if (inputIndex >= 0) {
                        // A file that fails to decode is skipped without raising the index, so
                        // later timestamps stay evenly spaced.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap != null) {
                            // Converted at the run's frame size, not the image's own size.
                            byte[] nv21 = getNV21(mCurBitmapSize.x, mCurBitmapSize.y, bitmap);
                            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                            inputBuffer.clear();
                            inputBuffer.put(nv21);
                            mMediaCodec.queueInputBuffer(inputIndex, 0, nv21.length, pts, 0);
                            mGenerateIndex += 1;
                        }
                    }

                    int outputIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, DefaultTimeOutUs);
                    if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        LogCenter.eTest("no output from encoder available");
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The encoder reports its format before its first encoded data, so the
                        // track is added and the muxer started before any sample is written.
                        MediaFormat newFormat = mMediaCodec.getOutputFormat();
                        mTrackIndex = mMediaMuxer.addTrack(newFormat);
                        mMediaMuxer.start();
                    } else if (outputIndex < 0) {
                        // let's ignore it
                        LogCenter.eTest("unexpected result from encoder.dequeueOutputBuffer: " + outputIndex);
                    } else {
                        if (mBufferInfo.size != 0) {
                            ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputIndex);
                            if (outputBuffer != null) {
                                if(!mIsCancel) {
                                    outputBuffer.position(mBufferInfo.offset);
                                    outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                                    mMediaMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                                    mMediaCodec.releaseOutputBuffer(outputIndex, false);
                                }
                            }
                        }
                    }

                    // The thread stops once the codec hands back the end-of-stream mark, so every
                    // frame queued before it has been written before release().
                    if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LogCenter.eTest("当前图片张数: " + mGenerateIndex);
                        break;
                    }
                }

                LogCenter.eTest("合成线程结束");
                // release also sets mCurThread to null, which is how startRecordFrame sees that no
                // worker is left to await.
                release();
                // The result is sent only after release, so Unity hears of it once the muxer has
                // been stopped.
                if(mIsCancel) {
                    File f = new File(mOutPath);
                    if (f.exists()) {
                        f.delete();
                        LogCenter.eTest("delete file: " + mOutPath);
                    }
                    NAPI.sendUnity("OnCreateVideoResult", "-1");
                } else {
                    NAPI.sendUnity("OnCreateVideoResult", "1");
                }
            }
        });
        // After a failed setup, mCurThread holds a thread that never ran; a later join on it
        // returns at once because it is not alive.
        if(!mIsCancel)
            mCurThread.start();
    }

    /**
     * Called by the worker as it ends, so the interrupt only sets the worker's own flag. The codec
     * is stopped before the muxer, and the first exception skips the remaining steps and is only
     * logged.
     */
    private void release() {
        try {
            if (mCurThread != null) {
                mCurThread.interrupt();
                mCurThread = null;
            }
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
            if (mMediaMuxer != null) {
                mMediaMuxer.stop();
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
            if (mBufferInfo != null) {
                mBufferInfo = null;
            }
        }catch(Exception e) {
            LogCenter.e("release failed");
        }
    }

    //time stamp
    private long computePresentationTime(long frameIndex) {
        // Gives microseconds: at fps 30, index 1 gives 100 + 1000000 / 30 = 33433 and index 30
        // gives 1000100. Because the index is a long, the product is computed in long arithmetic.
        return 100 + frameIndex * 1000000 / mCurFrameRate;
    }

    // 视频的尺寸，从第一张图片取
    private Point getVideoFrameSize(String pathName) {
        // The whole image is decoded just to read its size; a null path or an undecodable file
        // yields 256 by 256.
        Bitmap bitmap = null;
        if (pathName != null) {
            bitmap = BitmapFactory.decodeFile(pathName);
        }
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            return new Point(width, height);
        } else {
            // default size
            return new Point(256, 256);
        }
    }

    // 返回格式
    private byte[] getNV21(int inputWidth, int inputHeight, Bitmap scaled) {
        // The pixel array and the yuv array both have the encoder frame's size and row stride. An
        // image smaller than the frame leaves black at its right and bottom, and a larger one is
        // cropped to its top-left region.
        int[] argb = new int[inputWidth * inputHeight];
        // Pixels left unwritten stay 0, and the converters turn that into Y 16 and U, V 128.
        scaled.getPixels(argb, 0, inputWidth, 0, 0, scaled.getWidth() > inputWidth ? inputWidth : scaled.getWidth(), scaled.getHeight() > inputHeight ? inputHeight : scaled.getHeight());
        // One full-size luma plane plus two quarter-size chroma planes: a 640 by 480 frame gives
        // 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        switch (mColorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                encodeYUV420P(yuv, argb, inputWidth, inputHeight);
                break;
            default:
                break;
        }
        return yuv;
    }

    /**
     * Writes the whole Y plane, then one U, V pair per 2 by 2 block, taken from the block's
     * top-left pixel rather than averaged over the block. With even width and height, the pairs
     * exactly fill the half-size tail of the buffer.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int y = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // obtain the color elements of R, G and B respectively
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // rule of RGB and YUV conversion
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // assign Y
                yuv420sp[y++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // assign V and U
                if (j % 2 == 0 && index % 2 == 0) {
                    // Within each interleaved pair, U is written first, then V.
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }
    }

    /**
     * Same conversion, but into three separate planes: Y first, then all U values from frameSize,
     * then all V values a quarter frame later. At 640 by 480, U starts at 307200 and V at 384000.
     */
    private void encodeYUV420P(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int y = 0;
        int uvIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // obtain the color elements of R, G and B respectively
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // rule of RGB and YUV conversion
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // assign Y
                yuv420sp[y++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // assign V and U
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;
            }
        }
    }

    /**
     * get the first supported planar or semi-planar YUV420 color format,
     * semi-planar if none is listed
     */
    public int getColorFormat() {
        // 0 marks no match. Whichever of the two YUV420 layouts appears first in the encoder's
        // list is chosen.
        int matchedForamt = 0;
        int[] supportFormats = getMediaCodecList();
        for (int supportFormat : supportFormats) {
            if (supportFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                matchedForamt = supportFormat;
                break;
            } else if (supportFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                matchedForamt = supportFormat;
                break;
            }
        }

        if (matchedForamt <= 0) {
            matchedForamt = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        return matchedForamt;
    }

    /**
     * get color formats of the first encoder supporting video/avc
     */
    public int[] getMediaCodecList() {
        // The outer loop condition ends the scan as soon as a codec is stored. Decoders, and
        // encoders that do not list the type, are passed over.
        MediaCodecInfo mediaCodecInfo = null;
        int mediaCodecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < mediaCodecCount && mediaCodecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                // Type names are compared exactly, letter case included.
                if (types[j].equals(MIME)) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            mediaCodecInfo = info;
        }
        LogCenter.eTest("found" + mediaCodecInfo.getName() + "supporting " + MIME);
        return mediaCodecInfo.getCapabilitiesForType(MIME).colorFormats;
    }

    /**
     * sorted .jpg paths in the folder, the last one repeated frront times at the head
     * and back times at the tail
     */
    private List<String> getFolderImgPath(String folder, int frront, int back) {
        // A null or empty folder name, or a path that does not exist, yields an empty list. A path
        // that is not a directory also yields an empty list, after the sort.
        List<String> Files;
        Files = new ArrayList<>();

        // 验证这个文件名
        if (folder == null || folder.isEmpty()) {
            return Files;
        }

        File dirfile = new File(folder);

        if (!dirfile.exists())
            return Files;

        if (dirfile.isDirectory()) {
            String[] files = dirfile.list();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++)
                {
                    // Only names ending in lower-case .jpg are taken, and each is joined to the
                    // folder's absolute path with a slash.
                    if(files[i].endsWith(".jpg")) {
                        Files.add(dirfile.getAbsolutePath() + "/" + files[i]);
                    }
                }
            }
        }
        // 先排序
        Collections.sort(Files);
        if (Files.size() > 0) {
            // The repeated entry is the last one after sorting. For files a and b with frront 2
            // and back 1, the result is b, b, a, b, b.
            String lastData = Files.get(Files.size() - 1);

            // 前追
            if (frront > 0) {
                for (int i = 0; i < frront; i++) {
                    Files.add(0, lastData);
                }
            }

            // 后追
            if (back > 0) {
                for (int i = 0; i < back; i++) {
                    Files.add(lastData);
                }
            }
        }

        for(String url: Files) {
        }
        return Files;
    }
}
