/*
 * Extends the scanner library's fragment with an overlay holding a torch button and a keyboard
 * button, and forwards its events to the host activity. Decoded text from handleDecode and manual
 * entry requests go out through OnScannerFragmentInteractionListener, which the host must
 * implement or onAttach throws. While attached the host is held in landscape, and onDetach
 * releases it. The overlay is added once in onResume, and its click listeners are bound again on
 * each resume.
 */
package com.talnovia.vinscanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ScannerFragment
    extends com.talnovia.android.scanner.library.ScannerFragment
    implements View.OnClickListener {

    private Button lightButton;
    private Button keyboardButton;
    /**
     * True means the next click switches the torch icon to active; it flips after every click, so
     * the icon alternates starting from inactive.
     */
    private boolean isLight = true;

    private static ScannerFragment instance;
    private OnScannerFragmentInteractionListener mListener;

    public static ScannerFragment newInstance() {
        return new ScannerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the enter-VIN and torch items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.scanner, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // The torch toggle is left to the base class's toggleTorch; this code only swaps the icon.
        // First click: active icon and isLight false; second click: inactive icon and isLight
        // true.
        if (view == lightButton) {
            super.toggleTorch(view);
            if (isLight) {
                lightButton.setBackgroundResource(R.drawable.ic_light_active);
            } else {
                lightButton.setBackgroundResource(R.drawable.ic_light_inactive);
            }
            isLight = !isLight;
        }
        else if (view == keyboardButton) {
            // The icon stays active after the click; the host then swaps in the web view fragment
            // for manual entry.
            keyboardButton.setBackgroundResource(R.drawable.ic_keyboard_active);
            mListener.onEnterBarcodeClicked();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is added once and stays in the container; the listeners are bound again each
        // time the fragment comes back.
        if (getView().findViewById(R.id.lightButton) == null) {
            addLayout(R.layout.fragment_scanner);
        }
        lightButton = getView().findViewById(R.id.lightButton);
        keyboardButton = getView().findViewById(R.id.keyboardButton);
        lightButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnScannerFragmentInteractionListener) {
            mListener = (OnScannerFragmentInteractionListener) context;
            Activity activity = getActivity();
            if (activity != null) {
                // The host is locked to landscape while the scanner is attached, and onDetach
                // unlocks it.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnScannerFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The orientation lock is released before super.onDetach, while getActivity still returns
        // the host; mListener is then cleared.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_enter_vin:
                mListener.onEnterBarcodeClicked();
                return true;

            case R.id.action_toggle_torch:
                // Toggles as the light button does, so its icon follows the torch.
                onClick(lightButton);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleDecode(String vin) {
        // Hook the base class calls with decoded text; it is passed on as a VIN without checks.
        mListener.onScannedBarcode(vin);
    }

    public interface OnScannerFragmentInteractionListener {
        /**
         * Implemented by MainActivity, which switches to the web view for manual entry or shows
         * the scanned VIN's result.
         */
        void onEnterBarcodeClicked();

        void onScannedBarcode(String vin);
    }
}
