package com.talnovia.android.scanner.library;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.talnovia.vinscanner.Launch;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a back-facing Robolectric camera, and the surface and frame events a device would
 * send a scanner's preview.
 */
public final class Cameras {

    public static Camera.CameraInfo addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return info;
    }

    /**
     * Lets the preview's camera offer the torch, then creates and sizes its surface, which starts
     * the preview.
     */
    public static Camera previewWithTorch(CameraPreview preview) {
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Parameters parameters = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
            Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        }
        return camera;
    }

    /**
     * Hands the scanner one frame through the one-shot callback and waits until the scanner asks
     * the camera for the next one.
     */
    public static void scanOneFrame(Camera camera, BarcodeScanner scanner) throws InterruptedException {
        ShadowCamera shadowCamera = shadowOf(camera);
        shadowCamera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        camera.setOneShotPreviewCallback(null);
        Launch.waitFor(() -> ReflectionHelpers.getField(shadowCamera, "previewCallback") == scanner);
    }
}
