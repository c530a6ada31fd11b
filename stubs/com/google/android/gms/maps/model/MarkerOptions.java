// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps SDK): how GoogleMap.addMarker places a
// marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
