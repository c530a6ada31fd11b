/*
 * Applies one scan result to BeaconManager.beaconInfos on whatever thread runs it. Only type 0
 * with a ScanResultSnapshot carrying a uniqueName is handled; a new name creates a BeaconSighting,
 * a known one only gets the latest RSSI and time. When mode is positive, a sighting with a label
 * is dispatched to AppLifecycleManager if the result is a candidate, and one without a label
 * triggers a product lookup through BeaconWebApi until it gets a label or is marked resolved.
 */
package app.beacon3;

import android.util.SparseArray;

import java.util.HashMap;

import app.beacon.ScanManager;
import app.beacon.ScanResultSnapshot;
import app.bridge.AppLifecycleManager;
import app.bridge.BeaconWebApi;
import app.geo.Timestamp;

public final class CacheUpdateRunnable implements Runnable {
    public final BeaconManager.ListenerAdapter listener;
    public final int type;
    public final ScanManager.ScanResultListener info;

    public CacheUpdateRunnable(final BeaconManager.ListenerAdapter listener, final int type, final ScanManager.ScanResultListener info) {
        this.listener = listener;
        this.type = type;
        this.info = info;
    }

    public void run() {
        final BeaconManager detectBeacon = this.listener.outer;
        final int type = this.type;
        final ScanManager.ScanResultListener info = this.info;
        if (type == 0) {
            if (info != null) {
                // The cast assumes type 0 results are ScanResultSnapshot instances; any other
                // class throws ClassCastException here.
                final ScanResultSnapshot result = (ScanResultSnapshot)info;
                if (result.uniqueName != null) {
                    final int RSSI = result.rssi;
                    final SparseArray SVCData = result.data;
                    final int tx = result.txPower;
                    final boolean conFlag = result.candidate;
                    final HashMap proxReg = result.proximityCopy;
                    final String UID = result.uniqueName;
                    // All of the work, the blocking web lookup included, runs inside the
                    // beaconInfos lock, so other users of that map wait until it finishes.
                    synchronized (detectBeacon.beaconInfos) {
                        final Timestamp now = new Timestamp();
                        BeaconSighting beaconInfo = detectBeacon.beaconInfos.get(UID);
                        if (beaconInfo == null) {
                            beaconInfo = new BeaconSighting(type, UID, SVCData, RSSI, tx, proxReg, now);
                            detectBeacon.beaconInfos.put(UID, beaconInfo);
                        }
                        else {
                            beaconInfo.rssi = RSSI;
                            beaconInfo.session = now;
                        }
                        if (BeaconManager.mode > 0) {
                            if (beaconInfo.label != null) {
                                if (conFlag) {
                                    detectBeacon.touchedDeviceId = beaconInfo.deviceName;
                                    AppLifecycleManager.getInstance().dispatchUpdate(beaconInfo.deviceName, beaconInfo.label, null, conFlag);
                                }
                            }
                            else if (!beaconInfo.resolved) {
                                final String[] productCode = new String[1];
                                final String[] serviceUUID = new String[1];
                                // Results come back through the one-element arrays; error 0 copies
                                // whichever of product code and service UUID was returned, leaving
                                // the other field as it was.
                                final int error = BeaconWebApi.getInstance().getJm1Product(BeaconManager.mode, UID, productCode, serviceUUID);
                                if (error == 0) {
                                    if (productCode[0] != null) {
                                        beaconInfo.label = productCode[0];
                                    }
                                    if (serviceUUID[0] != null) {
                                        beaconInfo.note = serviceUUID[0];
                                    }
                                }
                                else if (error != -1 && (error == -43 || error == -42 || error == -10)) {
                                    beaconInfo.resolved = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
