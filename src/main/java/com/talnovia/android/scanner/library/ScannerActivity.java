package com.talnovia.android.scanner.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This class provides a simplified way to deploy barcode scanning to an Android device. It allocates an instance
 * of {@link BarcodeScanner} that has all the code for scanning and instantiates the parent FrameLayout container
 * and {@link BarcodeScanner.BarcodeScannerCallback} so that it can communicate with that class. Use this sample code to get started:
 * <pre>
 *      public class YourActivity extends ScannerActivity {
 *          public void onCreate(Bundle savedInstanceState) {
 *              super.onCreate(savedInstanceState);
 *          }
 *
 *          {@code @}Override
 *          public void stopScan() {
 *              super.stopScan();
 *          }
 *
 *          {@code @}Override
 *          public void toggleTorch(View view) {
 *              super.toggleTorch(view);
 *          }
 *
 *          {@code @}Override
 *          public void handleDecode(String barcode) {
 *              // do something
 *          }
 *      }
 * </pre>
 */
public abstract class ScannerActivity extends Activity implements BarcodeScanner.BarcodeScannerCallback {
    private BarcodeScanner scanner;
    private DisplayOrientationListener controller;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        // The container must be the content view before the scanner adds its preview to it.
        scanner = new BarcodeScanner(this, container, this);
        controller = new DisplayOrientationListener(this, scanner, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause sets scanner to null, so a resume after a pause builds a new scanner and camera.
        if (scanner == null) {
            scanner = new BarcodeScanner(this, container, this);
            controller.setScanner(scanner);
        }
        // Starts the decoder thread and the scan loop; it has to run after the scanner is made.
        setFormat(Utility.FORMAT_VIN | Utility.FORMAT_DMTX | Utility.FORMAT_QR);
        scanner.resumePreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the preview and stops decoding; the activity later creates a new scanner instead
        // of reusing this one, and the orientation listener ignores rotations until then.
        scanner.stopPreview();
        scanner = null;
        controller.setScanner(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.disable();
    }

    /**
     * Begins a scan.
     */
    @Override
    public void startScan() {
        if (scanner != null) {
            scanner.startScan();
        }
    }

    /**
     * Stops a scan.
     */
    @Override
    public void stopScan() {
        if (scanner != null) {
            scanner.stopDecoding();
        }
    }

    /**
     * A way to change the format without resuming.
     *
     * @param format is one or more of the FORMAT_ constants from the {@link Utility} class
     */
    public void setFormat(int format) {
        if (scanner != null) {
            scanner.setFormat(format);
        }
    }

    /**
     * Adds a custom layout.
     *
     * @param id is the Android layout identifier
     */
    @Override
    public void addLayout(int id) {
        if (scanner != null) {
            scanner.inflateLayout(id);
        }
    }

    /**
     * Enables/disables the torch.
     *
     * @param view not used here
     */
    @Override
    public void toggleTorch(View view) {
        if (scanner != null) {
            scanner.toggleTorch();
        }
    }

    /**
     * Check for the torch.
     *
     * @return true if it has a torch
     */
    @Override
    public boolean hasTorch() {
        if (scanner == null) {
            return false;
        }
        return scanner.supportsTorch();
    }

    /**
     * Kick on the vibrator on a succesful scan.
     * Requires android.permission.VIBRATE in app manifest.
     */
    @Override
    public void vibrate() {
        Utility.vibrate(this);
    }

    /**
     * Sets audio feedback from a raw sound resource.
     * Set `id` to zero to disable the beep.
     *
     * @param id is the resource id
     */
    @Override
    public void setSound(int id) {
        Utility.setSound(this, id);
    }

    /**
     * This will be called whenever a barcode is scanned and there is something to work with.
     *
     * @param barcode is the scanned barcode value
     */
    @Override
    public abstract void handleDecode(String barcode);

    @Override
    public void torchToggled(boolean on) {
    }

    /**
     * Do not call this. Deprecated.
     *
     * @param key does nothing
     */
    @Deprecated
    public void setSDKKey(String key) {
    }
}
