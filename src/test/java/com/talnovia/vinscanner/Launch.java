package com.talnovia.vinscanner;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: launches MainActivity through the launcher intent, as the start does, after
 * forgetting the process-wide state that an earlier test left in the sandbox.
 */
public final class Launch {

    public static ActivityController<MainActivity> controller;

    public static MainActivity main() {
        ReflectionHelpers.setStaticField(GlobalWebView.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "imageAttacher", null);
        // FileProvider keeps the folders of an earlier test's files
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    /**
     * Drops what the launch started: the splash screen and the permission requests.
     */
    public static void dropStartedActivities(MainActivity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // each call takes one
        }
    }

    public static WebView webView() {
        return GlobalWebView.getInstance().getWebView();
    }

    /**
     * The bridge object the page calls as `android`.
     */
    public static GlobalWebView page() {
        return (GlobalWebView) shadowOf(webView()).getJavascriptInterface("android");
    }

    public static String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work that other threads post to it.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
