/*
 * Drives photo capture requested by the page through the GlobalWebView bridge, from the camera and
 * from the gallery, and checks the javascript: URL the page then receives. A successful capture
 * must arrive as a base64 JPEG scaled and turned by its EXIF orientation, and the camera's file
 * must be deleted afterwards. Cancels, empty results and unreadable picks come back as
 * photoCaptureCanceled, and a refused camera permission comes back as photoCaptureError. Results
 * are fed in through Robolectric's shadow activity; each test first drops what the launch started,
 * so getNextStartedActivityForResult returns only the capture request.
 */
package com.talnovia.vinscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private MainActivity activity;

    @Before
    public void launchWithCamera() {
        activity = Launch.main();
        // The camera feature is declared after launch and before any capture is asked for; the
        // started splash and permission requests are then discarded.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Launch.dropStartedActivities(activity);
    }

    @Test
    public void refusedCameraPermissionTellsThePage() {
        Launch.page().startPhotoCaptureFromCamera();
        // No camera permission is granted here, so the test hands the denial directly to the
        // activity under ImageAttacher's request id.
        activity.onRequestPermissionsResult(ImageAttacher.IMAGE_ATTACHER_CAMERA_PERMISSION_REQUEST_ID,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:photoCaptureError('Camera permission is required to use this feature.');", Launch.lastUrl());
    }

    @Test
    public void cameraPhotoIsScaledTurnedSentAndDeleted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Launch.page().startPhotoCaptureFromCamera();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a content URI under ImageAttacher's FileProvider
        // authority; the file it names lies in the app's external Pictures folder, so the test
        // writes the photo there itself.
        assertEquals("content://" + ImageAttacher.AUTHORITY, output.getScheme() + "://" + output.getAuthority());
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The name has the form Fleet_, eight digits, underscore, six digits, underscore, any
        // text, .jpg, for example Fleet_12345678_123456_a.jpg.
        assertTrue(photo.getName().matches("Fleet_\\d{8}_\\d{6}_.*\\.jpg"));
        writePhoto(photo);

        // The camera returns no data intent; the photo is read from the output file, and that file
        // must be gone once it has been sent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTurnedPhoto(Launch.lastUrl());
        assertFalse(photo.exists());

        // A second capture that the camera cancels reports photoCaptureCanceled.
        Launch.page().startPhotoCaptureFromCamera();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:photoCaptureCanceled();", Launch.lastUrl());
    }

    @Test
    public void galleryPhotoIsSentOrCanceled() throws Exception {
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gallery.jpg");
        writePhoto(photo);
        // The picked image is offered as a content URI of the same FileProvider authority, as a
        // gallery app would hand it over.
        Uri image = FileProvider.getUriForFile(activity, ImageAttacher.AUTHORITY, photo);

        Launch.page().startPhotoCaptureFromGallery();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTurnedPhoto(Launch.lastUrl());

        // Loading about:blank resets the last URL, so the next assertion passes only if the cancel
        // call is made again; RESULT_OK without data and RESULT_CANCELED with data both count as
        // canceled.
        Launch.webView().loadUrl("about:blank");
        Launch.page().startPhotoCaptureFromGallery();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:photoCaptureCanceled();", Launch.lastUrl());
        Launch.webView().loadUrl("about:blank");
        Launch.page().startPhotoCaptureFromGallery();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
        assertEquals("javascript:photoCaptureCanceled();", Launch.lastUrl());
    }

    @Test
    public void unreadablePickCancelsAndAResultInANewProcessIsDropped() {
        Launch.page().startPhotoCaptureFromGallery();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A file URI for a file that was never written: opening it fails, and the pick is reported
        // as canceled.
        Uri missing = Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "missing.jpg"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("javascript:photoCaptureCanceled();", Launch.lastUrl());

        // The camera app returns after the system ended the process: a new launch has no attacher.
        activity = Launch.main();
        // After the relaunch no attacher exists, so results for both request ids must leave the
        // page alone: the last URL is still the base URL loaded at start.
        activity.onActivityResult(ImageAttacher.IMAGE_ATTACHER_CAMERA_INTENT_ID, Activity.RESULT_OK, null);
        activity.onActivityResult(ImageAttacher.IMAGE_ATTACHER_GALLERY_INTENT_ID, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals(activity.getString(R.string.app_base_url), Launch.lastUrl());
    }

    /**
     * A 1600x1200 JPEG, red on the left and blue on the right, that EXIF says to turn by 90.
     */
    private static void writePhoto(File file) throws Exception {
        // 1600x1200 ARGB bitmap; the clip to x 800..1600 confines the blue fill to the right half,
        // leaving red on the left.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(800, 0, 1600, 1200);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90, which loses some colour accuracy, hence the loose thresholds in
            // assertTurnedPhoto.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation tag is written into the saved file afterwards, through ExifInterface.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    /**
     * The page got a 1080x1440 JPEG: scaled to 1080 high, then turned clockwise, so red is on top.
     */
    private static void assertTurnedPhoto(String url) {
        // Scaling 1600x1200 to 1080 high gives 1440x1080; turning by 90 gives 1080x1440, moving
        // the left-hand red to the top and the right-hand blue to the bottom.
        String prefix = "javascript:photoCaptureComplete('";
        assertTrue(url.startsWith(prefix) && url.endsWith("');"));
        // The substring drops the prefix and the trailing three characters "');". The base64 text
        // carries its line breaks as the two characters backslash and n, which are removed before
        // decoding.
        byte[] jpeg = Base64.decode(url.substring(prefix.length(), url.length() - 3).replace("\\n", ""), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1080, sent.getWidth());
        assertEquals(1440, sent.getHeight());
        // Samples on the centre column, 100 pixels from the top and 100 from the bottom, well away
        // from the colour boundary at y 720; the bounds 200 and 50 allow for JPEG error.
        assertTrue(Color.red(sent.getPixel(540, 100)) > 200 && Color.blue(sent.getPixel(540, 100)) < 50);
        assertTrue(Color.blue(sent.getPixel(540, 1340)) > 200 && Color.red(sent.getPixel(540, 1340)) < 50);
    }
}
