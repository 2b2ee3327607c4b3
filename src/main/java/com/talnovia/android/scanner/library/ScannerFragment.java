package com.talnovia.android.scanner.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * This class provides a simplified way to deploy barcode scanning to any Activity that hosts a Fragment.
 * It allocates an instance of {@link BarcodeScanner} that has all the code for scanning and instantiates the parent FrameLayout container
 * and {@link BarcodeScanner.BarcodeScannerCallback} so that it can communicate with that class. Use this sample code to get started within
 * your activity file
 * <pre>
 *     // /app/res/your-layout.xml
 *     // Requires a container node that has the created matching R.id.ScannerFragment as shown below
 *      &lt;LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
 *                    xmlns:tools="http://schemas.android.com/tools" android:layout_width="match_parent"
 *                     android:layout_height="match_parent" tools:context="com.talnovia.android.scanner.library.test.MainActivity"&gt;
 *
 *          &lt;FrameLayout android:id="@+id/ScannerFragment"
 *                      android:layout_width="400dp" android:layout_height="400dp"
 *                      android:layout_centerHorizontal="true"
 *                      android:layout_below="@+id/textView"
 *                      android:layout_marginTop="45dp"/&gt;
 *      &lt;/LinearLayout&gt;
 *
 *
 *      public class YourActivity extends AppCompatActivity {
 *          public void onCreate(Bundle savedInstanceState) {
 *              super.onCreate(savedInstanceState);
 *              setContentView(R.layout.activity_main);
 *          }
 *
 *          {@code @}Override
 *          protected void onStart() {
 *              super.onStart();
 *
 *              // Initialize fragment
 *              ScannerFragment scannerFragment = new ScannerFragment();
 *              FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
 *              transaction.replace(R.id.ScannerFragment, scannerFragment);
 *              transaction.commit();
 *          }
 *
 *          public void onResume() {
 *              super.onResume();
 *          }
 *      }
 * </pre>
 */
public class ScannerFragment extends Fragment implements BarcodeScanner.BarcodeScannerCallback {
    private BarcodeScanner scanner;
    private DisplayOrientationListener controller;
    private FrameLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.container = new FrameLayout(getActivity().getBaseContext());
        this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // scanner is still null here, and startScanner supplies it through setScanner.
        controller = new DisplayOrientationListener(getContext(), scanner, getActivity());
        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume makes a new scanner, which pairs with onPause clearing it.
        startScanner();
    }

    private void startScanner() {
        scanner = new BarcodeScanner(getActivity(), container, this);
        // Starts a decoder thread for VIN, Data Matrix and QR together.
        scanner.setFormat(Utility.FORMAT_VIN | Utility.FORMAT_DMTX | Utility.FORMAT_QR);
        controller.setScanner(scanner);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume has run, because scanner is null until then.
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

    @Override
    public void torchToggled(boolean on) {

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
     * Kick on the vibrator on a succesful scan.
     * Requires android.permission.VIBRATE in app manifest.
     */
    @Override
    public void vibrate() {
        Utility.vibrate(getActivity());
    }

    /**
     * Sets audio feedback from a raw sound resource.
     * Set `id` to zero to disable the beep.
     *
     * @param id is the resource id
     */
    @Override
    public void setSound(int id) {
        Utility.setSound(getActivity(), id);
    }

    /**
     * This will be called whenever a barcode is scanned and there is something to work with.
     *
     * @param barcode is the scanned barcode value
     */
    @Override
    public void handleDecode(String barcode) {
        // to be overriden
    }
}
