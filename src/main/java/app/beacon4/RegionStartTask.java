/*
 * Builds the tracker for a notification UUID on the handler thread and hands it to addTracker,
 * which registers it and starts ranging. The region uses -1 for both remaining numeric fields and
 * the UUID's text as its identifier. stopRanging later uses that identifier as the key to cancel
 * queued work.
 */
package app.beacon4;

import java.util.UUID;

import app.beacon2.Region;
import app.beacon3.BeaconRegion;

public final class RegionStartTask implements Runnable {
    public final BeaconScannerBase owner;
    public final UUID uuid;
    public final int index;
    public final UniqueIdFilter region;
    public final RegionCallback callback;

    public RegionStartTask(BeaconScannerBase owner, UUID uuid, int index, BeaconRegion callback) {
        this.owner = owner;
        this.uuid = uuid;
        this.index = index;
        // The filter is always null here, so the tracker accepts every major and minor.
        this.region = null;
        this.callback = callback;
    }

    @Override
    public final void run() {
        UUID uuid = this.uuid;
        String id = uuid.toString();
        Region region = new Region(uuid, -1, -1, id);
        UniqueIdFilter filter = this.region;
        RegionCallback callback = this.callback;
        int index = this.index;
        RegionBeaconTracker tracker = new RegionBeaconTracker(region, index, filter, callback);
        this.owner.addTracker(tracker);
    }
}
