/*
 * Runs as a posted task and adds a tracker for a region to the scan service. It creates a
 * RegionBeaconTracker when service.trackers already has an entry for the region's uuid. Otherwise
 * it creates an EddystoneTracker, which also receives the frame listener. Either way the tracker
 * is passed to addTracker, always with null options.
 */
package app.beacon4;

import app.runtime.FrameListener;
import app.beacon3.BeaconRegion;
import app.beacon2.Region;

public final class ParseTask implements Runnable {
    public final Region region;
    public final int index;
    public final UniqueIdFilter options;
    public final RegionCallback handler;
    public final FrameListener callback;

    public final BeaconScanService service;

    public ParseTask(BeaconScanService service, Region region, int index, BeaconRegion handler, BeaconRegion callback) {
        this.service = service;
        this.region = region;
        this.index = index;
        this.options = null;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean isSession = service.trackers.get(region.uuid) != null;
        RegionBeaconTracker session;
        if (isSession) {
            session = new RegionBeaconTracker(region, index, options, handler);
        } else {
            session = new EddystoneTracker(region, index, options, handler, callback);
        }
        service.addTracker(session);
    }
}
