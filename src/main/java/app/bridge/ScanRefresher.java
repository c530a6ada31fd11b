/*
 * Asks the BeaconManager singleton to flush its beacons. It holds no state, so one instance can be
 * run any number of times.
 */
package app.bridge;

import app.beacon3.BeaconManager;

public final class ScanRefresher implements Runnable {

    @Override
    public final void run() {
        BeaconManager manager = BeaconManager.getInstance();
        manager.flushBeacons();
    }
}
