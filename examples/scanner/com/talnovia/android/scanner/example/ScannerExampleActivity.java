package com.talnovia.android.scanner.example;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.talnovia.android.scanner.library.DataMatrixLaserView;
import com.talnovia.android.scanner.library.LaserView;
import com.talnovia.android.scanner.library.ScannerActivity;

/**
 * The scanner library as another app uses it: a ScannerActivity with a LaserView and a
 * DataMatrixLaserView over the preview, which beeps and vibrates on each decoded barcode.
 */
public class ScannerExampleActivity extends ScannerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(new LaserView(this, null), fill);
        addContentView(new DataMatrixLaserView(this, null), fill);
    }

    @Override
    public void handleDecode(String barcode) {
        Log.i("ScannerExample", "Decoded " + barcode);
        // plays the sound, if one is set, and vibrates
        vibrate();
    }
}
