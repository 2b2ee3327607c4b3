package com.talnovia.android.scanner.library;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnovia.android.scanner.library.service.KeyBytesProvider;
import com.talnovia.android.scanner.library.service.KeyCheckerListener;
import com.talnovia.android.scanner.library.service.LicenseKeyChecker;

import java.util.List;

/**
 * This class controls barcode scanning. It adds a {@link CameraPreview} instance to the given container
 * and controls things from there. It is also the target for the camera callbacks and keeps the running
 * state of itself and the {@link DecoderThread} up to date when the torch is turned on or off and when
 * scans are started or stopped.
 */
public class BarcodeScanner implements Camera.AutoFocusCallback, Camera.PreviewCallback, KeyCheckerListener {
    private static final String LOG_TAG = BarcodeScanner.class.getName();
    private final Context context;
    private final ViewGroup container;
    private final BarcodeScannerCallback callback;
    private final LicenseKeyChecker keyChecker;
    private Camera camera;
    private CameraPreview preview;
    private DecoderThread decodeThread;
    private ScanHandler resultHandler;
    private Camera.CameraInfo cameraInfo;
    private int format;
    private boolean scanning;
    private boolean torchOn;
    private boolean focusing;
    private boolean torchPending;

    public ScanHandler getResultHandler() {
        return resultHandler;
    }

    public int getOrientation() {
        return preview.getDisplayOrientation();
    }

    /**
     * Allocates and initializes a new scanner.
     *
     * @param context   is the {@link Context}
     * @param container is where to put the {@link CameraPreview}
     * @param cb        is the {@link BarcodeScannerCallback} for managing the scanning state
     */
    public BarcodeScanner(Context context, ViewGroup container, BarcodeScannerCallback cb) {
        this.context = context;
        this.container = container;
        callback = cb;
        format = ImageFormat.NV21;
        torchOn = false;
        focusing = false;
        torchPending = false;
        keyChecker = new LicenseKeyChecker(context, this);
        keyChecker.checkLicense();
        camera = openCamera();
        resultHandler = new ScanHandler(this);
        if (camera != null) {
            preview = new CameraPreview(context, this, camera, cameraInfo);
            container.addView(preview, 0);
        } else {
            preview = null;
        }
    }

    /**
     * Opens the camera.
     *
     * @return the camera, if allocated properly, else null
     */
    public Camera openCamera() {
        Camera camera = null;
        try {
            camera = openBackCamera();
        } //Attempt to get a Camera instance
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return camera;
    }

    /**
     * Attempt to resume the preview.
     */
    public void resumePreview() {
        if (preview != null) {
            preview.updateDisplayOrientation();
        }
    }

    /**
     * Walks camera ids from highest to lowest and opens the first back-facing one; cameraInfo is
     * left describing the camera that was opened, and CameraPreview reads it.
     */
    private Camera openBackCamera() {
        cameraInfo = null;
        // show error if no cameras found
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            Log.e(LOG_TAG, context.getString(R.string.NoCameras));
            return null;
        }
        // search backwards to find first non-frontfacing camera
        while (numberOfCameras > 0) {
            numberOfCameras--;
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(numberOfCameras, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Camera.open(numberOfCameras);
            }
        }
        // could not open back camera
        Log.e(LOG_TAG, context.getString(R.string.NoBackFacingCamera));
        // Falls back to camera 0 when no camera faces back, while cameraInfo still describes the
        // last camera checked, which is id 0.
        return Camera.open(0);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decodeThread == null || preview == null) {
            return;
        }
        // Width and height travel in arg1 and arg2; FrameHandler swaps them after it rotates a
        // frame for a portrait display.
        Message message = Message.obtain(decodeThread.getHandler(), Utility.MSG_PREVIEW_FRAME, preview.getPreviewSize().width, preview.getPreviewSize().height, data);
        message.sendToTarget();
    }

    @Override
    public void statusChanged(KeyBytesProvider source, KeyBytesProvider.LicenseStatus status) {
        // Only status changes from this scanner's own key checker are handled; others are ignored.
        if (source == keyChecker) {
            if (status == KeyBytesProvider.LicenseStatus.Invalid || status == KeyBytesProvider.LicenseStatus.Unknown) {
                showUnavailableDialog();
            }
            // Runs for every status, not only failures, so the attribution shows as soon as the
            // flag is known.
            showPoweredBy();
        }
    }

    private void showUnavailableDialog() {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.ScanningUnavailable).setPositiveButton(R.string.Okay, null).show();
    }

    /**
     * Shows the attribution link when the license checker's flag is set.
     */
    private void showPoweredBy() {
        // May run more than once, from a status change and from every inflateLayout call, and each
        // run adds another wrapper.
        if (keyChecker.isFlagSet() == true) {
            RelativeLayout wrapper = new RelativeLayout(context);
            ViewGroup.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(wrapper, wrapperParams);
            TextView poweredBy = new TextView(context);
            String text = "VIN scanning by <a href=\"http://scannervendor.example/\">scannervendor.example</a>";
            poweredBy.setText(Html.fromHtml(text));
            poweredBy.setTextSize(12);
            poweredBy.setLinkTextColor(0xFF00A7A0);
            poweredBy.setMovementMethod(LinkMovementMethod.getInstance());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(5, 0, 0, 5);
            wrapper.addView(poweredBy, layoutParams);
            // Keeps the attribution above the preview and any overlays added before it.
            wrapper.bringToFront();
        }
    }

    /**
     * Add an Android overlay layout to your camera preview.
     *
     * @param id is the layout id resource
     */
    public void inflateLayout(int id) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(id, null);
        container.addView(view);
        showPoweredBy();
    }

    /**
     * Set the format for the type of barcodes to be scanned for. This starts a new {@link DecoderThread}
     * with either the previous format or the new format if it's being changed.
     *
     * @param value is one or more of the FORMAT_ constants from the {@link Utility} class
     */
    public void setFormat(int value) {
        // Zero or negative values are ignored, so the current decoder thread keeps running.
        if (value > 0) {
            // The old thread must stop and be joined before a new one starts, so that two threads
            // never get frames at once.
            stopDecoding();
            format = value;
            decodeThread = new DecoderThread(this, keyChecker, format);
            decodeThread.start();
            // Restarts scanning with the new format; startScan then asks for a frame because
            // decodeThread is now set.
            startScan();
        }
    }

    /**
     * Removes the preview from the container and stops decoding.
     */
    public void stopPreview() {
        container.removeView(preview);
        stopDecoding();
        camera = null;
        preview = null;
    }

    /**
     * Starts a scan.
     */
    public void startScan() {
        scanning = true;
        updateTorch();
        // Without a decoder thread, setFormat creates one and calls back into this method, which
        // then asks for a frame.
        if (decodeThread == null) {
            setFormat(format);
        } else {
            requestPreviewFrame();
        }
    }

    /**
     * Toggles the torch now, or marks it to be toggled on the next focus cycle if the preview uses auto focus.
     */
    public void toggleTorch() {
        // With auto focus, the change waits until no focus is running; updateTorch applies it on a
        // later cycle.
        if (preview.isAutoFocus()) {
            torchPending = true;
        } else {
            toggleTorchMode();
        }
    }

    /**
     * Toggles a pending torch change if possible; otherwise a call to requestAutoFocus is made
     * so that it can be done on the next go-round.
     */
    public void updateTorch() {
        if (canToggleTorch()) {
            toggleTorchMode();
        } else {
            requestAutoFocus();
        }
    }

    private boolean canToggleTorch() {
        // Only a pending request is acted on, and never during an auto focus, which could clash
        // with the parameter change.
        return supportsTorch() && !focusing && torchPending;
    }

    private void toggleTorchMode() {
        if (camera != null && supportsTorch()) {
            torchPending = false;
            Camera.Parameters parameters = camera.getParameters();
            torchOn = !torchOn;
            if (torchOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
            callback.torchToggled(torchOn);
        }
        // Always runs, even with no torch, so the focus and frame loop keeps going.
        requestAutoFocus();
    }

    private void requestAutoFocus() {
        if (preview != null) {
            if (preview.isPreviewing()) {
                // Cleared in onAutoFocus; it blocks torch changes while focus is running.
                focusing = true;
                camera.autoFocus(this);
            } else {
                // When not previewing, the focus step is skipped but the delayed MSG_AUTO_FOCUS is
                // still posted, so the loop is not lost.
                onAutoFocus(false, camera);
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        focusing = false;
        Message message = resultHandler.obtainMessage(Utility.MSG_AUTO_FOCUS);
        // The next focus cycle is scheduled 1.5 seconds later through the result handler.
        resultHandler.sendMessageDelayed(message, 1500L);
    }

    /**
     * Determine if the device can toggle the torch.
     *
     * @return true if the flash mode contains the torch mode
     */
    public boolean supportsTorch() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null on devices with no flash.
        if (modes == null) {
            return false;
        }
        return modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Stops the current decode thread and waits for it to finish.
     */
    public void stopDecoding() {
        // Cleared first so a result that arrives during shutdown is not passed to the callback.
        scanning = false;
        if (decodeThread != null) {
            Message.obtain(decodeThread.getHandler(), Utility.MSG_SCAN_STOP).sendToTarget();
            try {
                decodeThread.join();
                // On interrupt, decodeThread is kept, and a later setFormat sends another stop to
                // it.
                decodeThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the scanner is scanning, stops decoding and passes the barcode to the callback.
     *
     * @param barcode is the barcode to handle
     */
    public void onDecodeResult(String barcode) {
        if (scanning) {
            // Decoding stops before the callback runs, so each scan delivers at most one result.
            stopDecoding();
            callback.handleDecode(barcode);
        }
    }

    /**
     * Requests a single new camera frame while scanning.
     */
    public void requestPreviewFrame() {
        if (camera != null && scanning) {
            try {
                // One frame at a time: another must be requested after each decode, which keeps
                // frames from piling up on the decoder thread.
                camera.setOneShotPreviewCallback(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This callback is how the scanner communicates to the activity.
     */
    public interface BarcodeScannerCallback {
        void startScan();

        void stopScan();

        void toggleTorch(View view);

        boolean hasTorch();

        void setSound(int id);

        void vibrate();

        void addLayout(int id);

        void torchToggled(boolean on);

        void handleDecode(String barcode);
    }
}
