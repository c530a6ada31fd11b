// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK). Draws no tiles: it keeps the camera target,
// the markers, the listeners and the my-location flag, and its MapView turns taps and drags into the listeners' calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    volatile LatLng cameraTarget = new LatLng(0.0, 0.0);
    final List<Marker> markers = new CopyOnWriteArrayList<>();
    volatile OnMapClickListener mapClickListener;
    volatile OnMarkerDragListener markerDragListener;
    private volatile boolean myLocationEnabled;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    /** The stand-in moves the camera at once, so there is no animation to wait for. */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    /** Camera moves end at once here, so nothing is left to stop. */
    public void stopAnimation() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
