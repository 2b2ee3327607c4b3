/*
 * Checks how the route reported by the page through the GlobalWebView bridge selects one of the
 * three bottom buttons, how start-up mode hides the navigation bar, and how the account and
 * history buttons place the shared web view in contentPanel and tell the page which route to load.
 * Each test starts with Launch.main, which clears the singletons an earlier test left behind.
 */
package com.talnovia.vinscanner;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void pageRoutesSelectTheirButtons() {
        MainActivity activity = Launch.main();
        Button account = activity.findViewById(R.id.accountButton);
        Button scan = activity.findViewById(R.id.scanButton);
        Button history = activity.findViewById(R.id.historyButton);
        GlobalWebView page = Launch.page();

        // myScans maps to the history button; account then moves the selection, deselecting
        // history.
        page.updateRoute("myScans");
        assertTrue(history.isSelected());
        assertFalse(scan.isSelected());
        assertEquals("myScans", page.getRoute());

        page.updateRoute("account");
        assertTrue(account.isSelected());
        assertFalse(history.isSelected());

        // splash maps to no button in these checks: account stays selected while the route is
        // still recorded as splash.
        page.updateRoute("splash");
        assertTrue(account.isSelected());
        assertEquals("splash", page.getRoute());

        // vehicle selects scan and also disables it, so the scan button can't be pressed again
        // while it is current.
        page.updateRoute("vehicle");
        assertTrue(scan.isSelected());
        assertFalse(scan.isEnabled());
        assertFalse(account.isSelected());
    }

    @Test
    public void startupModeHidesNavigationAndBackToScanningShowsTheScanner() {
        MainActivity activity = Launch.main();
        View navigation = activity.findViewById(R.id.navigationLayout);
        GlobalWebView page = Launch.page();

        // Start-up mode uses GONE rather than INVISIBLE, so the bar gives up its space in the
        // layout.
        page.exitStartUpMode();
        assertEquals(View.VISIBLE, navigation.getVisibility());
        page.enterStartUpMode();
        assertEquals(View.GONE, navigation.getVisibility());

        // The idle lets the fragment transaction run, after which ScannerFragment is present,
        // navigation is visible and scan is selected.
        page.backToScanning();
        Launch.idle();
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ScannerFragment"));
        assertTrue(activity.findViewById(R.id.scanButton).isSelected());
        Launch.controller.pause();
    }

    @Test
    public void accountAndHistoryShowTheWebViewAndLoadTheirRoutes() {
        MainActivity activity = Launch.main();
        View contentPanel = activity.findViewById(R.id.contentPanel);
        // Scan is opened first, so the account press has to take the web view from the scan screen
        // back into contentPanel.
        activity.findViewById(R.id.scanButton).performClick();
        Launch.idle();

        activity.findViewById(R.id.accountButton).performClick();
        Launch.idle();
        assertSame(contentPanel, Launch.webView().getParent());
        assertTrue(activity.findViewById(R.id.accountButton).isSelected());
        // Routes are loaded by name through loadRoute; the history button asks for myScans, not
        // history.
        assertEquals("javascript:loadRoute('account')", Launch.lastUrl());

        activity.findViewById(R.id.historyButton).performClick();
        Launch.idle();
        assertSame(contentPanel, Launch.webView().getParent());
        assertTrue(activity.findViewById(R.id.historyButton).isSelected());
        assertEquals("javascript:loadRoute('myScans')", Launch.lastUrl());
    }
}
