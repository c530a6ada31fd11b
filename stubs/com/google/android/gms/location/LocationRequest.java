// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location): how often the fused
// provider should report moves to a LocationListener.
package com.google.android.gms.location;

public final class LocationRequest {
    /** Default gap between two updates, in milliseconds. */
    public static final long DEFAULT_INTERVAL = 60000L;

    long interval = DEFAULT_INTERVAL;

    public static LocationRequest create() {
        return new LocationRequest();
    }
}
