/*
 * Shows the camera preview on a SurfaceView and sets the Camera up for barcode frames. The
 * constructor applies focus and zoom, sorts the supported preview sizes and registers for surface
 * callbacks. When the surface is created, it is attached and the preview starts. When the surface
 * changes, the preview stops, display orientation, size and pixel format are recomputed, and the
 * preview restarts. When the surface is destroyed, the camera is stopped and released. The
 * previewing flag keeps start and stop from running twice, and each start arms one one-shot
 * preview callback to the scanner.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = CameraPreview.class.getName();

    private final BarcodeScanner scanner;
    private final SurfaceHolder holder;
    private final Camera camera;
    private final Camera.CameraInfo cameraInfo;
    private final Context context;

    /**
     * True from startPreview until stopPreview or surfaceDestroyed; both start and stop check it,
     * so repeated calls do nothing.
     */
    private boolean previewing;
    /**
     * Degrees last passed to Camera.setDisplayOrientation; 0 until updateDisplayOrientation runs.
     */
    private int displayOrientation;
    /**
     * Supported preview sizes, sorted in place by ascending width plus height.
     */
    private final List<Camera.Size> previewSizes;
    private Camera.Size previewSize;
    private int previewFormat;
    private boolean autoFocus;


    public CameraPreview(Context context, BarcodeScanner scanner, Camera camera, Camera.CameraInfo cameraInfo) {
        super(context);

        this.context = context;
        this.scanner = scanner;
        this.camera = camera;
        this.cameraInfo = cameraInfo;

        previewing = false;
        // Focus and zoom are set before any preview starts, and each writes its Parameters back to
        // the camera.
        setupFocusMode();
        setupZoom();
        previewSizes = camera.getParameters().getSupportedPreviewSizes();
        sortPreviewSizes();
        // Smallest size by width plus height; surfaceChanged replaces it with a size fitted to the
        // screen.
        previewSize = previewSizes.get(0);
        holder = initHolder();
        requestLayout();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    private SurfaceHolder initHolder() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Keeps the screen awake while this surface is shown.
        holder.setKeepScreenOn(true);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        return holder;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Only the holder set up in initHolder is handled; any other is logged and ignored.
        if (holder == this.holder) {
            try {
                // The surface is attached before startPreview so frames have somewhere to render.
                camera.setPreviewDisplay(this.holder);
                startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "surfaceCreated called with a non-matching holder. I don't think this should happen");
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder == this.holder) {
            //stop previous
            stopPreview();

            //set display orientation
            updateDisplayOrientation();

            //set preview size
            try {
                // Size follows the screen aspect ratio, and format follows the preferred list in
                // Utility. If any step throws, the exception is printed and the preview stays
                // stopped.
                previewSize = chooseFrameSize(width, height);

                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                previewFormat = choosePreviewFormat(parameters);
                parameters.setPreviewFormat(previewFormat);
                camera.setParameters(parameters);

                //start at new size
                startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void startPreview() {
        if (!previewing) {
            camera.startPreview();
            // Armed after starting, so the scanner gets only the next frame and must be armed
            // again for more.
            camera.setOneShotPreviewCallback(scanner);
            previewing = true;
        }
    }

    private void stopPreview() {
        if (previewing) {
            previewing = false;
            // Cleared before stopping so no further frame reaches the scanner.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * Returns the first entry of Utility.PreferredPreviewFormats that the camera supports, in list
     * order. If none is supported, the first preferred entry is returned anyway.
     */
    private int choosePreviewFormat(Camera.Parameters parameters) {
        int chosenFormat = Utility.PreferredPreviewFormats[0];

        List<Integer> formats = parameters.getSupportedPreviewFormats();

        //print out available formats
        for (Integer format : formats) {
            Log.i(TAG, "Supported preview format: " + format);
        }

        for (int i = 0; i < Utility.PreferredPreviewFormats.length; i++) {
            if (formats.contains(Utility.PreferredPreviewFormats[i])) {
                chosenFormat = Utility.PreferredPreviewFormats[i];
                break;
            }
        }

        Log.i(TAG, "Selected preview format: " + chosenFormat);

        return chosenFormat;
    }


    public void updateDisplayOrientation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // it is the amount a display is rotated away from its natural orientation
        int rotation = display.getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;

            default:
                // Any other multiple of 90 is normalized; for example -90 becomes (-90 + 360) %
                // 360 = 270. Values not divisible by 90 are rejected.
                if (rotation % 90 == 0) {
                    rotation += 360;
                    degrees = rotation % 360;
                } else {
                    throw new IllegalArgumentException("Bad rotation: "
                            + rotation);
                }
        }

        Log.i(TAG, "Display at orientation: " + degrees);

        // The result below is (camera + 360 - display) % 360, and adding 360 keeps it
        // non-negative. Camera 90 with display 0 gives 90; camera 270 with display 90 gives 180.
        int camOrientation = cameraInfo.orientation;

        Log.i(TAG, "Camera at orientation: " + camOrientation);


        // compensate the difference between screen orientation and camera orientation
        int result = (camOrientation + 360 - degrees) % 360;

        Log.i(TAG, "Setting display orientation: " + result);

        displayOrientation = result;
        camera.setDisplayOrientation(result);
    }


    /**
     * Prefers FOCUS_MODE_AUTO, then FOCUS_MODE_CONTINUOUS_PICTURE; autoFocus is true only when
     * FOCUS_MODE_AUTO is chosen.
     */
    private void setupFocusMode() {
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        autoFocus = false;
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            Log.i(TAG, "Setting up for FOCUS_MODE_AUTO");
            autoFocus = true;
            // set the focus mode
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            Log.i(TAG, "Setting up for FOCUS_MODE_CONTINUOUS_PICTURE");
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            Log.i(TAG, "Device reports no supported autofocus modes");
        }

        // Parameters are written back in every branch, even when no mode was set.
        camera.setParameters(params);
    }

    private void setupZoom() {
        Camera.Parameters params = camera.getParameters();

        if (params.isZoomSupported()) {
            int level = findZoomLevel(params);
            Log.i(TAG, "Setting zoom level " + level);
            params.setZoom(level);
        } else {
            Log.i(TAG, "Device reports zoom is not supported");
        }

        camera.setParameters(params);
    }

    /**
     * Zoom ratios are in hundredths, so 102 means 1.02x. Checks indexes 0 to getMaxZoom()-1 and
     * returns the first whose ratio reaches 102, or 0 if none does. Ratios 100, 103, 110 give
     * index 1.
     */
    private int findZoomLevel(Camera.Parameters params) {
        List<Integer> ratios = params.getZoomRatios();

        for (int i = 0; i < params.getMaxZoom(); i++) {
            int ratio = ratios.get(i);
            if (ratio >= 102) {
                return i;
            }
        }

        return 0;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // After release this Camera object cannot be used for preview again.
        previewing = false;
        camera.stopPreview();
        camera.release();
    }

    /**
     * The comparator sums the width and height differences, giving ascending width plus height.
     * For 640x480 against 1280x720: (640-1280)+(480-720) = -880, so 640x480 comes first.
     */
    private List<Camera.Size> sortPreviewSizes() {
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return compareSizes(o1, o2);
            }

            public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
                int s1 = lhs.width - rhs.width;
                int s2 = lhs.height - rhs.height;
                return s1 + s2;
            }

        });

        //report available frame sizes
        for (Camera.Size size : previewSizes) {
            Log.i(TAG, "Available preview size: " + size.width + "x" + size.height);
        }

        return previewSizes;
    }

    /**
     * Starts from the last size, the largest, and switches to any size at least 800 wide whose
     * aspect ratio is as close or closer to the screen's and whose width is nearer 800. Screen
     * 1920x1080 (1.78) with sizes 640x480, 1280x720, 1920x1080: start at 1920x1080, delta 0,
     * excess 1120. 640x480 is skipped as under 800. 1280x720 has delta 0 and excess 480, so it is
     * chosen.
     */
    private Camera.Size chooseFrameSize(int width, int height) {
        final int targetSize = 800;

        ScreenMetrics metrics = getScreenMetrics();
        // The starting size skips the 800 check, so it is returned when no other size qualifies.
        Camera.Size current = previewSizes.get(previewSizes.size() - 1);
        double currentAspect = aspectRatio(current.width,current.height);
        int currentSize = current.width - targetSize;
        double currentDelta = Math.abs(metrics.aspectRatio - currentAspect);

        for (Camera.Size candidate : previewSizes) {
            double candidateAspect = aspectRatio(candidate.width, candidate.height);
            int candidateSize = candidate.width - targetSize;
            if (candidateSize < 0) {
                continue;
            }

            double candidateDelta = Math.abs(metrics.aspectRatio - candidateAspect);
            if (candidateDelta <= currentDelta) {
                if (candidateSize < currentSize) {
                    current = candidate;
                    currentDelta = candidateDelta;
                    currentSize = candidateSize;
                }
            }
        }

        Log.i(TAG, "Using frame size " + current.width + "x" + current.height);

        return current;
    }

    private ScreenMetrics getScreenMetrics() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return new ScreenMetrics(size.x, size.y);
    }

    /**
     * Long side over short side, so the ratio is at least 1 and the same in portrait and
     * landscape; 1080x1920 gives 1.78.
     */
    private double aspectRatio(int width, int height) {
        return (double) Math.max(width,height) / Math.min(width,height);
    }

    /**
     * Default display size in pixels, with its aspect ratio computed once when built.
     */
    private class ScreenMetrics {
        public int width;
        public int height;
        public double aspectRatio;

        public ScreenMetrics(int width, int height) {
            this.width = width;
            this.height = height;
            this.aspectRatio = aspectRatio(width, height);
        }
    }
}
