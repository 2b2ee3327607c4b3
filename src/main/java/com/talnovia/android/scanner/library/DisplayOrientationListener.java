/*
 * Watches orientation sensor events and asks the scanner to resume its preview when the default
 * display's rotation differs from the last one seen. The sensor angle is not used; only
 * Display.getRotation is compared.
 */
package com.talnovia.android.scanner.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public class DisplayOrientationListener extends OrientationEventListener {
    private Activity activity;
    private BarcodeScanner scanner;
    private int lastRotation;

    public DisplayOrientationListener(Context context, BarcodeScanner scanner, Activity activity) {
        super(context);

        // Starts at 0, ROTATION_0, so the first event while rotated also triggers a resume.
        this.lastRotation = 0;
        this.scanner = scanner;
        this.activity = activity;

        // Events start arriving as soon as the listener is built.
        enable();
    }

    public void setScanner(BarcodeScanner scanner) {
        this.scanner= scanner;
    }

    @Override
    public void onOrientationChanged(int angle) {
        // Events are dropped while no scanner is set.
        if (scanner == null) return;

        WindowManager wm = activity.getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();

        if (rotation != lastRotation) {
            Log.i("scanlib", "orientation changed!");
            scanner.resumePreview();
        }

        lastRotation = rotation;
    }
}
