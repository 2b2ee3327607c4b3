/*
 * Tests the methods GlobalWebView offers the page and the web view's client, on a MainActivity
 * built by launch(). launch() drops the intents started at launch, so each getNextStartedActivity
 * call sees only what the test causes. Some tests reach into platform fields by reflection, or
 * answer the page's call from a helper thread while the main thread waits. The last two tests
 * cover TimeoutLatch and a purchase that fails.
 */
package com.talnovia.vinscanner;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnovia.concurrency.TimeoutLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity activity;

    private MainActivity launch() {
        activity = Launch.main();
        Launch.dropStartedActivities(activity);
        return activity;
    }

    @Test
    public void vinIsValidatedCopiedAndShared() {
        launch();
        GlobalWebView page = Launch.page();
        // Weighted as VINValidator does, the first VIN sums to 351, and 351 % 11 = 10 requires an
        // X in position 9, which it has. Ending in 9 adds the last weight of 2, so the check
        // becomes 1 and the VIN fails.
        assertTrue(page.validateVin("1M8GDM9AXKP042788"));
        assertFalse(page.validateVin("1M8GDM9AXKP042789"));

        page.copyVin("1M8GDM9AXKP042788");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("1M8GDM9AXKP042788", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.shareVin("My VIN", "1M8GDM9AXKP042788");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("My VIN", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("1M8GDM9AXKP042788", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void csvIsSharedThroughTheFileProviderOnlyWithStorageMounted() throws Exception {
        launch();
        String csv = "vin,make\n1M8GDM9AXKP042788,MCI\n";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Launch.page().shareCsvAsAttachment("Fleet export", csv);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(GlobalWebView.AUTHORITY, stream.getAuthority());
        // The name is the subject, eight digits and a 12-hour hh:mm time with AM or PM, ending
        // .csv.
        assertTrue(stream.getLastPathSegment().matches("Fleet export \\d{8} \\d\\d:\\d\\d[AP]M\\.csv"));
        // Reading the content URI back through the file provider must return the exact CSV text.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Empties the folder so the unmounted case can prove it writes no file.
        File folder = activity.getExternalFilesDir("pixovin");
        for (File file : folder.listFiles()) {
            file.delete();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Launch.page().shareCsvAsAttachment("Fleet export", csv);
        // With storage unmounted nothing is started and no file is left.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void printerGetsAnAdapterThatWritesTheDecodedPdf() throws Exception {
        launch();
        byte[] pdf = "%PDF-1.4 fleet report".getBytes(StandardCharsets.US_ASCII);
        AtomicReference<Object> delegate = new AtomicReference<>();
        // A print service that keeps the adapter; Robolectric's PrintManager has none and the
        // application for its context.
        Class<?> service = Class.forName("android.print.IPrintManager");
        PrintManager printManager = activity.getSystemService(PrintManager.class);
        ReflectionHelpers.setField(printManager, "mContext", activity);
        ReflectionHelpers.setField(printManager, "mService",
            Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
                if (method.getName().equals("print")) {
                    // The second argument of the service's print call is the adapter delegate;
                    // every method returns null.
                    delegate.set(args[1]);
                }
                return null;
            }));
        Launch.page().sendToPrinter(Base64.encodeToString(pdf, Base64.DEFAULT));
        // Idling runs anything sendToPrinter posted, so the print call has reached the proxy
        // before the delegate is read.
        Launch.idle();

        PrintDocumentAdapter adapter = ReflectionHelpers.getField(delegate.get(), "mDocumentAdapter");
        File out = File.createTempFile("print", ".pdf");
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // Writes all pages into a temporary file; the empty callback ignores the result.
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        }
        // The written file must equal the bytes the page sent as Base64, decoded.
        assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void infoFeaturesAndStorage() {
        launch();
        GlobalWebView page = Launch.page();
        // getInfo must return this exact JSON string, spacing and build 0 included.
        assertEquals("{\"releaseDate\":\"2016-03-31\",\"build\":0}", page.getInfo());
        assertEquals("[\"csvExports\", \"subjectExports\", \"photoCapture\", \"print\"]", page.getSupportedFeatures());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(page.isExternalStorageAccessible());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Only MEDIA_MOUNTED counts as accessible; read-only storage does not.
        assertFalse(page.isExternalStorageAccessible());
    }

    @Test
    public void startupRouteIsAskedOfThePageOnceItHasLoaded() throws Exception {
        launch();
        GlobalWebView page = Launch.page();
        WebView webView = Launch.webView();
        // Before the page has finished loading, the call returns true without asking the page.
        assertTrue(page.isStartupRoute());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getString(R.string.app_base_url));

        // Plays the page: it spins until the web view has been sent the JavaScript call, then
        // answers through returnResult while isStartupRoute waits on the test thread.
        Thread answer = new Thread(() -> {
            while (!"javascript:android.returnResult(isStartupRoute())".equals(Launch.lastUrl())) {
                Thread.onSpinWait();
            }
            page.returnResult("false");
        });
        answer.setDaemon(true);
        answer.start();
        assertFalse(page.isStartupRoute());
        answer.join();
        // This time nobody answers, so the call must wait at least 250 ms and then return true.
        long start = System.nanoTime();
        assertTrue(page.isStartupRoute());
        assertTrue(System.nanoTime() - start >= 250_000_000L);
    }

    @Test
    public void appPagesStayAndOtherLinksOpenOutside() {
        launch();
        WebView webView = Launch.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Pages under the app's base URL load in the web view; other links return true and open
        // through ACTION_VIEW, mail links through ACTION_SENDTO.
        assertFalse(client.shouldOverrideUrlLoading(webView, activity.getString(R.string.app_base_url) + "account"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:fleet@other.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:fleet@other.example", mail.getDataString());

        // With no app to take them, links still stay out of the web view.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:fleet@other.example"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));
        shadowOf(activity.getApplication()).checkActivities(false);
    }

    @Test
    public void latchTimesOutEachWaiter() throws Exception {
        TimeoutLatch latch = new TimeoutLatch();
        // Two waiters in turn each get the TimeoutException or InterruptedException after 50 ms;
        // join(2000) bounds the wait if one hangs.
        for (int i = 0; i < 2; i++) {
            AtomicBoolean timedOut = new AtomicBoolean();
            Thread waiter = new Thread(() -> {
                try {
                    latch.await(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException | TimeoutException e) {
                    timedOut.set(true);
                }
            });
            waiter.setDaemon(true);
            waiter.start();
            waiter.join(2000);
            assertTrue(timedOut.get());
        }
        // Counting down at the end releases the latch after both timeouts.
        latch.countDown();
    }

    @Test
    public void purchaseWithoutPlayStoreTellsThePageItFailed() {
        launch();
        // The purchase call returns true at once; the failure reaches the page afterwards, after
        // idling, as a JavaScript call.
        assertTrue(Launch.page().purchaseSubscription("acct-42"));
        Launch.idle();
        assertEquals("javascript:onPurchaseFailure('Unknown error');", Launch.lastUrl());
    }
}
