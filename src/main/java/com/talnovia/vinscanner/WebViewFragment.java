package com.talnovia.vinscanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Shows the one shared web view. A new fragment takes the view from the fragment that showed it
 * before.
 */
public class WebViewFragment extends Fragment {

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = GlobalWebView.getInstance().getWebView();
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        return webView;
    }

    /**
     * Receives the page's events from GlobalWebView.
     */
    public interface OnWebViewFragmentInteractionListener {
        void onEnterStartupMode();

        void onExitStartupMode();

        void onWebViewBackClicked();

        void onUpdateRoute(String route);

        void onPageFinishedLoading();
    }
}
