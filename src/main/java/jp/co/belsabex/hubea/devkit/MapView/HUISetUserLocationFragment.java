package jp.co.belsabex.hubea.devkit.MapView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import app.bridge.UiResources;

import app.geo.GeoPoint;
import app.geo.LatLngPair;
import app.geo.NotificationCenter;

import navigation.EditFinishedTask;

import r2.h_2;
import r2.i_2;

import u2.a_2;
import u2.c_2;
import u2.e_2;

import v2.d;

import w1.f0_2;

import w2.f_2;

/**
 * Lets the user pick a location on a map. Both Cancel and Update end through finishEdit, which
 * posts the chosen point, or null, as the edit-finished notification.
 */
public class HUISetUserLocationFragment extends Fragment implements a_2.a_3, a_2.b_2, c_2 {
    public final int requestCode = 1;

    public a_2 map;
    public LatLng userLatLng;

    public MapView mapView;
    public w2.c_2 marker;
    
    public Button updateButton;
    public f_2 authSigner;

    /**
     * First clears the two map listeners that a() installs, so no further marker or drag events
     * arrive while editing ends.
     */
    public static void finishEdit(HUISetUserLocationFragment self, GeoPoint userLocation) {
        v2.b_2 delegate = self.map.a;
        try {
            delegate.e(null);
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        v2.b_2 dragDelegate = self.map.a;
        try {
            dragDelegate.K(null);
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        try {
            self.map.a.S();
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }

        // Delay the next step while the camera moves to the chosen location.
        int time = 0;
        // A null location (from Cancel, or when no marker is set) leaves the device fix unchanged
        // and finishes with no delay.
        if( userLocation != null ){
            HDKDeviceManager manager = HDKDeviceManager.getInstance();
            // The fix, its info and the pending flag change together under the manager lock, and
            // the event is dispatched while the lock is still held.
            synchronized (manager) {
                manager.fix = userLocation.clone();
                manager.fixInfo = manager.buildFixInfo();
                manager.fixPending = false;
                manager.dispatchEvent(1, HDKDeviceManager.fixEvent);
            }
            LatLng pos = new LatLng(userLocation.latitude,userLocation.longitude);
            r2.b_2 objectWrapper;
            try {
                v2.a_2 factory = u2.b_2.c;
                Preconditions.checkNotNull(factory, "CameraUpdateFactory is not initialized");
                r2.b_2 update = factory.q(pos);
                Preconditions.checkNotNull(update);
                objectWrapper = update;
            } catch (RemoteException e) {
                throw new s0.c_2(e);
            }
            try {
                self.map.a.r(objectWrapper, null);
                // The 800 ms delay is set only after the camera call succeeds.
                time = 800;
            } catch (RemoteException e) {
                throw new s0.c_2(e);
            }
        }

        NotificationCenter.instance.postNotificationWith( userLocation, "jp.co.belsabex.hubea.map.ul.edit.finished", null );

        Activity a = self.getActivity();
        // Handler() binds to the calling thread's looper, so finishEdit must be called on a thread
        // that has one. The button handlers run on the main thread.
        new Handler().postDelayed(new EditFinishedTask(a), time);
    }

    @Override    
    public final void a(a_2 map) {
        this.map = map;
        f0_2 settings = map.a();
        try {
            ((d) settings.b).z();
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        f0_2 settings2 = this.map.a();
        try {
            ((d) settings2.b).R();
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        f0_2 settings3 = this.map.a();
        try {
            ((d) settings3.b).O();
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        v2.b_2 delegate = this.map.a;
        try {
            delegate.e(new e_2(this));
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        v2.b_2 dragDelegate = this.map.a;
        try {
            dragDelegate.K(new u2.f_2(this));
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }

        // The cached fix must not be null here, because point.point is read immediately.
        GeoPoint point = HDKDeviceManager.getInstance().getCachedFix();

        LatLngPair p = point.point;
        double latitude = p.latitude;
        double longitude = p.longitude;
        
        userLatLng = new LatLng(point.latitude, point.longitude);
        r2.b_2 objectWrapper;
        try {
            v2.a_2 factory = u2.b_2.c;
            Preconditions.checkNotNull(factory, "CameraUpdateFactory is not initialized");
            r2.b_2 update = factory.l(userLatLng);
            Preconditions.checkNotNull(update);
            objectWrapper = update;
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        try {
            this.map.a.D(objectWrapper);
        } catch (RemoteException e) {
            throw new s0.c_2(e);
        }
        enableMyLocation(true);
    }
    
    @SuppressLint("MissingPermission")
    public final void enableMyLocation(boolean enableMyLocation) {
        // Request code 1 means turn my-location on once permission is granted; 0 means turn it
        // off. onRequestPermissionsResult maps the code back to the flag.
        int code = 0;
        if(enableMyLocation) {
            code = requestCode;

        }
        if(!HDKDeviceManager.getInstance().hasLocationPermission()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, code);
        }
        else {
            try {
                map.a.T(enableMyLocation);
            } catch (RemoteException e) {
                throw new s0.c_2(e);
            }
        }
    }
        
    public final void setUpdateEnabled(boolean enabled) {
        // The enabled state changes at once. The color is posted to the main looper, so it is
        // applied after this call returns.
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
        MapView.b_2 mapViewDelegate = mapView.b;
        // Disk and network checks are relaxed only while the map view is created from
        // savedInstanceState. The old policy is restored even if that throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitAll().build());
        try{
            mapViewDelegate.b(savedInstanceState, new r2.f_2(mapViewDelegate, savedInstanceState));
            if (mapViewDelegate.a == null) {
                r2.a_2.a(mapView);
            }
        }
        finally{
            StrictMode.setThreadPolicy(oldPolicy);
            
        }
        // Failures here are ignored. Later camera updates then fail the "CameraUpdateFactory is
        // not initialized" check.
        try{
            u2.b_2.f(getActivity());
        }
        catch(Exception e){
        }
        // Registers this fragment as the map callback: directly if the delegate already exists,
        // otherwise by adding it to the delegate's list i.
        Preconditions.checkMainThread("getMapAsync() must be called on the main thread");
        MapView.b_2 asyncDelegate = mapView.b;
        r2.c_2 delegate = asyncDelegate.a;
        if (delegate != null) {
            MapView.a_2 mapAdapter = (MapView.a_2) delegate;
            try {
                mapAdapter.b.U(new com.google.android.gms.maps.a_2(this));
            } catch (RemoteException e) {
                throw new s0.c_2(e);
            }
        } else {
            asyncDelegate.i.add(this);
        }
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
                // With no marker, or a marker without a position, Update behaves like Cancel.
                if(self.marker != null) {
                    w2.c_2 marker = self.marker;
                    LatLng position;
                    try {
                        position = marker.a.getPosition();
                    } catch (RemoteException e) {
                        throw new s0.c_2(e);
                    }
                    if(position != null) {
                        userLocation = new GeoPoint(
                                position.latitude,
                                position.longitude);
                    }
                }
                finishEdit(self, userLocation);
            }
        });
        // Update starts disabled until setUpdateEnabled(true) is called.
        setUpdateEnabled(false);
        NotificationCenter.instance.postNotificationWith( null, "jp.co.belsabex.hubea.map.ul.edit.started", null );
        return view;
    }

    @Override
    public final void onDestroy() {
        r2.a_2 mapViewDelegate = mapView.b;
        r2.c_2 delegate = mapViewDelegate.a;
        if (delegate != null) {
            MapView.a_2 mapAdapter = (MapView.a_2)delegate;
            try{
                mapAdapter.b.onDestroy();
            }
            catch( RemoteException e ){
                throw new s0.c_2(e);

            }
        } else {
            while (!mapViewDelegate.c.isEmpty() && ((i_2) mapViewDelegate.c.getLast()).b() >= 1) {
                mapViewDelegate.c.removeLast();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Map and marker references are dropped together with the view. Callbacks that arrive
        // later will see null.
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
        // An empty result means the request was interrupted. In that case, or on denial,
        // my-location stays as it was.
        if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            // 一度拒否後、今後表示しないをチェックしている場合はこちらに入る。
            return;
        }
        // Retries with the flag the request was made for. Now that permission is held, this takes
        // the branch that skips the permission request.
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
        MapView.b_2 mapViewDelegate = mapView.b;
        mapViewDelegate.b(null, new h_2(mapViewDelegate));
    }
}
