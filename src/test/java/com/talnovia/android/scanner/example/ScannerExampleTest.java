/*
 * Drives the scanner example through one whole lifecycle. A back camera and an accelerometer are
 * registered before setup() so the activity finds them. Private fields reached by reflection
 * expose the scanner, its decode thread and its preview. The test then feeds one frame, toggles
 * the torch, plays the beep on a decode and waits for the dialog, then stops, pauses, resumes and
 * destroys the activity. Later steps depend on the earlier ones, so the order matters.
 */
package com.talnovia.android.scanner.example;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.talnovia.android.scanner.library.BarcodeScanner;
import com.talnovia.android.scanner.library.CameraPreview;
import com.talnovia.android.scanner.library.Cameras;
import com.talnovia.android.scanner.library.R;
import com.talnovia.android.scanner.library.Utility;
import com.talnovia.stubs.LicenceServer;
import com.talnovia.vinscanner.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerExampleTest {

    @Test
    public void exampleScansTogglesTheTorchBeepsAndVibrates() throws Exception {
        LicenceServer.start();
        Cameras.addBackCamera();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Gives the activity an accelerometer to register its rotation listener on; the listener
        // checks at the end count those registrations.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<ScannerExampleActivity> controller = Robolectric.buildActivity(ScannerExampleActivity.class).setup();
        ScannerExampleActivity activity = controller.get();

        BarcodeScanner scanner = ReflectionHelpers.getField(activity, "scanner");
        Thread decoder = ReflectionHelpers.getField(scanner, "decodeThread");
        assertTrue(decoder.isAlive());
        Object frameHandler = ReflectionHelpers.callInstanceMethod(decoder, "getHandler");
        // The format is a bit mask, so the ORed flags require the frame handler to decode VIN,
        // Data Matrix and QR together.
        assertEquals(Utility.FORMAT_VIN | Utility.FORMAT_DMTX | Utility.FORMAT_QR, (int) ReflectionHelpers.getField(frameHandler, "format"));

        CameraPreview preview = ReflectionHelpers.getField(scanner, "preview");
        // Offers the torch and fires the surface callbacks, which starts the preview, so hasTorch
        // below can be true.
        Camera camera = Cameras.previewWithTorch(preview);
        ShadowCamera shadowCamera = shadowOf(camera);
        Cameras.scanOneFrame(camera, scanner);

        assertTrue(activity.hasTorch());
        // The null argument stands in for the clicked view. Advancing the main looper 1.5 s runs
        // any delayed torch change before the flash mode is read.
        activity.toggleTorch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Completes the camera's pending autofocus with success before the second toggle.
        shadowCamera.invokeAutoFocusCallback(true, camera);
        activity.toggleTorch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // A sound id of 0 leaves Utility's static player null, so without the player set below
        // handleDecode would only vibrate.
        activity.setSound(0);
        assertNull(ReflectionHelpers.getStaticField(Utility.class, "player"));
        // Robolectric's MediaPlayer can't start a player without a source (a device only reports
        // an error), so the beep gets a source it knows.
        MediaPlayer beep = new MediaPlayer();
        // MediaInfo(200, 0) gives the source a 200 ms duration and no preparation delay, so
        // prepare() finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("beep"), new ShadowMediaPlayer.MediaInfo(200, 0));
        beep.setDataSource("beep");
        beep.prepare();
        // Installs the prepared player in Utility's static field, where handleDecode's vibrate()
        // looks for the beep.
        ReflectionHelpers.setStaticField(Utility.class, "player", beep);
        activity.handleDecode("1M8GDM9AXKP042788");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate() asks for a 200 ms vibration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // The dialog arrives asynchronously, so the test waits for it before reading its message.
        Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.ScanningUnavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Stopping the scan must end the decode thread, not just pause it.
        activity.stopScan();
        assertFalse(decoder.isAlive());
        controller.pause();
        // Pausing takes the preview out of its parent.
        assertNull(preview.getParent());
        controller.resume();
        // Resuming builds a new scanner instead of reusing the stopped one.
        assertNotSame(scanner, ReflectionHelpers.getField(activity, "scanner"));
        // Leaving the screen for good stops listening for rotation.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Only the full pause, stop and destroy unregisters the sensor listeners; the pause and
        // resume above kept them.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
