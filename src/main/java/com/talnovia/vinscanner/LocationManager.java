/*
 * Keeps the device's most recent location from the fused location provider for other code to read
 * through getLastLocation. It is a lazily created singleton: startTracking first takes the
 * provider's cached fix and then subscribes to periodic updates, and stopTracking removes that
 * subscription. MainActivity pairs the two in onResume and onPause. Without fine or coarse
 * location permission startTracking does nothing, and lastLocation keeps its previous value, which
 * is null before any fix.
 */
package com.talnovia.vinscanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationManager {

    private final static String TAG = LocationManager.class.getCanonicalName();
    private final FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private Location lastLocation = null;

    /**
     * Null until the first fix arrives from either the cached lookup or an update.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    private static LocationManager instance;

    /**
     * Built on first use with the context from ApplicationDelegate.getContext(), and the same
     * object is returned afterwards.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager(ApplicationDelegate.getContext());
        }
        return instance;
    }

    private LocationManager(Context context) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        createLocationRequest();
    }

    protected void createLocationRequest() {
        // High accuracy with a 10000 ms desired interval and a 5000 ms floor, so updates aim for
        // about every 10 s and are not delivered more often than every 5 s.
        locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).setMinUpdateIntervalMillis(5000).build();
    }

    public void startTracking(Context context) {
        onConnected(context);
    }

    public void stopTracking() {
        stopLocationUpdates();
    }

    protected void stopLocationUpdates() {
        // Skips removal when startLocationUpdates never ran; the callback is kept after removal,
        // so a second stop removes it again.
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    public void onConnected(Context context) {
        Log.i(TAG, "Google Play Services connected");

        // Passes if either fine or coarse permission is granted; with neither, nothing is
        // requested and tracking stays off until a later call.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The cached fix arrives asynchronously and may be null.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                lastLocation = location;
            }
        });
        startLocationUpdates(context);
    }

    protected void startLocationUpdates(Context context) {
        // Each call builds a new callback that replaces the field, and stopLocationUpdates removes
        // whichever callback is current.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                lastLocation = locationResult.getLastLocation();
            }
        };
        // Checked again because this method is reachable on its own, not only through onConnected.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Results are delivered on the main looper, so lastLocation is written on the main thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }
}
