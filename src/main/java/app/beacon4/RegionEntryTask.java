/*
 * Stops ranging for one region on the scanner's dispatcher. onRegionExited posts it to the handler
 * thread when the status code is -3 and the region still has a tracker.
 */
package app.beacon4;

import app.beacon2.BeaconDispatcher;
import app.beacon2.Region;

public final class RegionEntryTask implements Runnable {
    public final BeaconScanner scanner;
    public final Region region;

    public RegionEntryTask(BeaconScanner scanner, Region region) {
        this.scanner = scanner;
        this.region = region;
    }

    @Override
    public final void run() {
        BeaconScanner scanner = this.scanner;
        Region region = this.region;
        BeaconDispatcher engine = scanner.rangingEngine;
        engine.stopRanging(region);
    }
}
