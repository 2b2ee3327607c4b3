package com.talnovia.vinscanner;

import android.webkit.WebChromeClient;

/**
 * The shared web view's chrome client.
 */
public class GlobalWebChromeClient extends WebChromeClient {
}
