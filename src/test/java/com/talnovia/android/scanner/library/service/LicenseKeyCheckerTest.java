/*
 * Tests LicenseKeyChecker against LicenceServer, recording in told each status its listener
 * receives. One test stores a key with a fresh cache date and expects two server requests and a
 * single Invalid. The other stops the server and expects the listener never to be called.
 */
package com.talnovia.android.scanner.library.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnovia.stubs.LicenceServer;
import com.talnovia.vinscanner.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenseKeyCheckerTest {

    /**
     * A CopyOnWriteArrayList, so the listener can add from another thread while the test reads it.
     */
    private final List<KeyBytesProvider.LicenseStatus> told = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    private LicenseKeyChecker checker() {
        return new LicenseKeyChecker(context, (checker, status) -> told.add(status));
    }

    @Test
    public void storedKeyThatDoesNotVerifyIsAskedForAndTheRefusalReportsInvalid() throws Exception {
        LicenceServer.start();
        // Clears requests recorded before this test, so the count of 2 below is this check's
        // alone.
        LicenceServer.requests().clear();
        SharedPreferences settings = context.getSharedPreferences("com.talnovia.sdk.settings", Context.MODE_PRIVATE);
        // The cache date is formatted with the checker's own dateFormat so that it parses back as
        // today.
        settings.edit().putString("com.talnovia.sdk.key", "stored-key")
            .putString("com.talnovia.sdk.cache-date", LicenseKeyChecker.dateFormat.format(new java.util.Date())).commit();
        LicenseKeyChecker checker = checker();
        checker.checkLicense();
        Launch.waitFor(() -> !told.isEmpty());
        assertEquals(Collections.singletonList(KeyBytesProvider.LicenseStatus.Invalid), told);
        // The stored key does not settle the check: the checker sends two requests before
        // reporting.
        assertEquals(2, LicenceServer.requests().size());
        assertNull(checker.getKeyPart1());
        // A refusal leaves the stored key in place and exposes no key part.
        assertEquals("stored-key", settings.getString("com.talnovia.sdk.key", null));
    }

    @Test
    public void unreachableServerLeavesTheListenerUntold() throws Exception {
        LicenceServer.stop();
        checker().checkLicense();
        // Waits until retrofit has logged the failed call, then idles so anything it posted runs
        // before the listener is checked.
        Launch.waitFor(() -> !ShadowLog.getLogsForTag("retrofit").isEmpty());
        Launch.idle();
        assertTrue(told.isEmpty());
    }
}
