/*
 * Checks that the last location fix is passed as coordinates to the page's showResult and
 * showManualEntry calls, for a scanned VIN and a typed one alike. Fixes are fed through
 * Robolectric's shadow location manager, and the main looper is idled so they are delivered. While
 * the activity is paused, new fixes must not reach the app unless the page has asked for tracking
 * through its bridge, and they must stop again once the page asks to stop.
 */
package com.talnovia.vinscanner;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Start time in milliseconds; location() adds one minute before each fix, so every simulated
     * fix is strictly newer than the one before.
     */
    private long time = 1_000_000L;

    @Test
    public void trackedLocationGoesWithResultsAndManualEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before Launch.main, so they are already held when the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager platform = shadowOf(app.getSystemService(android.location.LocationManager.class));
        // This fix exists before launch, and the first showResult expects its coordinates, 52.5
        // and 13.25.
        platform.simulateLocation(location(52.5, 13.25));
        MainActivity activity = Launch.main();
        Launch.idle();
        activity.onScannedBarcode("1M8GDM9AXKP042788");
        assertEquals("javascript:showResult('1M8GDM9AXKP042788', 52.5, 13.25);", Launch.lastUrl());

        // After this fix and an idle, the typed VIN and the manual entry screen both carry 48.125
        // and 11.5.
        platform.simulateLocation(location(48.125, 11.5));
        Launch.idle();
        activity.onVINEntered("1M8GDM9AXKP042788");
        assertEquals("javascript:showResult('1M8GDM9AXKP042788', 48.125, 11.5);", Launch.lastUrl());
        activity.onEnterBarcodeClicked();
        assertEquals("javascript:showManualEntry(48.125, 11.5);", Launch.lastUrl());

        // While paused, the fix at 40.5, -3.75 must be ignored: manual entry still shows the older
        // 48.125, 11.5.
        Launch.controller.pause();
        platform.simulateLocation(location(40.5, -3.75));
        Launch.idle();
        GlobalWebView.getInstance().showManualEntry();
        assertEquals("javascript:showManualEntry(48.125, 11.5);", Launch.lastUrl());

        // The page's startTrackingLocation lets fixes through even though the activity stays
        // paused; after stopTrackingLocation, 43.25, 5.5 is ignored and 41.5, 2.25 remains.
        Launch.page().startTrackingLocation();
        platform.simulateLocation(location(41.5, 2.25));
        Launch.idle();
        GlobalWebView.getInstance().showManualEntry();
        assertEquals("javascript:showManualEntry(41.5, 2.25);", Launch.lastUrl());
        Launch.page().stopTrackingLocation();
        platform.simulateLocation(location(43.25, 5.5));
        Launch.idle();
        GlobalWebView.getInstance().showManualEntry();
        assertEquals("javascript:showManualEntry(41.5, 2.25);", Launch.lastUrl());
    }

    /**
     * Builds a GPS fix one minute after the last; for example, the first call gives time 1_060_000
     * ms and elapsed realtime 1_060_000_000_000 ns.
     */
    private Location location(double latitude, double longitude) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        time += 60_000L;
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }
}
