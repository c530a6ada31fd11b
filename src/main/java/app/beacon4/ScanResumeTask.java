/*
 * Runs 3000 ms after the adapter reports on. If trackers are registered, it restarts scanning
 * (setting scanning in legacy mode, otherwise switching to mode 2 without checking the result). It
 * then stops and restarts ranging for each tracker's region. With no trackers it does nothing.
 */
package app.beacon4;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.beacon2.Region;
import app.config.BuildConfig;

public final class ScanResumeTask implements Runnable {
    public final ScanListenerImpl listener;

    public ScanResumeTask(ScanListenerImpl listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        ScanListenerImpl listener = this.listener;
        BeaconScanner scanner = listener.scanner;
        int traceLevel = BeaconScanner.TRACE_LEVEL;

        synchronized (scanner) {
            ConcurrentHashMap<UUID, RegionBeaconTracker> trackers = scanner.getTrackers();
            if (trackers.keySet().size() > 0) {
                boolean legacyScan = BuildConfig.legacyScan;
                if (legacyScan) {
                    scanner.scanning = true;
                } else {
                    scanner.scanModeController.setMode(2);
                }

                Iterator<RegionBeaconTracker> iterator = trackers.values().iterator();

                while (iterator.hasNext()) {
                    RegionBeaconTracker tracker = iterator.next();
                    Region region = tracker.region;
                    // Locking the scanner a second time here works because Java monitors are
                    // reentrant.
                    synchronized (scanner) {
                        scanner.rangingEngine.stopRanging(region);
                        scanner.rangingEngine.startRanging(region);
                    }
                }
            }
        }
    }
}
