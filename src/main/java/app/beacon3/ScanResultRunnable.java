/*
 * Folds one BLE scan result into BeaconManager.beacons. The unique name and service UUID come from
 * serviceData keys -2 and -1 and are upper-cased. An unseen name gets a new BeaconDevice in
 * devState 1, passes through refreshEntry and triggers requestScan with a ProximityListCallback; a
 * known one gets its service UUID and timestamp refreshed and, when mode is positive, its signal
 * fields and possibly a dispatch to AppLifecycleManager.
 */
package app.beacon3;

import android.util.SparseArray;

import java.util.UUID;

import app.ble.BleScanner2;
import app.ble.ScanResultInfo;
import app.beacon.ScanResultView;
import app.beacon.ScanSession;
import app.bridge.AppLifecycleManager;
import app.geo.Timestamp;

public final class ScanResultRunnable implements Runnable {
    public final BeaconManager owner;
    public final ScanSession scanRecord;
    public final SparseArray manufacturerData;
    public final ScanResultView callback;

    public ScanResultRunnable(final BeaconManager owner, final BleScanner2 scanRecord, final SparseArray manufacturerData, final ScanResultView callback) {
        this.owner = owner;
        this.scanRecord = scanRecord;
        this.manufacturerData = manufacturerData;
        this.callback = callback;
    }

    public void run() {
        final BeaconManager manager = this.owner;
        final SparseArray serviceData = this.manufacturerData;
        final ScanResultView result = this.callback;
        final BeaconManager beaconManager = manager;
        final boolean isConnectable = ((ScanResultInfo)result).isConnectable;
        final boolean isPrimary = ((ScanResultInfo)result).isNearest;
        final boolean b = ((ScanResultInfo)result).isNewlyFound;
        final int rssi = ((ScanResultInfo)result).rssi;
        final int someNumber = ((ScanResultInfo)result).sequence;
        String uniqueName = (String) serviceData.get(-2);
        if (uniqueName != null) {
            uniqueName = uniqueName.toUpperCase();
        }
        final UUID serviceUUID = (UUID) serviceData.get(-1);
        String serviceUuid = null;
        if (serviceUUID != null) {
            serviceUuid = serviceUUID.toString().toUpperCase();
        }
        final String uuid = uniqueName;
        BeaconDevice jm1Beacon;
        boolean dispatch = false;
        synchronized (manager.beacons) {
            jm1Beacon = manager.beacons.get(uuid);
            if (jm1Beacon == null) {
                jm1Beacon = new BeaconDevice(serviceUuid, uuid);
                jm1Beacon.rssi = rssi;
                // Narrowing to a byte keeps the low 8 bits: 200 becomes -56, and -128 is the value
                // validateBeacon leaves out as TxPower.
                jm1Beacon.txPower = (byte)someNumber;
                jm1Beacon.isNew = b;
                jm1Beacon.isNearest = isPrimary;
                jm1Beacon.didSelect = isConnectable;
                jm1Beacon.updateTimer = new Timestamp();
                jm1Beacon.devState = 1;
                manager.beacons.put(uuid, jm1Beacon);
                manager.refreshEntry(jm1Beacon);
                final String deviceName = jm1Beacon.jm1UniqueID;
                jm1Beacon.devState = 1;
                final ProximityListCallback cb = new ProximityListCallback(beaconManager, deviceName);
                try {
                    // UUID.fromString throws on a null or malformed serviceUUID; the catch then
                    // skips the request and the device stays in devState 1 here.
                    final UuidList uuids = new UuidList(UUID.fromString(jm1Beacon.serviceUUID));
                    final ActionTypeSet types = new ActionTypeSet();
                    manager.service.requestScan(uuids, types, cb);
                }
                catch (Throwable t) {}
            }
            else {
                // A known device always takes the newest service UUID, even a null one, before the
                // mode check.
                jm1Beacon.serviceUUID = serviceUuid;
                jm1Beacon.updateTimer = new Timestamp();
                if (BeaconManager.mode > 0) {
                    if (jm1Beacon.jm1ProductCode == null) {
                        // A failed lookup returns at once, before any signal update or dispatch;
                        // otherwise refreshEntry is repeated on each sighting while the product
                        // code is missing.
                        if (jm1Beacon.lookupFailed) {
                            return;
                        }
                        manager.refreshEntry(jm1Beacon);
                    }
                    // States 1, 2 and 8 keep the old signal values; state 7 with a service also
                    // refreshes connected, and state 4 updates fields but never dispatches.
                    if (jm1Beacon.devState != 1 && jm1Beacon.devState != 2 && jm1Beacon.devState != 8) {
                        jm1Beacon.rssi = rssi;
                        jm1Beacon.isNew = b;
                        jm1Beacon.isNearest = isPrimary;
                        jm1Beacon.didSelect = isConnectable;
                        if (jm1Beacon.zeDevice != null && jm1Beacon.devState == 7) {
                            jm1Beacon.connected = jm1Beacon.zeDevice.isConnected();
                        }
                        if (jm1Beacon.devState != 4) {
                            if (isConnectable) {
                                beaconManager.touchedDeviceId = jm1Beacon.serviceUUID;
                            }
                            // 通知はロックの外で行う
                            dispatch = jm1Beacon.jm1ProductCode != null && !jm1Beacon.dispatchSuppressed;
                        }
                    }
                }
            }
        }
        // Dispatch reads the device's fields at this point, after the lock has been released.
        if (dispatch) {
            AppLifecycleManager.getInstance().dispatchUpdate(jm1Beacon.jm1UniqueID, jm1Beacon.jm1ProductCode, jm1Beacon.serviceUUID, jm1Beacon.didSelect);
        }
    }
}
