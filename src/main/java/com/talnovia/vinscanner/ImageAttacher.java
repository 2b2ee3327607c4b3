/*
 * Gets a photo from the camera or the gallery, scales it to 1080 pixels high, corrects it from its
 * EXIF orientation tag and hands it to the shared GlobalWebView as Base64 JPEG text. Constructing
 * an ImageAttacher registers it with MainActivity, which sends permission and activity results
 * back to it by the request codes declared here. The camera path is a chain:
 * startImageCaptureFromCamera asks for permission or calls launchCamera, launchCamera writes
 * cameraPhotoPath, and onPhotoCaptureResult later reads that path, so it only works after
 * launchCamera on the same instance. The gallery path reads the picked Uri instead and needs no
 * file.
 */
package com.talnovia.vinscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageAttacher {

    /**
     * Request codes that MainActivity compares in onRequestPermissionsResult and onActivityResult;
     * they must stay distinct from each other and from MainActivity's own codes 1 and 2.
     */
    public static final int IMAGE_ATTACHER_CAMERA_PERMISSION_REQUEST_ID = 920;
    public static final int IMAGE_ATTACHER_CAMERA_INTENT_ID = 921;
    public static final int IMAGE_ATTACHER_GALLERY_INTENT_ID = 922;
    /**
     * FileProvider authority passed to getUriForFile; it must match a declared FileProvider's
     * authority, or getUriForFile throws.
     */
    public static final String AUTHORITY = "com.talnovia.pixoVIN.provider";
    /**
     * Absolute path of the latest temp file from createImageFile; each camera launch overwrites
     * it, and onPhotoCaptureResult reads it.
     */
    private String cameraPhotoPath;
    private GlobalWebView webView;

    /**
     * Takes the GlobalWebView singleton for result callbacks and registers itself as
     * MainActivity's static attacher, so a newer ImageAttacher replaces an older one as the
     * receiver of results.
     */
    public ImageAttacher() {
        webView = GlobalWebView.getInstance();
        MainActivity.setImageAttacher(this);
    }

    /**
     * Every Activity call goes through MainActivity's static instance, which stays null until a
     * MainActivity has finished onCreate.
     */
    private static Activity getActivity() {
        return MainActivity.getInstance();
    }

    /**
     * Without the camera permission this only asks for it; the camera opens later from
     * onCameraPermissionRequestCompleted once MainActivity relays a grant.
     */
    public void startImageCaptureFromCamera() {
        if (getCameraPermissionStatus() != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
        } else {
            launchCamera();
        }
    }

    public void startImageCaptureFromGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        getActivity().startActivityForResult(i, IMAGE_ATTACHER_GALLERY_INTENT_ID);
    }

    /**
     * A denial is reported as a capture error, while a camera or picker that the user backs out of
     * is reported as a cancel.
     */
    public void onCameraPermissionRequestCompleted(boolean access) {
        if (access) {
            launchCamera();
        } else {
            webView.photoCaptureError();
        }
    }

    /**
     * Returns without any web view callback when the device has no camera. When the temp file
     * cannot be created the page hears that the capture was canceled.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;
        try {
            File photoFile = createImageFile();
            if (photoFile != null) {
                // The camera app writes the full-size photo into the temp file through this
                // content Uri, so the result Intent carries no image and onPhotoCaptureResult
                // reads the file at cameraPhotoPath.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), AUTHORITY, photoFile));
                getActivity().startActivityForResult(cameraIntent, IMAGE_ATTACHER_CAMERA_INTENT_ID);
            }
        } catch (IOException ex) {
            webView.photoCaptureCanceled();
            return;
        }
    }

    /**
     * Makes an empty .jpg in the app's external Pictures directory, named Fleet_ followed by the
     * yyyyMMdd_HHmmss time, an underscore and the digits createTempFile adds to keep names unique.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Fleet_" + timestamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
        // Stored as a side effect so the later result callback can find the file;
        // onPhotoCaptureResult depends on this having run first.
        cameraPhotoPath = image.getAbsolutePath();
        return image;
    }

    private int getCameraPermissionStatus() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
    }

    private void requestCameraPermissions() {
        // request permission
        ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.CAMERA }, IMAGE_ATTACHER_CAMERA_PERMISSION_REQUEST_ID);
    }

    /**
     * Order matters: the file is decoded and its EXIF read before cleanupImageFile deletes it, and
     * scaling comes before rotation, so a 4032x3024 photo tagged ROTATE_90 becomes 1440x1080 and
     * then 1080x1440.
     */
    public void onPhotoCaptureResult() {
        Bitmap b = resizePhoto(cameraPhotoPath);
        b = fixOrientation(b, cameraPhotoPath);
        cleanupImageFile(cameraPhotoPath);
        webView.photoCaptureComplete(convertBitmapToBase64(b));
    }

    /**
     * An unreadable EXIF block is ignored and the bitmap comes back unrotated.
     */
    private Bitmap fixOrientation(Bitmap b, String path) {
        try {
            ExifInterface ei = new ExifInterface(path);
            b = fixOrientation(b, ei);
        } catch (IOException ex) {
        }
        return b;
    }

    /**
     * If the stream cannot be opened, the page hears that the capture was canceled.
     */
    public void onGalleryCaptureResult(Uri uri) {
        Bitmap b = null;
        try {
            // The Uri is opened twice, once to decode pixels and once more inside fixOrientation
            // for EXIF, because decoding consumes the first stream; EXIF read errors are swallowed
            // there and leave the bitmap as it is.
            b = resizePhotoFromStream(uri);
            b = fixOrientation(b, uri);
        } catch (IOException e) {
            e.printStackTrace();
            webView.photoCaptureCanceled();
            return;
        }
        webView.photoCaptureComplete(convertBitmapToBase64(b));
    }

    public void onCaptureCanceled() {
        webView.photoCaptureCanceled();
    }

    private Bitmap resizePhotoFromStream(Uri uri) throws IOException {
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            return resizeBitmap(b);
        }
    }

    private Bitmap fixOrientation(Bitmap b, Uri uri) {
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            ExifInterface ei = new ExifInterface(in);
            b = fixOrientation(b, ei);
        } catch (IOException ex) {
        }
        return b;
    }

    /**
     * Reads TAG_ORIENTATION, defaulting to NORMAL when the tag is missing; the three rotations and
     * the two plain flips yield a new bitmap, while NORMAL, TRANSPOSE, TRANSVERSE and unknown
     * values return the input unchanged.
     */
    private Bitmap fixOrientation(Bitmap b, ExifInterface ei) {
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                b = rotateBitmap(b, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                b = rotateBitmap(b, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                b = rotateBitmap(b, 270);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                b = flipBitmap(b, true, false);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                b = flipBitmap(b, false, true);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;
        }
        return b;
    }

    /**
     * createBitmap with a matrix returns a new bitmap sized to the rotated bounds, so 90 and 270
     * swap width and height; the true argument turns on filtering.
     */
    private Bitmap rotateBitmap(Bitmap b, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    private Bitmap flipBitmap(Bitmap b, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 mirrors along that axis; createBitmap shifts the result back into place,
        // so it keeps the source size.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    private Bitmap resizePhoto(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        return resizeBitmap(b);
    }

    /**
     * Forces the height to exactly 1080 and divides the width by the same ratio, truncating:
     * 4032x3024 gives ratio 2.8 and 1440x1080, and a smaller 640x480 image is enlarged to
     * 1440x1080. Filtering is off in createScaledBitmap.
     */
    private Bitmap resizeBitmap(Bitmap b) {
        double ratio = b.getHeight() / 1080.0;
        int width = (int)(b.getWidth() / ratio);
        b = Bitmap.createScaledBitmap(b, width, 1080, false);
        return b;
    }

    private String convertBitmapToBase64(Bitmap b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90; Base64.DEFAULT wraps the output into lines, so the string passed to
        // the web view contains newlines.
        b.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    private void cleanupImageFile(String path) {
        // The boolean from delete is ignored, so a file that cannot be removed stays in the
        // Pictures directory.
        new File(path).delete();
    }
}
