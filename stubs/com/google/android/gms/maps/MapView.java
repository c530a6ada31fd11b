// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK). A plain view holding one GoogleMap: it shows the
// camera target in the middle at a fixed scale, a tap calls the map-click listener with the tapped point, and a
// touch that starts on a draggable marker drags it (the marker-drag listener is told of start, moves and end).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    /** Degrees of longitude (and latitude) per pixel: about street scale. */
    static final double DEGREES_PER_PIXEL = 360.0 / (256 << 15);
    /** How near (in pixels) a touch must start to a marker to drag it. */
    static final float MARKER_TOUCH_SLOP = 48f;

    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private Marker draggedMarker;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        MapsInitializer.initialize(getContext());
        map = new GoogleMap();
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    public void onResume() {
    }

    public void onDestroy() {
        map = null;
        pendingCallbacks.clear();
    }

    /** Calls back on the main thread once the map exists (after onCreate). */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == readyMap) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }

    private LatLng toLatLng(float x, float y) {
        LatLng center = map.cameraTarget;
        return new LatLng(center.latitude - (y - getHeight() / 2f) * DEGREES_PER_PIXEL,
                center.longitude + (x - getWidth() / 2f) * DEGREES_PER_PIXEL);
    }

    private Marker markerAt(float x, float y) {
        LatLng center = map.cameraTarget;
        for (Marker marker : map.markers) {
            LatLng p = marker.getPosition();
            double mx = getWidth() / 2f + (p.longitude - center.longitude) / DEGREES_PER_PIXEL;
            double my = getHeight() / 2f - (p.latitude - center.latitude) / DEGREES_PER_PIXEL;
            if (marker.isDraggable() && Math.hypot(mx - x, my - y) <= MARKER_TOUCH_SLOP) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        GoogleMap.OnMarkerDragListener dragListener = map.markerDragListener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedMarker = markerAt(event.getX(), event.getY());
                if (draggedMarker != null && dragListener != null) {
                    dragListener.onMarkerDragStart(draggedMarker);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedMarker != null) {
                    draggedMarker.setPosition(toLatLng(event.getX(), event.getY()));
                    if (dragListener != null) {
                        dragListener.onMarkerDrag(draggedMarker);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (draggedMarker != null) {
                    draggedMarker.setPosition(toLatLng(event.getX(), event.getY()));
                    if (dragListener != null) {
                        dragListener.onMarkerDragEnd(draggedMarker);
                    }
                    draggedMarker = null;
                } else if (map.mapClickListener != null) {
                    map.mapClickListener.onMapClick(toLatLng(event.getX(), event.getY()));
                }
                return true;
            default:
                draggedMarker = null;
                return true;
        }
    }
}
