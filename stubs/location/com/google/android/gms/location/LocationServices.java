// Stand-in for Google Play services location (com.google.android.gms.location), which works only
// through the Google Play services app. It holds just the members the app calls.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in: hands out a client backed by the platform's location service.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
