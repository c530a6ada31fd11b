/*
 * Receives the list reply for one known BeaconDevice, records the status in result[0] and counts
 * the latch down exactly once, so a waiting caller can read the status after await. With status 0
 * and exactly one entry it marks the device identified with devState 7 and jm1Type set to index,
 * refreshes its timestamp and re-inserts it under the same key.
 */
package app.beacon3;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.beacon.ScanService;
import app.beacon.ScanSession;
import app.geo.Timestamp;

public final class ResolveCallback implements ScanSession.ListCallback<List<ScanService>> {
    public final BeaconManager owner;
    public final int[] result;
    public final BeaconDevice beaconInfo;
    public final int index;
    public final CountDownLatch latch;

    public ResolveCallback(final BeaconManager owner, final int[] result, final BeaconDevice beaconInfo, final int index, final CountDownLatch latch) {
        this.owner = owner;
        this.result = result;
        this.beaconInfo = beaconInfo;
        this.index = index;
        this.latch = latch;
    }

    @Override
    public final void onListResult(final int len, final List<ScanService> list) {
        this.result[0] = len;
        final int si = list == null ? 0 : list.size();
        // A non-zero status, or other than exactly one entry, returns early. Each normal return
        // counts the latch down once.
        if (len != 0 || si != 1) {
            this.latch.countDown();
            return;
        }
        synchronized (this.owner.beacons) {
            final ScanService zeDevice = list.get(0);
            // The device is looked up by jm1UniqueID under the beacons lock; a null list entry
            // still refreshes updateTimer.
            BeaconDevice jm1Beacon = this.owner.beacons.get(this.beaconInfo.jm1UniqueID);
            if (zeDevice != null) {
                jm1Beacon.zeDevice = zeDevice;
                jm1Beacon.devState = 7;
                jm1Beacon.jm1Type = this.index;
                jm1Beacon.jm1UniqueName = zeDevice.getName();
                jm1Beacon.didIdentified = true;
            }
            jm1Beacon.updateTimer = new Timestamp();
            this.owner.beacons.remove(this.beaconInfo.jm1UniqueID);
            this.owner.beacons.put(this.beaconInfo.jm1UniqueID, jm1Beacon);
        }
        this.latch.countDown();
    }
}
