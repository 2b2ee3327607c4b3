package com.talnovia.android.scanner.library;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

    @Test
    public void previewTakesTheScreensAspectNearest800WideAndThePreferredFormat() {
        RuntimeEnvironment.setQualifiers("w1280dp-h960dp-mdpi");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "640x480,1920x1080,1024x768,1280x720");
        parameters.set("preview-format-values", "jpeg,yuv420p");
        camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), null, camera, info);

        changeSurface(preview);
        assertEquals(1024, camera.getParameters().getPreviewSize().width);
        assertEquals(768, camera.getParameters().getPreviewSize().height);
        assertEquals(ImageFormat.YV12, camera.getParameters().getPreviewFormat());

        camera.getParameters().set("preview-format-values", "yuv420p,yuv420sp");
        changeSurface(preview);
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
    }

    @Test
    public void portraitFramesAreTransposedLuminanceOnly() {
        FrameHandler handler = new FrameHandler(null, null, Utility.FORMAT_VIN);
        byte[] frame = {1, 2, 3, 4, 5, 6, 9, 9, 9};
        byte[] rotated = ReflectionHelpers.callInstanceMethod(handler, "rotate",
            ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 2));
        assertArrayEquals(new byte[]{1, 4, 2, 5, 3, 6, 0, 0, 0}, rotated);
    }

    private static void changeSurface(CameraPreview preview) {
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 0, 1280, 960);
        }
    }
}
