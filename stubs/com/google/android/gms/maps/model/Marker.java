// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK): a marker on the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
    private volatile LatLng position;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
