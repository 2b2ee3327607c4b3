/*
 * Checks three rules of the scanner library through its package-private members. A surface change
 * makes the preview pick a size and format. FrameHandler's private rotate, reached by reflection,
 * turns a portrait frame. The laser views draw their lines only after a few draws. Each test
 * builds its own objects, so no state carries between them.
 */
package com.talnovia.android.scanner.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

    @Test
    public void previewTakesTheScreensAspectNearest800WideAndThePreferredFormat() {
        // A 1280 by 960 dp screen at mdpi is 1280 by 960 px, a 4:3 aspect.
        RuntimeEnvironment.setQualifiers("w1280dp-h960dp-mdpi");
        Camera.CameraInfo info = Cameras.addBackCamera();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Of these sizes only 640x480 and 1024x768 are 4:3; the assertions expect 1024x768.
        parameters.set("preview-size-values", "640x480,1920x1080,1024x768,1280x720");
        // In Camera.Parameters "yuv420p" is ImageFormat.YV12 and "yuv420sp" is NV21; jpeg is never
        // expected to be picked.
        parameters.set("preview-format-values", "jpeg,yuv420p");
        camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), null, camera, info);

        changeSurface(preview);
        assertEquals(1024, camera.getParameters().getPreviewSize().width);
        assertEquals(768, camera.getParameters().getPreviewSize().height);
        assertEquals(ImageFormat.YV12, camera.getParameters().getPreviewFormat());

        // With both YUV layouts offered the preview must prefer NV21 over YV12.
        camera.getParameters().set("preview-format-values", "yuv420p,yuv420sp");
        changeSurface(preview);
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
    }

    @Test
    public void portraitFramesAreTransposedLuminanceOnly() {
        FrameHandler handler = new FrameHandler(null, null, Utility.FORMAT_VIN);
        // A frame 3 pixels wide and 2 high: 6 luminance bytes (rows 1 2 3 and 4 5 6) followed by 3
        // chroma bytes.
        byte[] frame = {1, 2, 3, 4, 5, 6, 9, 9, 9};
        byte[] rotated = ReflectionHelpers.callInstanceMethod(handler, "rotate",
            ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 2));
        // Transposing the rows gives the columns 1 4, 2 5 and 3 6; the chroma bytes come back as
        // zeros and the length stays 9.
        assertArrayEquals(new byte[]{1, 4, 2, 5, 3, 6, 0, 0, 0}, rotated);
    }

    @Test
    public void laserViewsPulseTheirLinesAcrossTheMiddleOfTheBand() {
        LaserView laser = new LaserView(RuntimeEnvironment.getApplication(), null);
        int x = laser.width / 2;
        int y = laser.height / 2;
        assertTrue(y > laser.frame.top && y < laser.frame.bottom);
        // The first draw leaves the band clear; by the fourth draw the line is lit from near the
        // left edge to near the right.
        assertEquals(0, drawn(laser, 1).getPixel(10, y));
        Bitmap bitmap = drawn(laser, 4);
        assertEquals(laser.laserColor, bitmap.getPixel(10, y));
        assertEquals(laser.laserColor, bitmap.getPixel(laser.width - 10, y));
        // A pixel just past 7/15 of the width is clear, so the line has a gap, while the centre
        // column is lit up to width / 62 - 1 pixels above the middle.
        assertEquals(0, bitmap.getPixel(laser.width * 7 / 15 + 2, y));
        assertEquals(laser.laserColor, bitmap.getPixel(x, y - laser.width / 62 + 1));

        DataMatrixLaserView dataMatrix = new DataMatrixLaserView(RuntimeEnvironment.getApplication(), null);
        // len is a twelfth of the frame's width; the lit pixels at (x - len, y - len + 1) and (x +
        // len, y + len - 1) show a diagonal stroke through the centre.
        int len = dataMatrix.frame.width() / 12;
        assertEquals(0, drawn(dataMatrix, 1).getPixel(10, y));
        bitmap = drawn(dataMatrix, 4);
        assertEquals(dataMatrix.laserColor, bitmap.getPixel(10, y));
        assertEquals(dataMatrix.laserColor, bitmap.getPixel(x - len, y - len + 1));
        assertEquals(dataMatrix.laserColor, bitmap.getPixel(x + len, y + len - 1));
        assertEquals(0, bitmap.getPixel(x - len + 3, y));
        assertEquals(dataMatrix.laserColor, bitmap.getPixel(x, y - 2));
    }

    /**
     * Draws the view the given number of times and returns the last drawing.
     */
    private static Bitmap drawn(ViewfinderView view, int times) {
        // Each draw gets a fresh bitmap, so the result shows only the last frame and no lines left
        // from earlier draws.
        Bitmap bitmap = null;
        for (int i = 0; i < times; i++) {
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /**
     * Reports a 1280 by 960 surface to every registered callback, which makes the preview choose
     * its size and format again.
     */
    private static void changeSurface(CameraPreview preview) {
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 0, 1280, 960);
        }
    }
}
