// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK). Usable once MapsInitializer has run
// (or a map is ready), as with the real factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        if (!MapsInitializer.initialized) {
            throw new NullPointerException("CameraUpdateFactory is not initialized");
        }
        return new CameraUpdate(latLng);
    }

    private CameraUpdateFactory() {
    }
}
