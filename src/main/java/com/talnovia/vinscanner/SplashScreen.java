/*
 * Shows a splash layout until the shared GlobalWebView has a page loaded, then finishes. On each
 * resume it registers itself as the web view's interaction listener and as the subscription
 * context, so those callbacks reach it; of them only onPageFinishedLoading acts. It also finishes
 * on pause, so leaving it ends it.
 */
package com.talnovia.vinscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen
        extends Activity
        implements WebViewFragment.OnWebViewFragmentInteractionListener, ISubscriptionContext {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
    }

    /**
     * Results are ignored and the superclass is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalWebView.getInstance(this).setInteractionListener(this);
        // Covers a page that finished loading before this resume, when onPageFinishedLoading would
        // not fire again.
        if (GlobalWebView.getInstance().pageIsLoaded()) {
            finish();
        }
        ApplicationDelegate.setSubscriptionContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onPageFinishedLoading() {
        finish();
    }

    @Override
    public void onEnterStartupMode() {

    }

    @Override
    public void onExitStartupMode() {

    }

    @Override
    public void onUpdateRoute(String route) {

    }

    @Override
    public void onWebViewBackClicked() {

    }

    @Override
    public void purchaseSubscription() {

    }
}
