/*
 * Keeps one app-wide WebView that loads the app's base URL and acts as a two-way bridge between
 * that page and native code. The page calls the @JavascriptInterface methods through the
 * JavaScript object "android" to copy, share, export CSV, print, track location, report routes and
 * start purchases or photo capture, and most events are forwarded to the listener set by
 * setInteractionListener. Native code calls back into the page by loading "javascript:" URLs.
 * evaluateJavascript makes a round trip: it stores a callback, asks the page to pass a script's
 * value to returnResult, and waits up to 300 ms on a TimeoutLatch. The static context must be set
 * through getInstance(Context) before the first getInstance() call, because the constructor uses
 * it.
 */
package com.talnovia.vinscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.talnovia.concurrency.TimeoutLatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GlobalWebView {

    /**
     * Shared by the single instance; each getInstance(Context) call replaces it, so later service
     * lookups and startActivity calls use the newest context while the WebView keeps the one it
     * was built with.
     */
    private static Context context;

    private static GlobalWebView instance;
    public static GlobalWebView getInstance(final Context context) {
        GlobalWebView.context = context;
        return getInstance();
    }

    public static GlobalWebView getInstance() {
        // Built on the first call only; later calls return the same object even when they pass a
        // new context.
        if (instance == null) {
            instance = new GlobalWebView();
        }
        return instance;
    }

    /**
     * Authority handed to FileProvider.getUriForFile for the CSV share; a provider with this
     * authority has to be declared, or getUriForFile throws.
     */
    public final static String AUTHORITY = "com.talnovia.pixoVIN.provider";
    /**
     * Route names the page reports; route starts at SplashRoute, and isStartupRoute falls back to
     * comparing against it.
     */
    public final static String SplashRoute = "splash";
    public final static String AccountRoute = "account";
    public final static String HistoryRoute = "myScans";

    private final WebView webView;

    /**
     * May be null; every use below checks for null before calling it.
     */
    private WebViewFragment.OnWebViewFragmentInteractionListener listener;
    private String route;
    private String accountId;
    /**
     * False from onPageStarted until onPageFinished; while it is false, isStartupRoute answers
     * true without asking the page.
     */
    private boolean pageLoaded;

    /**
     * Non-null only while evaluateJavascript is waiting, so returnResult knows where to deliver a
     * reply; otherwise replies are dropped.
     */
    private JavascriptResultCallback resultCallback = null;

    public String getRoute() {
        return route;
    }

    public boolean pageIsLoaded() {
        return pageLoaded;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private GlobalWebView() {
        // Starts the splash activity before the WebView is built or begins loading.
        showSplashScreen();
        this.pageLoaded = false;
        this.route = SplashRoute;

        // Uses the static context, so it must already be set when the instance is first built.
        webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Exposes this object to page scripts as "android"; only @JavascriptInterface methods are
        // callable, and the WebView runs them on its own background thread, not the UI thread.
        webView.addJavascriptInterface(this, "android");
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Offline at construction time, so cached resources are preferred over the network. This
        // is checked once; the cache mode stays as set even if the network comes back.
        if (!isNetworkAvailable()) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new navigation marks the page as not ready until it finishes.
                pageLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the page ready for evaluateJavascript, then tells the listener if one is
                // set.
                pageLoaded = true;
                if (listener != null) {
                    listener.onPageFinishedLoading();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Both overloads, the URL-string one and the request one, go through handleUri so
                // the rule is the same.
                return handleUri(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }

            // Pages of the app stay in the web view, everything else is handed to other apps
            public boolean handleUri(WebView view, String url) {
                // A URL stays in the view only if it starts with the app_base_url string resource,
                // compared as a plain prefix, so any path under that URL loads here.
                if (url == null || !url.startsWith(context.getResources().getString(R.string.app_base_url))) {

                    // mailto links use ACTION_SENDTO, so only mail apps answer. Other URLs outside
                    // the base URL open with ACTION_VIEW. Returning true keeps them out of the web
                    // view, also when no app can open them.
                    try {
                        if (url != null && url.startsWith("mailto:")) {
                            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            view.getContext().startActivity(intent);
                        } else {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } catch (ActivityNotFoundException e) {
                        // no app takes it
                    }
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new GlobalWebChromeClient());
        // Starts loading the base URL; pageLoaded becomes true only when onPageFinished fires.
        webView.loadUrl(context.getResources().getString(R.string.app_base_url));
    }

    private void showSplashScreen() {
        try {
            // Any exception while starting the splash activity is printed and swallowed, so
            // construction continues.
            context.startActivity(new Intent(context, SplashScreen.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when there is an active network whose capabilities report a cellular, Wi-Fi,
     * Bluetooth or Ethernet transport.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        return (networkCapabilities != null && (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ));
    }

    public WebView getWebView() {
        return webView;
    }

    public void setInteractionListener(final WebViewFragment.OnWebViewFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void backToScanning() {
        if (listener != null) {
            // Sends the back-click event, then the exit-startup event, in that order; with no
            // listener neither is sent.
            listener.onWebViewBackClicked();
            listener.onExitStartupMode();
        }
    }

    @JavascriptInterface
    public void enterStartUpMode() {
        if (listener != null) {
            listener.onEnterStartupMode();
        }
    }

    @JavascriptInterface
    public void exitStartUpMode() {
        if (listener != null) {
            listener.onExitStartupMode();
        }
    }

    @JavascriptInterface
    public void copyVin(final String vin) {
        final ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Places the VIN on the clipboard as plain text with the label "vin".
        final ClipData clipData = ClipData.newPlainText("vin", vin);
        clipboardManager.setPrimaryClip(clipData);
    }

    @JavascriptInterface
    public void shareVin(final String subject, final String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        // NEW_TASK allows the share chooser to start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public boolean isExternalStorageAccessible() {
        // Readable also accepts read-only media but writable does not, so this is true only when
        // storage is fully mounted, the same as isExternalStorageWritable alone.
        return isExternalStorageReadable() && isExternalStorageWritable();
    }

    @JavascriptInterface
    public void shareCsvAsAttachment(final String subject, final String message) {
        if (!isExternalStorageAccessible()) {
            Log.e("pixoVIN", "[pixoVIN] Cannot CSV export: external storage is not readable or writable.");
            return;
        }
        // The file goes into the app-specific external files subdirectory given by the string.
        File path = context.getExternalFilesDir("pixovin");
        // Two exports in the same minute get the same name, and the second overwrites the first.
        File csvFile = new File(path, makeExportFilename());
        // Try-with-resources closes the writer; text uses the platform default charset, and on
        // failure the error is logged and nothing is shared.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(csvFile))) {
            outputStreamWriter.write(message);
        } catch (IOException e) {
            Log.e("pixoVIN", "[pixoVIN] File write failed: " + e);
            return;
        }

        // Use the FileProvider to get a content URI
        try {
            // The file has to lie in a path the provider is configured to serve; otherwise
            // IllegalArgumentException is thrown and caught below.
            Uri fileUri = FileProvider.getUriForFile(
                    MainActivity.getInstance(),
                    AUTHORITY,
                    csvFile);

            // Create the share Intent.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // Set the data type to text/csv.
            emailIntent.setType("text/csv");

            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // Start a new task and grant read permission on the file
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(emailIntent);
        } catch (IllegalArgumentException e) {
            Log.e("File Selector", "The selected file can't be shared: " + csvFile);
        }
    }

    private String makeExportFilename() {
        // Name is built from year, month and day, then 12-hour time with an AM/PM marker, so it
        // contains spaces and a colon.
        return "Fleet export " + DateFormat.format("yyyyMMdd hh:mma", new Date()).toString() + ".csv";
    }

    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    @JavascriptInterface
    public void sendToPrinter(final String webContent) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createPdfPrintJob(webContent);
            }
        });
    }

    private void createPdfPrintJob(final String webContent) {
        // The page sends the PDF as Base64 text; it is decoded once here, and every onWrite call
        // writes these same bytes.
        final byte[] pdfBytes = Base64.decode(webContent, Base64.DEFAULT);
        final PrintManager printManager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);
        final PrintDocumentAdapter printAdapter = makePdfPrintDocumentAdapter(pdfBytes);
        final String jobName = "Fleet Print Job";
        // Default attributes leave paper size and other options for the user to pick in the print
        // dialog.
        final PrintAttributes attrs = new PrintAttributes.Builder().build();
        printManager.print(jobName, printAdapter, attrs);
    }

    private PrintDocumentAdapter makePdfPrintDocumentAdapter(final byte[] pdfBytes) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // If the print system already cancelled, layout reports cancellation and stops.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // No page count is set; the content type marks the data as a document.
                PrintDocumentInfo info = new PrintDocumentInfo.Builder("fleet.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                // Passing true says the layout changed, so the framework goes on to request a
                // write.
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(destination.getFileDescriptor());
                    output.write(pdfBytes);
                    // Reports all pages as written whatever range was requested, since the whole
                    // PDF is copied unchanged.
                    callback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    callback.onWriteFailed(ioe.toString());
                } finally {
                    // The stream is closed in finally so the file descriptor's stream is released
                    // after success or failure.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            // Never mind
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    @JavascriptInterface
    public String getInfo() {
        // A fresh ApplicationInfo is serialised with Gson: releaseDate as set, version null and so
        // left out by Gson's default, build 0.
        final ApplicationDelegate.ApplicationInfo info = ApplicationDelegate.makeApplicationInfo();
        final Gson gson = new Gson();
        return gson.toJson(info);
    }

    @JavascriptInterface
    public void startTrackingLocation() {
        // Uses the static context for location tracking.
        LocationManager.getInstance().startTracking(context);
    }

    @JavascriptInterface
    public void stopTrackingLocation() {
        LocationManager.getInstance().stopTracking();
    }

    @JavascriptInterface
    public void updateRoute(final String value) {
        // The route is stored before the listener is notified, so a listener that calls getRoute
        // sees the new value.
        this.route = value;
        if (this.listener != null) {
            this.listener.onUpdateRoute(value);
        }
    }

    @JavascriptInterface
    public boolean validateVin(final String vin) {
        return VINValidator.validate(vin);
    }

    @JavascriptInterface
    public boolean purchaseSubscription(final String accountId) {
        // Held until purchaseComplete or purchaseFailure sends it back and clears it; the method
        // returns true at once, before the purchase finishes.
        this.accountId = accountId;
        ApplicationDelegate.getSubscriptionContext().purchaseSubscription();
        return true;
    }

    @JavascriptInterface
    public String getSupportedFeatures() {
        // JSON array text the page can parse to learn which bridge features this build offers.
        return "[\"csvExports\", \"subjectExports\", \"photoCapture\", \"print\"]";
    }

    @JavascriptInterface
    public void startPhotoCaptureFromCamera() {
        new ImageAttacher().startImageCaptureFromCamera();
    }

    @JavascriptInterface
    public void startPhotoCaptureFromGallery() {
        new ImageAttacher().startImageCaptureFromGallery();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added after them are not doubled again; for
        // example a'b followed by a newline becomes a\'b\n, so the quote cannot end the literal
        // and the newline cannot break the statement.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void photoCaptureComplete(final String data) {
        // Escaping the data keeps any quote or newline in it from breaking the javascript:
        // statement.
        final String command = "javascript:photoCaptureComplete('" + escapeJs(data) + "');";
        webView.loadUrl(command);
    }

    public void photoCaptureCanceled() {
        final String command = "javascript:photoCaptureCanceled();";
        webView.loadUrl(command);
    }

    public void photoCaptureError() {
        final String command = "javascript:photoCaptureError('Camera permission is required to use this feature.');";
        webView.loadUrl(command);
    }

    public void showResult(final String vin) {
        final Location location = LocationManager.getInstance().getLastLocation();
        // Example: VIN V with a fix at 40.5, -73.9 gives showResult('V', 40.5, -73.9); with no
        // known location the call is showResult('V', null, null).
        final String command = "javascript:showResult('" + escapeJs(vin) + "', " + (location == null ? "null, null" : (location.getLatitude() + ", " + location.getLongitude())) + ");";
        webView.loadUrl(command);
    }

    public void showManualEntry() {
        final Location location = LocationManager.getInstance().getLastLocation();
        // Same location arguments as showResult, with no VIN.
        final String command = "javascript:showManualEntry(" + (location == null ? "null, null" : (location.getLatitude() + ", " + location.getLongitude())) + ");";
        webView.loadUrl(command);
    }

    public void purchaseComplete(final String transactionCode) {
        // Sends the saved account ID back with the transaction code, then clears it so a later
        // result cannot reuse it.
        final String command = "javascript:onPurchaseComplete('" + escapeJs(transactionCode) + "', '" + escapeJs(this.accountId) + "', 'Android');";
        webView.loadUrl(command);
        this.accountId = null;
    }

    public void purchaseFailure() {
        final String command = "javascript:onPurchaseFailure('Unknown error');";
        webView.loadUrl(command);
        // The account ID is cleared on failure as well.
        this.accountId = null;
    }

    public void showLoadingScreen() {
        final String command = "javascript:loadRoute('loading')";
        webView.loadUrl(command);
    }

    public boolean isStartupRoute() {
        // Short-circuits: before the page loads it returns true without running any script;
        // afterwards it asks the page, falling back to whether route equals SplashRoute if no
        // answer arrives in time.
        return !this.pageLoaded || this.evaluateJavascript("isStartupRoute()", this.route.equals(SplashRoute));
    }

    public boolean evaluateJavascript(final String script) {
        return evaluateJavascript(script, false);
    }

    /**
     * Installs the callback before loadUrl so an early reply is not missed; the page passes the
     * script's value to returnResult, which counts down the latch. Only the text "true", in any
     * case, gives true, and any other reply gives false. If no reply comes within 300 ms, the
     * timer interrupts this thread, the wait throws, and defaultValue is returned. There is a
     * single callback field, so only one evaluation can be pending at a time.
     */
    public boolean evaluateJavascript(final String script, boolean defaultValue) {
        final TimeoutLatch latch = new TimeoutLatch();
        resultCallback = new JavascriptResultCallback(latch);
        webView.loadUrl("javascript:android.returnResult(" + script + ")");
        try {
            latch.await(300, TimeUnit.MILLISECONDS);
            defaultValue = Boolean.parseBoolean(resultCallback.getResult());
        } catch (Exception e) {
            // Ignore
        }
        // Cleared so that a reply arriving after the timeout is dropped by returnResult.
        resultCallback = null;
        return defaultValue;
    }

    @JavascriptInterface
    public void returnResult(final String result) {
        // Copied to a local because evaluateJavascript can clear the field on another thread
        // between the null check and the call.
        final JavascriptResultCallback callback = resultCallback;
        if (result != null && callback != null) {
            callback.onReturnResult(result);
        }
    }

    /**
     * Holds one reply and releases the waiting evaluateJavascript thread through its latch.
     */
    private class JavascriptResultCallback {

        private String result;
        private final TimeoutLatch latch;

        public JavascriptResultCallback(final TimeoutLatch latch) {
            this.latch = latch;
        }

        public String getResult() {
            return result;
        }

        void onReturnResult(final String result) {
            // The result is stored before countDown, so the woken waiter finds it set.
            this.result = result;
            latch.countDown();
        }

    }

}
