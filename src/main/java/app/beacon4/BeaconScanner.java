/*
 * Receives beacon data from two sources and feeds it to the per-region trackers held in the base
 * class map. Ranging results from the BeaconDispatcher arrive in rangingListener, and
 * rangeListener wraps single beacons into that same path; it records each accepted beacon in its
 * tracker and replays any frame cached for it. Raw Bluetooth LE advertisements arrive in
 * leScanCallback, which checks their header and hands them to every tracker. The constructor wires
 * the shared LeScanner singleton to this instance, and region-state callbacks post restart or stop
 * tasks onto the base handler thread.
 */
package app.beacon4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.beacon2.Beacon;
import app.beacon2.BeaconDispatcher;
import app.beacon2.RangingCallback;
import app.beacon2.Region;
import app.beacon2.ScanCallback2;
import app.config.BuildConfig;
import identity.UniqueIdGenerator;
import app.runtime.BeaconRuntime;

public class BeaconScanner extends BeaconScannerBase {
    public static final int TRACE_LEVEL;
    /**
     * Used in place of the scan controller's mode when BuildConfig.legacyScan is set. addTracker
     * and ScanResumeTask set it, stopRanging's teardown and ScanPauseTask clear it, and
     * LeScanGuardTask replays records only while it is true.
     */
    public boolean scanning;

    public final ScanCallback2 rangingListener = new ScanCallback2() {
        @Override
        public final void onStopped() {
        }

        @Override
        public final void onRegionEntered(Region region) {
        }

        @Override
        public final void onRegionStateChanged(Region region, BeaconDispatcher.RangingState status) {
            // Only status code -3 leads to any action, and only for a region that still has a
            // tracker. The posted task starts ranging for that region again on the handler thread.
            if (status.code == -3) {
                BeaconScannerBase base = BeaconScanner.this;
                RegionBeaconTracker value = base.getTrackers().get(region.uuid);
                if (value != null) {
                    RegionExitTask task = new RegionExitTask(BeaconScanner.this, region);
                    base.postTask(task);
                }
            }

        }

        @Override
        public final void onStateDetermined(Region.RegionState state, Region region) {
        }

        @Override
        public final void onRangingStarted(BeaconDispatcher dispatcher, Region region) {
        }

        @Override
        public final void onRegionExited(Region region, BeaconDispatcher.RangingState status) {
            // Uses the same guard as onRegionStateChanged, but the posted task stops ranging for
            // the region instead.
            if (status.code == -3) {
                BeaconScannerBase base = BeaconScanner.this;
                RegionBeaconTracker value = base.getTrackers().get(region.uuid);
                if (value != null) {
                    RegionEntryTask task = new RegionEntryTask(BeaconScanner.this, region);
                    base.postTask(task);
                }
            }

        }

        @Override
        public final void onBeaconsRanged(BeaconDispatcher dispatcher, ArrayList<Beacon> beacons, Region region) {
            ConcurrentHashMap<UUID, RegionBeaconTracker> trackers = BeaconScanner.this.getTrackers();
            int traceLevel = BeaconScanner.TRACE_LEVEL;
            Objects.toString(beacons);
            Objects.toString(trackers);
            int traceId = ScanConstants.TRACE_ID;
            // A beacon is skipped when no tracker exists for its UUID, or when that tracker's
            // region UUID differs from the record's, so only registered regions collect entries.
            for (Beacon beacon : beacons) {
                RegionBeaconTracker tracker = trackers.get(beacon.uuid);
                if (tracker == null) {
                    continue;
                }

                BeaconRecord record = new BeaconRecord(beacon);
                UUID recordUuid = record.uuid;
                if (!tracker.region.uuid.equals(recordUuid)) {
                    continue;
                }

                // The key combines major and minor through UniqueIdGenerator. The same key is used
                // for the beacon map and for the cached-frame map below.
                long uniqueId = UniqueIdGenerator.toLong(record.major, record.minor);
                UniqueIdFilter filter = tracker.options;
                boolean accepted;
                // A null filter accepts every beacon; otherwise the id must be in the filter's
                // uniqueIds set.
                if (filter != null) {
                    if (!filter.uniqueIds.contains(uniqueId)) {
                        accepted = false;
                    } else {
                        Objects.toString(filter);
                        traceId = ScanConstants.TRACE_ID;
                        accepted = true;
                    }
                } else {
                    accepted = true;
                }
                if (!accepted) {
                    continue;
                }

                // The beacon is stored before the cached frame is replayed, so processFrame finds
                // it instead of caching the frame again. Ranging the same major and minor again
                // replaces the earlier entry.
                synchronized (tracker.beacons) {
                    app.beacon4.Beacon tracked = new app.beacon4.Beacon(record, tracker.index);
                    tracker.beacons.put(uniqueId, tracked);
                }

                // A frame that arrived before its beacon was ranged is processed now.
                try {
                    byte[] frame;
                    // The cached frame is removed and copied while recentFrames is locked, then
                    // processed after the lock is released, so processFrame never runs while
                    // holding it.
                    synchronized (tracker.recentFrames) {
                        byte[] cached = tracker.recentFrames.get(uniqueId);
                        if (cached != null) {
                            tracker.recentFrames.remove(Long.valueOf(uniqueId));
                            frame = Arrays.copyOf(cached, cached.length);
                        } else {
                            frame = null;
                        }
                    }

                    if (frame != null) {
                        traceId = ScanConstants.TRACE_ID;
                        tracker.processFrame(frame);
                    }
                } catch (Throwable e) {
                    // Any failure during the replay is swallowed, so the remaining beacons in the
                    // batch are still handled.
                    e.toString();
                    traceId = ScanConstants.TRACE_ID;
                }
                record.toString();
                traceId = ScanConstants.TRACE_ID;
            }

        }
    };

   public final RangingCallback rangeListener = new RangingCallback() {
      @Override
      public final void onRanged(BeaconDispatcher dispatcher, Beacon beacon, Region region) {
         int traceLevel = BeaconScanner.TRACE_LEVEL;
         Objects.toString(beacon);
         Objects.toString(region);
         int traceId = ScanConstants.TRACE_ID;
         // Wraps the single beacon in a one-element list, so it goes through exactly the same
         // filtering and storing as a batch.
         ArrayList<Beacon> beaconList = new ArrayList<>();
         beaconList.add(beacon);
         ScanCallback2 callback = BeaconScanner.this.rangingListener;
         callback.onBeaconsRanged(dispatcher, beaconList, region);
      }
   };

   public final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
         // Records shorter than 15 bytes are dropped. The header checks read bytes 3 to 10, and
         // tracker processing reads up to byte 14.
         if (scanRecord.length < 15) {
            return;
         }

         BeaconScanner scanner = BeaconScanner.this;
         // When legacyScan is set the record is not passed to processScanResult. Any Throwable
         // from that call is swallowed, so the record still reaches the header checks.
         if (!scanner.suppressed) {
            try {
               scanner.processScanResult(device, rssi, scanRecord);
            } catch (Throwable e) {
            }
         }

         // Only frames carrying the expected service header are dispatched.
         if (!"0303F8FE".equalsIgnoreCase(String.format("%02X%02X%02X%02X", Byte.valueOf(scanRecord[3]),
                 Byte.valueOf(scanRecord[4]), Byte.valueOf(scanRecord[5]), Byte.valueOf(scanRecord[6])))) {
            return;
         }

         // Formatter prints each Byte with %02X as two unsigned hex digits, so a byte of -1 gives
         // FF. Bytes 8 to 10 must then spell this fixed string, ignoring case, just as bytes 3 to
         // 6 must spell the first one.
         if (!"FFBD00".equalsIgnoreCase(String.format("%02X%02X%02X", Byte.valueOf(scanRecord[8]),
                 Byte.valueOf(scanRecord[9]), Byte.valueOf(scanRecord[10])))) {
            return;
         }

         int traceLevel = BeaconScanner.TRACE_LEVEL;
         UniqueIdGenerator.recordFrame(scanRecord);
         int traceId = ScanConstants.TRACE_ID;
         ScanModeController controller = scanner.scanModeController;
         // Every record that passes both checks updates the controller's last-scan time before
         // each tracker receives the same array.
         controller.lastScanTime = System.currentTimeMillis();
         for (RegionBeaconTracker tracker : scanner.getTrackers().values()) {
            tracker.processFrame(scanRecord);
         }
      }
   };

   /**
    * Copied from BuildConfig.verbose; the dispatcher is built with the opposite flag.
    */
   public final boolean logging;
   public final boolean suppressed;
   public final BeaconDispatcher rangingEngine;
   /**
    * The shared LeScanner singleton, also reachable as ScanModeController.instance.
    */
   public final LeScanner scanModeController;

   static {
      TRACE_LEVEL = 0;
      // Reading this static field forces BeaconServiceProvider to initialize before this class
      // finishes loading.
      BeaconRuntime runtime = BeaconServiceProvider.sharedBeaconManager;
   }

   public BeaconScanner(Context context) {
      super(context);
      boolean verbose = BuildConfig.verbose;
      this.logging = verbose;
      this.suppressed = BuildConfig.legacyScan;
      this.rangingEngine = new BeaconDispatcher(context, !verbose);
      // "bluetooth" is the Context.BLUETOOTH_SERVICE name. The adapter is stored in a static field
      // shared by all controllers.
      Object service = context.getSystemService("bluetooth");
      ScanModeController.bluetoothAdapter = ((BluetoothManager) service).getAdapter();
      // The controller is created once per process and then reused. Each new scanner points its
      // callback and scanner fields at itself, so scan results go to the most recently constructed
      // scanner.
      if (ScanModeController.instance == null) {
         ScanModeController.instance = new LeScanner();
      }

      LeScanner controller = ScanModeController.instance;
      controller.callback = this.leScanCallback;
      controller.scanner = this;
      this.scanModeController = controller;
   }

   public void processScanResult(BluetoothDevice device, int rssi, byte[] data) {
      throw new NullPointerException();
   }
}
