package com.talnovia.android.scanner.example;

import android.hardware.Camera;

import com.talnovia.stubs.LicenceServer;
import com.talnovia.vinscanner.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the scanner library's example in Robolectric, with a back-facing camera and the licence
 * server stand-in, as the app's start runs MainActivity: prints the screen and writes
 * target/scanner-example.png. Not part of the test suite: `mvn -q test -Dtest=ScannerExampleStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExampleStart {

    @Test
    public void start() throws Exception {
        LicenceServer.start();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ScannerExampleActivity activity = Robolectric.buildActivity(ScannerExampleActivity.class).setup().get();
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        AppStart.show(activity, "target/scanner-example.png");
    }
}
