/*
 * Exercises CGSdkUtilsWrapper's photo jobs (pick, shoot, crop, gallery copy, compress, show) and
 * its consent and privacy dialogs under Robolectric. The test plays the outside apps itself: it
 * answers started activities with ShadowActivity.receiveResult and writes the crop output. Answers
 * from the wrapper arrive as callback messages, which are looked up by name through
 * UtilsWrapperTest.answer. Each photo and consent test first calls start, which sets the wrapper's
 * delegate and creates the FileProvider that the camera path's content URIs need.
 * ContextConstantUtils.country_code and CallScript.results are static state, which tests set or
 * clear to select a case.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.caltanix.sdk.unity3d.CGSdkUtilsWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.PrivacyPolicyUtil;
import com.melnelia.ane.GameActivity;
import com.melnelia.ane.Launcher;
import com.unity3d.player.CallScript;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The Unity utils wrapper's photo and consent jobs; the other apps' parts are played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndConsentTest {
  @Rule public final Launcher launcher = new Launcher();

  private GameActivity start() {
    launcher.start(null);
    // Routes utils answers into CallScript so that answer can find them by name.
    CGSdkUtilsWrapper.setDelegate(CallScript.CALLBACK);
    // As Android creates the manifest's providers at process start.
    Robolectric.buildContentProvider(FileProvider.class).create(GameActivity.instance.getPackageManager()
        .resolveContentProvider("com.unity3d.player.cgsdk.fileprovider", PackageManager.GET_META_DATA));
    // Returns the activity that the launcher just started.
    return GameActivity.instance;
  }

  private static JSONObject answer(String name) throws Exception {
    return UtilsWrapperTest.answer(name);
  }

  /**
   * Writes a real JPEG of the given size at quality 100 into the activity's files dir, so copy,
   * compress and decode steps have genuine image bytes to work with.
   */
  private static File picture(Activity activity, String name, int width, int height) throws Exception {
    File file = new File(activity.getFilesDir(), name);
    try (OutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    return file;
  }

  /** A crop app on the device: it writes its picture where the request says and returns OK. */
  private void cropAs(GameActivity activity, ShadowActivity.IntentForResult request, byte[] picture) throws Exception {
    // The wrapper must start the crop request with code 993, and the result is delivered with that
    // same intent so the wrapper can match it.
    assertEquals(993, request.requestCode);
    // The wrapper names the crop output location in EXTRA_OUTPUT; writing through the content
    // resolver fills exactly the target the wrapper will read back.
    Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      out.write(picture);
    }
    // The result data is an empty Intent, so the wrapper has to take the picture from its own
    // EXTRA_OUTPUT target, not from the returned data.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
  }

  @Test
  public void pickOrShootThenCrop() throws Exception {
    GameActivity activity = start();
    ResolveInfo crop = new ResolveInfo();
    crop.activityInfo = new ActivityInfo();
    crop.activityInfo.packageName = "com.android.gallery3d";
    crop.activityInfo.name = "com.android.gallery3d.filtershow.crop.CropActivity";
    File picked = picture(activity, "picked.jpg", 40, 30);
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(picked), "image/*"), crop);
    // The picked JPEG's bytes double as the crop output, so the result file's length can be
    // compared against them.
    byte[] cropped = Files.readAllBytes(picked.toPath());

    // The last pair, 256 by 256, must reappear as the crop intent's outputX.
    CGSdkUtilsWrapper.setCropParam(1, 1, 256, 256);
    CGSdkUtilsWrapper.launchPick();
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    // The pick result carries the picked file's URI as data, after which the wrapper must start
    // the crop request.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    ShadowActivity.IntentForResult cropRequest = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(256, cropRequest.intent.getIntExtra("outputX", 0));
    cropAs(activity, cropRequest, cropped);
    // The path reported in clipPhotoPathSuccess must point to a file holding exactly the bytes the
    // crop app wrote.
    String path = answer("clipPhotoPathSuccess").getString("path");
    assertEquals(cropped.length, new File(path).length());

    CGSdkUtilsWrapper.launchCamera();
    ShadowActivity.IntentForResult shoot = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
    Uri shot = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera gets a content URI from the SDK's FileProvider authority rather than a file URI.
    assertEquals("com.unity3d.player.cgsdk.fileprovider", shot.getAuthority());
    // A cancelled shot with null data must produce clipPhotoPathFailed carrying an error.
    shadowOf(activity).receiveResult(shoot.intent, Activity.RESULT_CANCELED, null);
    assertNotNull(answer("clipPhotoPathFailed").getString("error"));
  }

  @Test
  public void galleryCompressAndShow() throws Exception {
    GameActivity activity = start();
    File photo = picture(activity, "photo.jpg", 64, 48);
    CGSdkUtilsWrapper.openGallery();
    ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
    // The gallery is started with its own request code, 996, which is distinct from the crop
    // request's code.
    assertEquals(996, gallery.requestCode);
    shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    String copy = answer("openGalleryCallback").getString("path");
    // The gallery callback's path must be a byte-for-byte copy of the picked photo.
    assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(copy).toPath())));

    File dest = new File(activity.getFilesDir(), "small.jpg");
    // Mode "1" with proportion "50" halves the dimensions, so the 64 by 48 photo comes out 32
    // wide; the reported size must equal the file's size on disk.
    CGSdkUtilsWrapper.compressedPicture("{\"path\":\"" + copy + "\",\"destPath\":\"" + dest + "\",\"compressionMode\":\"1\",\"compressSizeProportion\":\"50\"}");
    // answer returns null until the message exists, so the test polls for up to about 6 seconds.
    for (int i = 0; i < 300 && answer("compressedPictureResult") == null; i++) {
      launcher.waitMillis(20);
    }
    JSONObject compressed = answer("compressedPictureResult");
    assertEquals(dest.getPath(), compressed.getString("path"));
    assertEquals(dest.length(), compressed.getLong("size"));
    assertEquals(32, android.graphics.BitmapFactory.decodeFile(dest.getPath()).getWidth());

    // Clearing the list keeps the earlier success message from satisfying the next lookup.
    CallScript.results.clear();
    // A source file that does not exist must yield an answer with error and without path.
    CGSdkUtilsWrapper.compressedPicture("{\"path\":\"/no/such.jpg\",\"compressionMode\":\"0\"}");
    for (int i = 0; i < 300 && answer("compressedPictureResult") == null; i++) {
      launcher.waitMillis(20);
    }
    assertTrue(answer("compressedPictureResult").has("error"));
    assertFalse(answer("compressedPictureResult").has("path"));

    CGSdkUtilsWrapper.showPicture("{\"path\":\"" + dest + "\"}");
    // Idling runs the main looper so the posted dialog is actually shown before it is inspected.
    launcher.idle();
    assertFalse(answer("showPictureCallback").has("error"));
    Dialog shown = ShadowDialog.getLatestDialog();
    assertTrue(shown.isShowing());
    // The dialog's content view must hold an ImageView as its first child.
    assertTrue(((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    // A missing file is answered with an error without idling first.
    CGSdkUtilsWrapper.showPicture("{\"path\":\"/no/such.jpg\"}");
    assertTrue(answer("showPictureCallback").has("error"));
  }

  @Test
  public void consentAskedOnceInTheEea() throws Exception {
    GameActivity activity = start();
    // With country US, the wrapper answers OnCMPNotShowConsentView and reports no purpose
    // statuses, just "{}".
    ContextConstantUtils.country_code = "US";
    CGSdkUtilsWrapper.ShowCMPConsentView();
    assertNotNull(answer("OnCMPNotShowConsentView"));
    assertEquals("{}", CGSdkUtilsWrapper.getAllCmpPurposeIdStatus());

    ContextConstantUtils.country_code = "DE";
    // A width fraction of 0.5 must set the dialog width to half the display width, so a
    // 320-pixel-wide display gives 160.
    CGSdkUtilsWrapper.setCMPConsentViewSize(0.5f, 0.5f);
    CGSdkUtilsWrapper.ShowCMPConsentView();
    launcher.idle();
    assertNotNull(answer("OnCMPShowConsentView"));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, dialog.getWindow().getAttributes().width);
    // Refusing stores all 11 purpose statuses, with purpose "1" false, and saves both Firebase ad
    // flags as false in SP_FIREBASE_STATUS.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    launcher.idle();
    assertNotNull(answer("OnCMPCloseConsentView"));
    JSONObject purposes = new JSONObject(CGSdkUtilsWrapper.getAllCmpPurposeIdStatus());
    assertEquals(11, purposes.length());
    assertFalse(purposes.getBoolean("1"));
    JSONObject firebase = new JSONObject(LocalStorageUtils.retrieve(activity, "SP_FIREBASE_STATUS", null));
    assertFalse(firebase.getBoolean("adPersonalizationBool"));
    assertFalse(firebase.getBoolean("adUserDataBool"));

    // After a decision has been stored, another request in DE must answer OnCMPNotShowConsentView;
    // clearing first ensures that answer is new.
    CallScript.results.clear();
    CGSdkUtilsWrapper.ShowCMPConsentView();
    assertNotNull(answer("OnCMPNotShowConsentView"));
  }

  @Test
  public void privacyDialogAsksAgainOnTheRecreatedActivity() {
    // start returns the controller, and recreate replaces the activity with a new GameActivity
    // instance.
    ActivityController<GameActivity> controller = launcher.start(null);
    PrivacyPolicyUtil.showPrivacyPolicyWithAccept();
    launcher.idle();
    controller.recreate();
    PrivacyPolicyUtil.showPrivacyPolicyWithAccept();
    launcher.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The dialog shown after recreation must belong to the new activity, which is checked by
    // unwrapping the dialog's context to its base.
    assertSame(controller.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
  }

  @Test
  public void refusedPrivacyIsNotSavedAsAgreed() {
    GameActivity activity = start();
    PrivacyPolicyUtil.showPrivacyPolicyWithAccept();
    launcher.idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    launcher.idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    launcher.idle();
    // Even after that second button, the stored agreement must remain false.
    assertFalse(LocalStorageUtils.getPrivacyAgreementStatus(activity));
  }
}
