/*
 * Runs when the adapter reports off or turning off. If trackers are registered, it stops scanning
 * (clearing scanning in legacy mode, otherwise switching to mode 3) and notifies each tracker's
 * callback through registerEntry with code 4. Trackers and the monitoring flag are left as they
 * are, so ScanResumeTask can later restart the same regions. With no trackers it does nothing.
 */
package app.beacon4;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.beacon3.BeaconRegion;
import app.config.BuildConfig;

public final class ScanPauseTask implements Runnable {
   public final ScanListenerImpl listener;

   public ScanPauseTask(ScanListenerImpl listener) {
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
               scanner.scanning = false;
            } else {
               scanner.scanModeController.setMode(3);
            }

            Iterator<RegionBeaconTracker> iterator = trackers.values().iterator();

            while (iterator.hasNext()) {
               RegionBeaconTracker tracker = iterator.next();
               RegionCallback handler = tracker.handler;
               if (handler != null) {
                  UUID uuid = tracker.region.uuid;
                  BeaconRegion beaconRegion = (BeaconRegion) handler;
                  beaconRegion.registerEntry(4, uuid, tracker.index, null);
               }
            }
         }
      }

   }
}
