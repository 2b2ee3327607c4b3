/*
 * Exercises the scan screen hosted in ScannerFragment, with a back camera from the Cameras helper
 * and an accelerometer added through Robolectric's sensor shadow. The first test opens the screen,
 * checks the landscape lock, the preview settings and one pass of the decode loop, then toggles
 * the torch from the overlay button and from the menu. It then leaves for manual entry from the
 * menu and from the keyboard button, checking that the decoder thread, the preview and the sensor
 * listener are released. The second test starts the local licence server, which refuses every key,
 * and expects the scanning-unavailable dialog and no saved SDK settings.
 */
package com.talnovia.vinscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnovia.android.scanner.library.BarcodeScanner;
import com.talnovia.android.scanner.library.CameraPreview;
import com.talnovia.android.scanner.library.Cameras;
import com.talnovia.stubs.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    private SensorManager sensors;

    @Before
    public void backFacingCameraAndRotationSensor() {
        // The camera and sensor are registered before any launch, so the scan screen finds them
        // when it opens.
        Cameras.addBackCamera().orientation = 90;
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer present, the checks below expect a sensor listener while scanning
        // and none after leaving.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void scanScreenPreviewsScansTogglesTheTorchAndLeaves() throws Exception {
        MainActivity activity = openScanScreen();
        Button scan = activity.findViewById(R.id.scanButton);
        // The scan screen locks landscape, keeps navigation visible, and leaves scan selected but
        // disabled.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(scan.isSelected());
        assertFalse(scan.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationLayout).getVisibility());

        ScannerFragment fragment = (ScannerFragment) activity.getSupportFragmentManager().findFragmentByTag("ScannerFragment");
        ViewGroup container = (ViewGroup) fragment.getView();
        // The preview is the fragment view's first child; the overlay holding the light button is
        // another child of the same container.
        CameraPreview preview = (CameraPreview) container.getChildAt(0);
        Camera camera = Cameras.previewWithTorch(preview);
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // Expected preview setup: 640 pixels wide, NV21 frames.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
        Button light = container.findViewById(R.id.lightButton);

        // A frame reaches the decoder thread, which fails it (no key), and the next one is asked for.
        BarcodeScanner scanner = ReflectionHelpers.getField(fragment, "scanner");
        Cameras.scanOneFrame(camera, scanner);

        // With auto focus the torch changes on the next focus cycle.
        light.performClick();
        // The torch change is applied on a focus cycle, so each press is followed by one before
        // the flash mode is read.
        nextFocusCycle(shadowCamera, camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The button's background bitmap is checked at its corner pixel against one fixed colour
        // for on and another for off.
        assertEquals(0xFFFFEB3B, ((BitmapDrawable) light.getBackground()).getBitmap().getPixel(0, 0));
        light.performClick();
        nextFocusCycle(shadowCamera, camera);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(0xFFB0B0B0, ((BitmapDrawable) light.getBackground()).getBitmap().getPixel(0, 0));
        // The menu item toggles the same torch state, turning it on again.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_torch);
        nextFocusCycle(shadowCamera, camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // Back from another app the screen still has one overlay.
        Launch.controller.pause().resume();
        Launch.idle();
        int overlays = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            overlays += container.getChildAt(i).findViewById(R.id.lightButton) == null ? 0 : 1;
        }
        assertEquals(1, overlays);
        // Scanner and preview are read again after the resume, so the checks below use the current
        // ones.
        scanner = ReflectionHelpers.getField(fragment, "scanner");
        preview = (CameraPreview) container.getChildAt(0);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // Manual entry leaves the scan screen: the decoder thread stops and the preview goes.
        Thread decoder = ReflectionHelpers.getField(scanner, "decodeThread");
        shadowOf(activity).clickMenuItem(R.id.action_enter_vin);
        Launch.idle();
        // With no location fix in this test, manual entry gets null for both coordinates.
        assertEquals("javascript:showManualEntry(null, null);", Launch.lastUrl());
        assertSame(activity.findViewById(R.id.contentPanel), Launch.webView().getParent());
        assertFalse(decoder.isAlive());
        assertNull(preview.getParent());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // about:blank resets the last URL, so the keyboard button must load manual entry afresh.
        Launch.webView().loadUrl("about:blank");
        Launch.page().backToScanning();
        Launch.idle();
        fragment = (ScannerFragment) activity.getSupportFragmentManager().findFragmentByTag("ScannerFragment");
        fragment.getView().findViewById(R.id.keyboardButton).performClick();
        Launch.idle();
        assertEquals("javascript:showManualEntry(null, null);", Launch.lastUrl());
        assertSame(activity.findViewById(R.id.contentPanel), Launch.webView().getParent());
    }

    @Test
    public void refusedLicenceShowsScanningUnavailable() throws Exception {
        // start() leaves an already running server alone, so requests are cleared to make index 0
        // this launch's first request.
        LicenceServer.start();
        LicenceServer.requests().clear();
        MainActivity activity = openScanScreen();
        // The licence check runs on another thread; waitFor idles the main looper every 50 ms, up
        // to 200 times, until the dialog appears.
        Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ScanningUnavailable), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.Okay), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // First the HAL root, then the licence key at its templated path with 64 lowercase hex
        // characters, which the server answers with 403.
        assertEquals("GET /", LicenceServer.requests().get(0));
        assertTrue(LicenceServer.requests().get(1).matches("GET /LicenseKey/[0-9a-f]{64}"));
        // After the refusal the SDK settings file holds nothing.
        assertTrue(activity.getSharedPreferences("com.talnovia.sdk.settings", Context.MODE_PRIVATE).getAll().isEmpty());
        Launch.controller.pause();
    }

    /**
     * Start-up mode is left first, so navigation is visible before the scan button is pressed.
     */
    private static MainActivity openScanScreen() {
        MainActivity activity = Launch.main();
        Launch.page().exitStartUpMode();
        activity.findViewById(R.id.scanButton).performClick();
        Launch.idle();
        return activity;
    }

    /**
     * Completes a pending auto focus with success only if one was requested, runs posted work,
     * then advances the clock 1500 ms so delayed main-thread tasks also run.
     */
    private static void nextFocusCycle(ShadowCamera shadowCamera, Camera camera) {
        if (shadowCamera.hasRequestedAutoFocus()) {
            shadowCamera.invokeAutoFocusCallback(true, camera);
        }
        Launch.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }
}
