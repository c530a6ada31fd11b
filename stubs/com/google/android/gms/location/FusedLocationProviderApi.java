// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location): the fused
// location provider as reached through a connected GoogleApiClient.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** The best most recent location, or null when none is known. The client must be connected. */
    Location getLastLocation(GoogleApiClient client);

    /** Reports moves to the listener on the client's main looper, at most once per request interval. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
