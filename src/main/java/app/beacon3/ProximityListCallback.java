/*
 * Handles the list reply to a requestScan for one beacon key. A non-zero status or an empty list
 * is ignored; otherwise the update is posted to BeaconManager.queueHandler and applied under the
 * beacons lock, storing the first listed service on the BeaconDevice and setting devState from its
 * first tag.
 */
package app.beacon3;

import java.util.List;

import app.beacon.ScanService;
import app.beacon.ScanSession;
import app.bridge.AppLifecycleManager;
import app.geo.Timestamp;

public final class ProximityListCallback implements ScanSession.ListCallback<List<ScanService>> {
    public final BeaconManager owner;
    public final String beaconKey;

    public ProximityListCallback(final BeaconManager owner, final String beaconKey) {
        this.owner = owner;
        this.beaconKey = beaconKey;
    }

    @Override
    public final void onListResult(final int status, final List<ScanService> list) {
        if (status != 0 || list == null || list.size() == 0) {
            return;
        }
        this.owner.queueHandler.post((Runnable)new Runnable() {
            public final void run() {
                synchronized (ProximityListCallback.this.owner.beacons) {
                    final BeaconDevice jm1Beacon = ProximityListCallback.this.owner.beacons.get(ProximityListCallback.this.beaconKey);
                    final ScanService beaconInfo = (ScanService) list.get(0);
                    if (beaconInfo == null) {
                        // A null first entry ends resolution: devState becomes 5 if a product code
                        // is known and 8 otherwise.
                        jm1Beacon.devState = ((jm1Beacon.jm1ProductCode != null) ? 5 : 8);
                        return;
                    }
                    jm1Beacon.zeDevice = beaconInfo;
                    jm1Beacon.jm1UniqueName = beaconInfo.getName();
                    jm1Beacon.typeMap = beaconInfo.getThresholds();
                    jm1Beacon.updateTimer = new Timestamp();
                    // Tag 93668 gives devState 4 and tag 91 gives 7, both marked identified; any
                    // other first tag, or no tags, gives 3, and with no tags serviceUUID is not
                    // refreshed.
                    final Integer[] typeId = beaconInfo.getTags();
                    if (typeId != null && typeId.length != 0) {
                        jm1Beacon.serviceUUID = beaconInfo.getUuid().toString().toUpperCase();
                        if ((int) typeId[0] == 93668) {
                            jm1Beacon.devState = 4;
                            jm1Beacon.jm1Type = 93668;
                            jm1Beacon.didIdentified = true;
                        } else if ((int) typeId[0] == 91) {
                            jm1Beacon.devState = 7;
                            jm1Beacon.jm1Type = 91;
                            jm1Beacon.didIdentified = true;
                        } else {
                            jm1Beacon.devState = 3;
                        }
                        // Dispatch happens only with a known product code when not suppressed;
                        // unlike ScanResultRunnable, it is made while the beacons lock is held.
                        if (jm1Beacon.jm1ProductCode != null) {
                            if (jm1Beacon.dispatchSuppressed) {
                                return;
                            }
                            AppLifecycleManager.getInstance().dispatchUpdate(jm1Beacon.jm1UniqueID, jm1Beacon.jm1ProductCode, jm1Beacon.serviceUUID, jm1Beacon.didSelect);
                        }
                    } else {
                        jm1Beacon.devState = 3;
                    }
                }
            }
        });
    }
}
