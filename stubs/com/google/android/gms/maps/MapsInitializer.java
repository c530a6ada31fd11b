// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK): makes CameraUpdateFactory usable before
// a map is ready. Its answer is the (stand-in) Play services availability.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class MapsInitializer {
    static volatile boolean initialized;

    public static synchronized int initialize(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            initialized = true;
        }
        return status;
    }

    private MapsInitializer() {
    }
}
