/*
 * Hosts the app's screen: a content panel that swaps between a web view fragment, a native scanner
 * fragment and a VIN entry fragment, plus a navigation bar with account, scan and history buttons.
 * It relays between the scanner and the shared GlobalWebView; a decoded VIN moves the panel to the
 * web view and shows the result, and web page route changes move the selected button. It also
 * requests location and camera permissions, starts and stops location tracking with resume and
 * pause, forwards camera and gallery results to the registered ImageAttacher, and runs the Google
 * Play subscription purchase. The static instance and imageAttacher fields are shared with
 * ImageAttacher.
 */
package com.talnovia.vinscanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

public class MainActivity
    extends AppCompatActivity
    implements
        ValueCallback<String>,
        EnterVINFragment.OnEnterVINFragmentInteractionListener,
        WebViewFragment.OnWebViewFragmentInteractionListener,
        ScannerFragment.OnScannerFragmentInteractionListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        ISubscriptionContext {

    /**
     * Bundle keys for the selected button's view id and the navigation visibility across
     * recreation.
     */
    public static final String EXTRA_SELECTED_BUTTON_ID = "MainActivity.SelectedButtonId";
    public static final String EXTRA_SHOW_NAVIGATION = "MainActivity.ShowNavigation";
    /**
     * Permission request codes; onRequestPermissionsResult acts only on ImageAttacher's camera
     * code, so results for these two go no further than the superclass.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_CAMERA = 2;

    private View navigationLayout;

    private Button accountButton;
    private Button scanButton;
    private Button historyButton;
    private Button selectedButton;
    private boolean showNavigation;

    /**
     * Static so the ImageAttacher constructor can register itself; activity results are routed to
     * whichever attacher registered last.
     */
    private static ImageAttacher imageAttacher;

    public MainActivity() {
        super();
    }

    public static void setImageAttacher(ImageAttacher attacher) {
        imageAttacher = attacher;
    }

    @SuppressLint("StaticFieldLeak")
    private static MainActivity instance;
    /**
     * Returns the activity assigned at the end of onCreate, so during the first onCreate it is
     * still null.
     */
    public static Activity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigationLayout = findViewById(R.id.navigationLayout);
        accountButton = findViewById(R.id.accountButton);
        scanButton = findViewById(R.id.scanButton);
        historyButton = findViewById(R.id.historyButton);
        GlobalWebView.getInstance(this);
        // On recreation the FragmentManager restores the fragment that was shown, so the web view
        // fragment is only loaded on a fresh start.
        if (savedInstanceState == null) {
            loadWebViewFragment();
        }
        presentNavigation();
        instance = this;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }

    /**
     * getInt yields 0 when no button was saved, and the check skips the lookup then; onResume
     * later applies the restored selection.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        int button = savedInstanceState.getInt(EXTRA_SELECTED_BUTTON_ID);
        if (button > 0) {
            selectedButton = findViewById(button);
        }
        showNavigation = savedInstanceState.getBoolean(EXTRA_SHOW_NAVIGATION);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only written when a button is selected, which is what makes the 0 default meaningful on
        // restore.
        if (selectedButton != null) {
            state.putInt(EXTRA_SELECTED_BUTTON_ID, selectedButton.getId());
        }
        state.putBoolean(EXTRA_SHOW_NAVIGATION, showNavigation);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationManager.getInstance().stopTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalWebView.getInstance(this).setInteractionListener(this);
        // The bar is hidden only when the web view is on its startup route and no scanner fragment
        // is present; the scanner being shown keeps it visible even on the startup route.
        showNavigation = !GlobalWebView.getInstance().isStartupRoute() || isPresentingScanFragment();
        presentNavigation();
        // Passing null, as on a fresh start, lets selectButton choose a button from the web view's
        // current route.
        selectButton(selectedButton);
        // Both permissions are requested on every resume while missing; requestPermission asks
        // only when no rationale should be shown, so in that case nothing is requested.
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        requestPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA);
        // If location permission is not granted yet, LocationManager returns without tracking and
        // the next resume tries again.
        LocationManager.getInstance().startTracking(this);
        ApplicationDelegate.setSubscriptionContext(this);
    }

    private boolean isPresentingScanFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ScannerFragment");
        return fragment != null;
    }

    private void requestPermission(String permissionString, int permissionRequestId) {
        if (ContextCompat.checkSelfPermission(this, permissionString)
            != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{permissionString},
                    permissionRequestId);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the request is cancelled, the results array is empty.
        if (requestCode == ImageAttacher.IMAGE_ATTACHER_CAMERA_PERMISSION_REQUEST_ID && grantResults.length > 0) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (imageAttacher != null) {
                imageAttacher.onCameraPermissionRequestCompleted(granted);
            }
        }
    }

    /**
     * Selects the button, shows the web view fragment and runs the page's loadRoute function in
     * the current page through a javascript: URL; clickHistory does the same with another route.
     */
    public void clickAccount(View view) {
        selectButton(view);
        loadWebViewFragment();
        GlobalWebView.getInstance().getWebView().loadUrl("javascript:loadRoute('account')");
    }

    public void clickScan(View view) {
        selectButton(view);
        loadScannerFragment();
    }

    public void clickHistory(View view) {
        selectButton(view);
        loadWebViewFragment();
        GlobalWebView.getInstance().getWebView().loadUrl("javascript:loadRoute('myScans')");
    }

    /**
     * With a null view the button follows the web view route: the account route picks account, the
     * history route picks history, and any other route also picks account. The scan button is
     * disabled while selected, so tapping it again does nothing.
     */
    private void selectButton(View view) {
        selectedButton = (Button)view;
        if (selectedButton == null) {
            selectedButton = GlobalWebView.getInstance().getRoute().equals(GlobalWebView.AccountRoute) ? accountButton : GlobalWebView.getInstance().getRoute().equals(GlobalWebView.HistoryRoute) ? historyButton : accountButton;
        }
        accountButton.setSelected(selectedButton == accountButton);
        scanButton.setSelected(selectedButton == scanButton);
        historyButton.setSelected(selectedButton == historyButton);
        scanButton.setEnabled(selectedButton != scanButton);
    }

    private void loadEnterVINFragment() {
        Fragment fragment = findFragmentByTag("EnterVINFragment");
        fragment = fragment == null ? EnterVINFragment.newInstance() : fragment;
        loadFragment(fragment, "EnterVINFragment");
    }

    private void loadScannerFragment() {
        Fragment fragment = findFragmentByTag("ScannerFragment");
        fragment = fragment == null ? ScannerFragment.newInstance() : fragment;
        loadFragment(fragment, "ScannerFragment");
    }

    private void loadWebViewFragment() {
        Fragment fragment = findFragmentByTag("WebViewFragment");
        fragment = fragment == null ? WebViewFragment.newInstance() : fragment;
        loadFragment(fragment, "WebViewFragment");
    }

    /**
     * The load methods reuse a fragment found under its tag and create a new one only when none
     * exists.
     */
    private Fragment findFragmentByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(tag);
    }

    private void loadFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // replace removes whatever fragment is in contentPanel; commit schedules the swap on the
        // main thread instead of running it at once.
        tx.replace(R.id.contentPanel, fragment, tag);
        tx.commit();
    }

    @Override
    public void onEnterStartupMode() {
        // runOnUiThread runs at once on the UI thread or posts there otherwise, so the visibility
        // change always happens on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.showNavigation = false;
                MainActivity.this.presentNavigation();
            }
        });
    }

    @Override
    public void onExitStartupMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.showNavigation = true;
                MainActivity.this.presentNavigation();
            }
        });
    }

    @Override
    public void onWebViewBackClicked() {
        // Back from the web view always leads to the scanner, with the scan button selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.clickScan(scanButton);
            }
        });
    }

    @Override
    public void onUpdateRoute(String route) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Account and history routes select their buttons, the splash route leaves the
                // selection unchanged, and any other route selects scan; e.g. a result route
                // highlights scan even though the web view fragment is showing.
                if (route.equals(GlobalWebView.AccountRoute)) {
                    selectButton(accountButton);
                } else if (route.equals(GlobalWebView.HistoryRoute)) {
                    selectButton(historyButton);
                } else if (!route.equals(GlobalWebView.SplashRoute)) {
                    selectButton(scanButton);
                }
            }
        });
    }

    private void presentNavigation() {
        navigationLayout.setVisibility(showNavigation ? View.VISIBLE : View.GONE);
    }

    /**
     * Reached from the scanner's keyboard button or menu item; the web view fragment takes the
     * panel and the page shows manual entry.
     */
    @Override
    public void onEnterBarcodeClicked() {
        loadWebViewFragment();
        GlobalWebView.getInstance().showManualEntry();
    }

    @Override
    public void onVINEntered(String vin) {
        loadWebViewFragment();
        GlobalWebView.getInstance().showResult(vin);
    }

    @Override
    public void onPageFinishedLoading() {
    }

    @Override
    public void onScannedBarcode(String vin) {
        // A scanned VIN takes the same path as a typed one.
        onVINEntered(vin);
    }

    @Override
    public void onReceiveValue(String s) {
        Log.i("valueCallback", "received value: " + s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that reaches a new process has no ImageAttacher, and the page that asked is gone.
        if (imageAttacher == null) {
            return;
        }
        // For the camera, any result other than RESULT_CANCELED is treated as a finished capture,
        // with the photo already written to the temp file.
        if (requestCode == ImageAttacher.IMAGE_ATTACHER_CAMERA_INTENT_ID) {
            if (resultCode == RESULT_CANCELED) {
                imageAttacher.onCaptureCanceled();
            } else {
                imageAttacher.onPhotoCaptureResult();
            }
        } else if (requestCode == ImageAttacher.IMAGE_ATTACHER_GALLERY_INTENT_ID) {
            // A gallery result without data carries no Uri, so it is treated as a cancel.
            if (resultCode == RESULT_CANCELED || data == null) {
                imageAttacher.onCaptureCanceled();
            } else {
                imageAttacher.onGalleryCaptureResult(data.getData());
            }
        }
    }

    /**
     * Buys the subscription through Google Play billing; the page hears of the outcome through
     * purchaseComplete or purchaseFailure.
     */
    @Override
    public void purchaseSubscription() {
        // Each call builds a new BillingClient; this listener receives the purchase outcome and
        // reports the first purchase's order id, or a failure for any other response or an empty
        // list.
        final BillingClient billingClient = BillingClient.newBuilder(this)
            .setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                        GlobalWebView.getInstance().purchaseComplete(purchases.get(0).getOrderId());
                    } else {
                        GlobalWebView.getInstance().purchaseFailure();
                    }
                }
            })
            .enablePendingPurchases()
            .build();
        // Connection setup is asynchronous; the product query only starts once setup reports OK,
        // and a dropped connection is also reported as a failure.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchSubscriptionFlow(billingClient);
                } else {
                    GlobalWebView.getInstance().purchaseFailure();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                GlobalWebView.getInstance().purchaseFailure();
            }
        });
    }

    private void launchSubscriptionFlow(final BillingClient billingClient) {
        // Asks for a single subscription product whose id comes from the subscription_product_id
        // string resource.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(getString(R.string.subscription_product_id))
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                // Fails when the query is not OK or returns no product or no subscription offers;
                // otherwise the first product and its first offer token are used.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()
                    || details.get(0).getSubscriptionOfferDetails() == null
                    || details.get(0).getSubscriptionOfferDetails().isEmpty()) {
                    GlobalWebView.getInstance().purchaseFailure();
                    return;
                }
                ProductDetails productDetails = details.get(0);
                BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                    .build();
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productParams))
                    .build();
                // An OK here only means the billing screen opened; the final outcome arrives in
                // the PurchasesUpdatedListener set in purchaseSubscription.
                if (billingClient.launchBillingFlow(MainActivity.this, flowParams).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GlobalWebView.getInstance().purchaseFailure();
                }
            }
        });
    }
}
