/*
 * Checks a cold launch: it starts SplashScreen, loads the app's base URL into the shared web view
 * placed in contentPanel, and hides navigation. The second test pins down when SplashScreen
 * finishes: on pause, once the web view client reports the page finished, and straight away when
 * it starts after that.
 */
package com.talnovia.vinscanner;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchStartsTheSplashLoadsTheAppAndHidesNavigation() {
        MainActivity activity = Launch.main();
        boolean splash = false;
        // The launch also starts other activities, so every started intent is drained and the
        // splash may be any of them; intents without a component are skipped.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            splash |= started.getComponent() != null && started.getComponent().getClassName().equals(SplashScreen.class.getName());
        }
        assertTrue(splash);
        assertEquals(activity.getString(R.string.app_base_url), Launch.lastUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.navigationLayout).getVisibility());
        assertSame(activity.findViewById(R.id.contentPanel), Launch.webView().getParent());
    }

    @Test
    public void splashFinishesWhenThePageLoadsOnResumeAfterItAndOnPause() {
        // The launch creates the shared web view whose page the splash waits for.
        Launch.main();
        ActivityController<SplashScreen> paused = Robolectric.buildActivity(SplashScreen.class).setup();
        assertFalse(paused.get().isFinishing());
        paused.pause();
        assertTrue(paused.get().isFinishing());

        SplashScreen waiting = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertFalse(waiting.isFinishing());
        WebView webView = Launch.webView();
        // Calls onPageFinished directly with the base URL, as the web view would when the page has
        // loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getContext().getString(R.string.app_base_url));
        assertTrue(waiting.isFinishing());
        // A splash built after the page has loaded finishes during its own setup.
        assertTrue(Robolectric.buildActivity(SplashScreen.class).setup().get().isFinishing());
    }
}
