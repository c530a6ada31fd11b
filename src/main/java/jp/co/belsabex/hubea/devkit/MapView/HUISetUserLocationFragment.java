/*
 * Lets the user pick a point on a Google map and saves it as HDKDeviceManager's cached fix.
 * onCreateView builds the map view, wires up Cancel and Update, disables Update and posts an
 * edit-started notification. onMapReady then centers the map on the cached fix and turns on the
 * my-location layer, asking for permission first if it is missing. A tap or a marker drag places
 * the marker and enables Update. Both buttons end in finishEdit, which detaches the map listeners,
 * saves any chosen point, posts edit-finished and, after a delay, runs EditFinishedTask on the
 * activity.
 */
package jp.co.belsabex.hubea.devkit.MapView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import app.bridge.UiResources;

import app.geo.GeoPoint;
import app.geo.LatLngPair;
import app.geo.NotificationCenter;

import navigation.EditFinishedTask;

public class HUISetUserLocationFragment extends Fragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    /**
     * Request code used when the permission request is meant to turn the my-location layer on;
     * code 0 marks a request made while turning it off.
     */
    public final int requestCode = 1;

    public GoogleMap map;
    /**
     * The camera's first position, set from the cached fix in onMapReady.
     */
    public LatLng userLatLng;

    public MapView mapView;
    /**
     * The marker the user placed: null until the first tap, and cleared in onDestroyView.
     */
    public Marker marker;
    
    public Button updateButton;
    public Object authSigner;

    /**
     * First clears the two map listeners that onMapReady installs, so no further marker or drag events
     * arrive while editing ends.
     */
    public static void finishEdit(HUISetUserLocationFragment self, GeoPoint userLocation) {
        // map is null before onMapReady and after onDestroyView, so listeners are cleared only
        // while a map exists.
        if (self.map != null) {
            self.map.setOnMapClickListener(null);
            self.map.setOnMarkerDragListener(null);
            self.map.stopAnimation();
        }

        // Delay the next step while the camera moves to the chosen location.
        int time = 0;
        // Cancel passes null: the cached fix is left unchanged and EditFinishedTask runs with no
        // delay.
        if( userLocation != null ){
            HDKDeviceManager manager = HDKDeviceManager.getInstance();
            // The fix and the outdated flag change together under the manager lock, and the
            // location status is sent while the lock is still held.
            synchronized (manager) {
                manager.cachedFix = userLocation.clone();
                manager.locationOutdated = false;
                manager.sendStatus(HDKDeviceManager.EVENT_LOCATION_STATUS, HDKDeviceManager.locationEnabled);
            }
            LatLng pos = new LatLng(userLocation.latitude,userLocation.longitude);
            self.map.animateCamera(CameraUpdateFactory.newLatLng(pos));
            // For example, Update with a marker waits 800 ms before EditFinishedTask, while Cancel
            // waits 0 ms.
            time = 800;
        }

        // Posted for both outcomes. Listeners receive the chosen GeoPoint, or null for Cancel and
        // for Update with no marker.
        NotificationCenter.defaultCenter.postNotificationWith( userLocation, "jp.co.belsabex.hubea.map.ul.edit.finished", null );

        Activity a = self.getActivity();
        // The Handler uses the calling thread's looper, which is the main thread when finishEdit
        // is called from the button listeners.
        new Handler().postDelayed(new EditFinishedTask(a), time);
    }

    @Override    
    public final void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.setOnMapClickListener(this);
        this.map.setOnMarkerDragListener(this);

        // Expects a cached fix to exist; its latitude and longitude set the camera's first
        // position.
        GeoPoint point = HDKDeviceManager.getInstance().getCachedFix();

        LatLngPair p = point.point;
        double latitude = p.latitude;
        double longitude = p.longitude;
        
        userLatLng = new LatLng(point.latitude, point.longitude);
        this.map.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
        // Asks for permission with code 1, or, if permission is already granted, turns on the
        // my-location layer.
        enableMyLocation(true);
    }

    // A tap places the marker (or moves it there); a marker drop moves it. Either enables Update.
    @Override
    public final void onMapClick(LatLng latLng) {
        if (marker == null) {
            // The first tap creates a draggable marker; later taps move that same marker.
            marker = map.addMarker(new MarkerOptions().position(latLng).draggable(true));
        } else {
            marker.setPosition(latLng);
        }
        setUpdateEnabled(true);
    }

    @Override
    public final void onMarkerDragStart(Marker marker) {
    }

    @Override
    public final void onMarkerDrag(Marker marker) {
    }

    @Override
    public final void onMarkerDragEnd(Marker marker) {
        // Keeps the dropped marker, whose new position the Update button reads.
        this.marker = marker;
        setUpdateEnabled(true);
    }
    
    /**
     * The lint warning can be suppressed because setMyLocationEnabled is reached only after
     * hasLocationPermission returns true.
     */
    @SuppressLint("MissingPermission")
    public final void enableMyLocation(boolean enableMyLocation) {
        // code is 1 when enabling and 0 when disabling; onRequestPermissionsResult uses it to
        // repeat the matching call after a grant.
        int code = 0;
        if(enableMyLocation) {
            code = requestCode;

        }
        if(!HDKDeviceManager.getInstance().hasLocationPermission()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, code);
        }
        else {
            map.setMyLocationEnabled(enableMyLocation);
        }
    }
        
    public final void setUpdateEnabled(boolean enabled) {
        // setEnabled runs on the caller's thread, but the color change is posted to the main
        // looper, so the color updates after the main thread finishes its current work.
        updateButton.setEnabled(enabled);
        final int color;
        if(enabled) {
            color = UiResources.defaultColor;
        }
        else {
            color = UiResources.grayColor;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                updateButton.setBackgroundColor(color);
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_set_user_location, null);
        mapView = (MapView) view.findViewById(R.id.mapview);
        // StrictMode checks are lifted only around mapView.onCreate, and the finally block puts
        // the old policy back even if onCreate throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitAll().build());
        try{
            mapView.onCreate(savedInstanceState);
        }
        finally{
            StrictMode.setThreadPolicy(oldPolicy);
            
        }
        // An initialization failure is ignored, and the map view is still asked for its map.
        try{
            MapsInitializer.initialize(getActivity());
        }
        catch(Exception e){
        }
        // Registers this fragment as the map callback.
        mapView.getMapAsync(this);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEdit(HUISetUserLocationFragment.this, null);
            }
        });
        updateButton = (Button) view.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HUISetUserLocationFragment self = HUISetUserLocationFragment.this;
                GeoPoint userLocation = null;
                // With no marker, or a marker whose position is null, Update acts the same as
                // Cancel.
                if(self.marker != null) {
                    LatLng position = self.marker.getPosition();
                    if(position != null) {
                        userLocation = new GeoPoint(
                                position.latitude,
                                position.longitude);
                    }
                }
                finishEdit(self, userLocation);
            }
        });
        // Update stays disabled until a tap or a drag places a marker.
        setUpdateEnabled(false);
        NotificationCenter.defaultCenter.postNotificationWith( null, "jp.co.belsabex.hubea.map.ul.edit.started", null );
        return view;
    }

    @Override
    public final void onDestroy() {
        // The MapView gets the lifecycle calls passed on by this fragment: onCreate in
        // onCreateView, onResume in onResume and onDestroy here.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // These references go with the view; a null map makes any later finishEdit skip the
        // listener cleanup.
        this.marker = null;
        this.authSigner = null;
        this.map = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which means the request was interrupted, or a denial of the first
        // permission ends here with no retry.
        if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            // 一度拒否後、今後表示しないをチェックしている場合はこちらに入る。
            return;
        }
        // After a grant, enableMyLocation runs again with the flag that matches the code: 1 turns
        // the layer on and 0 turns it off.
        if(requestCode == this.requestCode) {
            enableMyLocation(true);
        }
        else if(requestCode == 0){
            enableMyLocation(false);
        }        
    }

    @Override
    public final void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
