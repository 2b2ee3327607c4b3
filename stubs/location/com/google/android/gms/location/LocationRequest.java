// Stand-in for Google Play services location: how often and how accurately to ask for updates.
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

    private final int priority;
    private final long minUpdateIntervalMillis;

    private LocationRequest(int priority, long minUpdateIntervalMillis) {
        this.priority = priority;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    /**
     * High accuracy takes the GPS provider, anything else the network provider.
     */
    String getProvider() {
        return priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public static final class Builder {

        private final int priority;
        private long minUpdateIntervalMillis;

        /**
         * Updates come at most once an interval unless setMinUpdateIntervalMillis allows more.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, minUpdateIntervalMillis);
        }
    }
}
