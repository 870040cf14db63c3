/*
 * Robolectric tests drive the plug-in's calls that record frames into a video, share a picture or
 * a video, and save to the gallery. Each test then checks the answers that Launcher.sent recorded
 * and the files left in the cache directory. Each test first starts the activity through the
 * Launcher rule, because the helpers read GameActivity.instance. The video tests register a fake
 * AVC encoder whose codec copies its input bytes to its output unchanged, so a video's length
 * counts the frames that passed through it. A recording is startRecordFrame, then one updateFrame
 * per frame, then generateVideo or stopRecord. The answer arrives on another thread, so waitFor
 * polls until enough answers have been sent.
 */
package com.melnelia.ane;

import static com.melnelia.ane.Launcher.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import com.melnelia.ane.util.StorageCenter;
import com.melnelia.ane.util.Tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Video from frames, sharing and saving to the gallery (jobs 6, 7, 8). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  @Rule public final Launcher launcher = new Launcher();

  /**
   * Writes the 4x4 PNG fixture from NapiTest into the cache directory under the given name,
   * replacing any earlier file of that name. Call it only after launcher.start, since it needs
   * GameActivity.instance.
   */
  private File png(String name) throws Exception {
    File file = new File(GameActivity.instance.getCacheDir(), name);
    Files.write(file.toPath(), Base64.decode(NapiTest.PNG, Base64.DEFAULT));
    return file;
  }

  /** A 2x2 red PNG. */
  private static final String SMALL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

  /** Gives the device an AVC encoder, as a phone has one; it passes the frames through. */
  private static void addAvcEncoder() {
    addAvcEncoder(() -> { });
  }

  /** The same encoder, running {@code work} for each buffer before it passes it through. */
  private static void addAvcEncoder(Runnable work) {
    // The codec list is given a 4x4 semi-planar YUV 4:2:0 format. The length checks below count
    // each 4x4 frame as 24 bytes: 16 bytes of luma plus 8 of chroma.
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 4);
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
        .build());
    // The codec has 64-byte input and output buffers. Each call copies as many bytes as both
    // buffers have left, so a 24-byte frame comes out as 24 bytes.
    ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
      // The work runs before the copy, so work that blocks holds the codec on that buffer.
      work.run();
      int n = Math.min(in.remaining(), out.remaining());
      for (int i = 0; i < n; i++) {
        out.put(in.get());
      }
    }));
  }

  /**
   * Polls every 20 ms, at most 500 times (about ten seconds), until at least count answers for
   * method exist. It returns quietly on timeout and leaves the failure to the assertion that
   * follows.
   */
  private void waitFor(String method, int count) {
    for (int i = 0; i < 500 && sent(method).size() < count; i++) {
      launcher.waitMillis(20);
    }
  }

  @Test
  public void videoFromFramesIsWrittenOrCancelled() throws Exception {
    launcher.start(null);
    addAvcEncoder();
    File frame = png("frame.png");
    File video = new File(GameActivity.instance.getCacheDir(), "out.mp4");

    NAPI.startRecordFrame(video.getPath(), 30);
    for (int i = 0; i < 3; i++) {
      NAPI.updateFrame(frame.getPath());
    }
    NAPI.generateVideo("", "", 0, "{\"LastFrameStayTime\":0.2}");
    waitFor("OnCreateVideoResult", 1);
    // The answer "1" means the video was written; the cancelled recording below gets "-1" instead.
    assertEquals(Collections.singletonList("1"), sent("OnCreateVideoResult"));
    assertTrue(video.length() > 0);

    File cancelled = new File(GameActivity.instance.getCacheDir(), "cancelled.mp4");
    NAPI.startRecordFrame(cancelled.getPath(), 30);
    NAPI.updateFrame(frame.getPath());
    // Stopping instead of generating is what makes this the cancelled case, so no file may remain.
    NAPI.stopRecord();
    waitFor("OnCreateVideoResult", 2);
    assertEquals("-1", sent("OnCreateVideoResult").get(1));
    assertFalse(cancelled.exists());
  }

  /** Records the frames into a new video and waits for the answer; a 4x4 frame is 24 bytes of YUV. */
  private File record(String name, File... frames) {
    File video = new File(GameActivity.instance.getCacheDir(), name);
    NAPI.startRecordFrame(video.getPath(), 30);
    for (File frame : frames) {
      NAPI.updateFrame(frame.getPath());
    }
    // With empty options the recorder still appends four copies of the last frame, which the
    // length checks below count.
    NAPI.generateVideo("", "", 0, "");
    // The helper waits for and checks exactly one answer in total, so it fits only a test that
    // records once.
    waitFor("OnCreateVideoResult", 1);
    assertEquals(Collections.singletonList("1"), sent("OnCreateVideoResult"));
    return video;
  }

  @Test
  public void theLastFramesInsideTheEncoderReachTheVideo() throws Exception {
    launcher.start(null);
    addAvcEncoder();
    File frame = png("frame.png");
    // Three frames and the four copies of the last one.
    assertEquals(7 * 24, record("all.mp4", frame, frame, frame).length());
  }

  @Test
  public void aSmallerFrameFillsTheWholeEncoderFrame() throws Exception {
    launcher.start(null);
    addAvcEncoder();
    File small = new File(GameActivity.instance.getCacheDir(), "small.png");
    Files.write(small.toPath(), Base64.decode(SMALL_PNG, Base64.DEFAULT));
    // The frames are the 4x4 frame, the 2x2 frame and four copies of the last one, so 6 * 24 = 144
    // bytes. That total holds only if the 2x2 frame is turned into a full 24-byte frame.
    assertEquals(6 * 24, record("padded.mp4", png("frame.png"), small).length());
  }

  @Test
  public void aNewRecordingWaitsForTheStoppedOne() throws Exception {
    launcher.start(null);
    // encoding opens once the codec holds its first buffer; slow keeps that buffer busy until it
    // is counted down or a second passes.
    CountDownLatch encoding = new CountDownLatch(1);
    CountDownLatch slow = new CountDownLatch(1);
    // The first buffer keeps the encoder thread busy (a second at most) while the recording
    // stops and a new one starts.
    addAvcEncoder(() -> {
      encoding.countDown();
      try {
        slow.await(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    });
    File frame = png("frame.png");
    NAPI.startRecordFrame(new File(GameActivity.instance.getCacheDir(), "stopped.mp4").getPath(), 30);
    NAPI.updateFrame(frame.getPath());
    // Waits until the encoder is inside the first recording's frame, so stopRecord and the new
    // startRecordFrame happen while it still runs.
    encoding.await();
    NAPI.stopRecord();
    File next = new File(GameActivity.instance.getCacheDir(), "next.mp4");
    NAPI.startRecordFrame(next.getPath(), 30);
    // The encoder is released only after the new recording has started. The answers must then come
    // as "-1" for the stopped recording and "1" for the new one, in that order.
    slow.countDown();
    NAPI.updateFrame(frame.getPath());
    NAPI.generateVideo("", "", 0, "");
    waitFor("OnCreateVideoResult", 2);
    assertEquals(Arrays.asList("-1", "1"), sent("OnCreateVideoResult"));
    // One frame plus four copies of it is 5 * 24 = 120 bytes, so nothing from the stopped
    // recording reached this file.
    assertEquals(5 * 24, next.length());
  }

  /** How many of this process's open file descriptors point at the file (Linux's /proc). */
  private static long openDescriptors(File file) throws IOException {
    // toRealPath resolves links so the target matches the paths that the /proc/self/fd entries
    // link to; it throws if the file does not exist.
    Path target = file.toPath().toRealPath();
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          // A descriptor can close between the listing and this read. That entry, like any other
          // unreadable one, counts as no match.
          return Files.readSymbolicLink(fd).equals(target);
        } catch (IOException e) {
          return false;
        }
      }).count();
    }
  }

  @Test
  public void aVideoToShareIsClosedAfterItIsRead() throws Exception {
    launcher.start(null);
    File clip = new File(GameActivity.instance.getCacheDir(), "read.mp4");
    // Only the byte count is checked, not the content.
    Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
    // The video share reads the clip this way before it copies it into the media store.
    assertEquals(4, Tools.readFile(clip).length);
    // Zero means readFile closed what it opened. The check needs Linux, because Files.list fails
    // where /proc/self/fd does not exist.
    assertEquals(0, openDescriptors(clip));
  }

  @Test
  public void aStoragePermissionGrantIsNoShareAnswer() {
    launcher.start(null);
    List<String> saved = new ArrayList<>();
    // The save without a name asks for the storage permission on every API level.
    StorageCenter.saveImageToGallery(GameActivity.instance, Base64.decode(NapiTest.PNG, Base64.DEFAULT), saved::add);
    // The grant is stored in the shadow application first, so a later permission check sees it.
    // Then the result callback is delivered by hand, as the system would.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    GameActivity.instance.onRequestPermissionsResult(StorageCenter.REQUEST_EXTERNAL_STORAGE,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    // The save's own callback gets "0", and neither share answer is sent, so a storage grant is
    // not mistaken for a share result.
    assertEquals(Collections.singletonList("0"), saved);
    assertEquals(Collections.emptyList(), sent("OnShareVideoResult"));
    assertEquals(Collections.emptyList(), sent("OnSharePictureResult"));
  }

  @Test
  public void shareOpensTheChooserAndReportsItsResult() throws Exception {
    launcher.start(null);
    // The cast picks the shadowOf overload that returns a ShadowActivity, whose queue of
    // activities started for a result is read below.
    ShadowActivity activity = shadowOf((Activity) GameActivity.instance);
    NAPI.shareImage(png("share.png").getPath());
    ShadowActivity.IntentForResult image = activity.getNextStartedActivityForResult();
    // The picture chooser uses request 791 and the video chooser 792. receiveResult hands a result
    // back through these codes.
    assertEquals(791, image.requestCode);
    Intent send = image.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", send.getType());
    assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
    // A cancelled chooser still answers "1", and RESULT_OK below also gives "1", so the result
    // code does not change the answer.
    activity.receiveResult(image.intent, Activity.RESULT_CANCELED, null);
    assertEquals(Collections.singletonList("1"), sent("OnSharePictureResult"));

    File clip = new File(GameActivity.instance.getCacheDir(), "clip.mp4");
    Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
    NAPI.shareVideo(clip.getPath());
    ShadowActivity.IntentForResult video = activity.getNextStartedActivityForResult();
    assertEquals(792, video.requestCode);
    activity.receiveResult(video.intent, Activity.RESULT_OK, null);
    assertEquals(Collections.singletonList("1"), sent("OnShareVideoResult"));

    // A path to a file that does not exist is answered with "0" as the second share answer.
    NAPI.shareVideo(new File(GameActivity.instance.getCacheDir(), "missing.mp4").getPath());
    assertEquals("0", sent("OnShareVideoResult").get(1));
  }

  @Test
  public void savingToTheGalleryAnswersUnity() throws Exception {
    launcher.start(null);
    NAPI.Init("ColorOasis");
    // The same name is saved twice and both saves answer "0", so a taken name does not fail the
    // save.
    NAPI.savePicture("snapshot", Base64.decode(NapiTest.PNG, Base64.DEFAULT));
    NAPI.savePicture("snapshot", Base64.decode(NapiTest.PNG, Base64.DEFAULT));
    assertEquals(java.util.Arrays.asList("0", "0"), sent("OnSaveToPhotoAlbumResult"));

    File clip = new File(GameActivity.instance.getCacheDir(), "keep.mp4");
    Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
    // A four-byte clip is enough for "0", while a missing path and an empty path both get "2".
    NAPI.saveVideo(clip.getPath());
    NAPI.saveVideo(new File(GameActivity.instance.getCacheDir(), "missing.mp4").getPath());
    NAPI.saveVideo("");
    assertEquals(java.util.Arrays.asList("0", "2", "2"), sent("OnSaveVideoToAlbumResult"));
  }
}
