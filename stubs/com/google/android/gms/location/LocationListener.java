// Stand-in for com.google.android.gms.location.LocationListener (Google Play services location): receives location
// updates from the fused location provider.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
