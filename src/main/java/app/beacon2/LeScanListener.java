/*
 * Turns each advertisement record into a BeaconSample and merges accepted samples into the
 * scanner's devices map. It is called directly by the adapter LE scan, or by ScanResultCallback
 * with the record bytes. A sample is kept only when its key is listed for its UUID in
 * scanner.ignoredUuids. Each kept sample is posted to the owner's handler as message 9, and then
 * the expiry timer is started if needed. In fast mode, each kept sample also pushes back the end
 * of the current scan window.
 */
package app.beacon2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;

import app.beacon2.BeaconDispatcher.BeaconOwner;
import app.beacon2.parser.PacketParser;

import java.util.ArrayList;
import java.util.UUID;

public final class LeScanListener implements BluetoothAdapter.LeScanCallback {

    public final BeaconScanner scanner;

    public LeScanListener(final BeaconScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] record) {
        long scanPeriod = -1;
        // Every 64th callback checks the stopAt deadline. Once it has passed, countdown stays at
        // or below zero, so each later callback posts the watchdog and returns until scanning
        // stops.
        --scanner.countdown;
        if (scanner.countdown <= 0) {
            final long now = SystemClock.elapsedRealtime();
            if (scanner.stopAt < now) {
                scanner.handler.sendEmptyMessage(BeaconScanner.MSG_ON_WATCHDOG_TIMEOUT);
                return;
            } else {
                scanner.countdown = 64;
            }
        }
        // Callbacks that arrive after stop, or that carry no record, are dropped.
        if (!scanner.running) {
            return;
        } else if (record == null) {
            return;
        }
        if (!scanner.running) {
            return;
        }
        int detected = BeaconSample.DEFAULT_VALUE;
        // The parser works on a private copy of the record bytes.
        byte[] copyRecord = new byte[record.length];
        System.arraycopy(record, 0, copyRecord, 0, record.length);

        BeaconSample sample = null;
        {
            // The one-element array lets the ScanResult2 callback hand back a sample. It stays
            // null when nothing is placed in it, and a parse exception also leaves sample null.
            final BeaconSample[] ret = new BeaconSample[1];
            new PacketParser();
            try {
                PacketParser.parse(copyRecord, new ScanResult2(ret, bluetoothDevice, rssi));
                sample = ret[0];
            } catch (Exception e) {
                // no op
            }
        }
        if (sample != null) {
            boolean isIgnored = false;
            final UuidTimestampMap ignoredUuids = scanner.ignoredUuids;
            synchronized (ignoredUuids) {
                final ArrayList<Long> ignoredResourceIds = ignoredUuids.get(sample.uuid);
                if (ignoredResourceIds != null) {
                    final long rid = sample.key;
                    // A listed value matches if it equals the key, equals the key with its low 32
                    // bits all set, or is -1 (any key). Example: key 0x0000000500000003 is also
                    // matched by 0x00000005FFFFFFFF.
                    final long ridWildCard = rid | 0xffffffffL;
                    for (Long resourceId : ignoredResourceIds) {
                        if (resourceId == rid || resourceId == ridWildCard) {
                            isIgnored = true;
                            break;
                        } else if (resourceId == -1) {
                            isIgnored = true;
                            break;
                        }
                    }
                }
            }
            // only ids registered in the map are processed
            if (!isIgnored) {
                return;
            }
            if (sample.ready) {
                // This switches the static fastScan on for every scanner, and only stop() turns it
                // off again.
                BeaconScanner.fastScan = true;
            }
            if (!BeaconScanner.legacyMode) {
                if (BeaconScanner.fastScan) {
                    // Each accepted sample re-arms the window end with the next scanPeriods entry,
                    // so steady traffic keeps extending the scan. Example: periodIndex 2 advances
                    // to 3, which gives 1200 ms.
                    scanner.handler.removeMessages(BeaconScanner.MSG_ON_SCAN_PERIOD);
                    scanPeriod = BeaconScanner.fastScan || !ScanConfig.legacyDevice
                            ? ScanConfig.scanPeriods[ScanConfig.periodIndex = ((ScanConfig.periodIndex + 1) % ScanConfig.scanPeriods.length)]
                            : -1;
                    scanner.handler.sendEmptyMessageDelayed(BeaconScanner.MSG_ON_SCAN_PERIOD, scanPeriod);
                }
            }
            final BeaconScanner.DeviceMap devices = scanner.devices;
            synchronized (devices) {
                final UUID uuid = sample.uuid;
                final ArrayList<BeaconSample> samples = devices.get(uuid);
                // A new UUID gets its own list. A sample that indexOf does not find is appended,
                // and a found one is updated in place so its RSSI history object is kept.
                if (samples == null) {
                    final ArrayList<BeaconSample> newSamples = new ArrayList<>();
                    newSamples.add(sample);
                    devices.put(uuid, newSamples);
                } else {
                    final int index = samples.indexOf(sample);
                    if (index < 0) {
                        samples.add(sample);
                    } else {
                        BeaconSample existing = samples.get(index);
                        if (existing.txPower != sample.txPower) {
                            // txPowerが変わったので、過去の測定履歴と連続させない。
                            final BeaconSample.RssiHistory history = existing.rssiHistory;
                            synchronized (history) {
                                history.lastCount = 0;
                                history.count = 0;
                                final BeaconSample snapshot = history.sample;
                                snapshot.distance = -1;
                                snapshot.meanRssi = 0;
                                snapshot.proximity = Beacon.Proximity.Unknown;
                                snapshot.dirty = false;
                            }
                            // txPower is updated only after the history reset, so later readings
                            // build on the new power level.
                            existing.txPower = sample.txPower;
                        }
                        existing.rssi = sample.rssi;
                        // timestamp is the age reference that expireBeacons compares against.
                        existing.timestamp = sample.timestamp;
                        final BeaconSample.RssiHistory rssiHistory = existing.rssiHistory;
                        final int newRssi = sample.rssi;
                        synchronized (rssiHistory) {
                            // ring buffer of 64 readings; a zero reading is not recorded
                            if (newRssi != 0) {
                                final int count = rssiHistory.count;
                                // count & 0x3f is count mod 64, so the reading made at count 64
                                // lands in slot 0 and overwrites the oldest; count itself keeps
                                // growing past 64.
                                rssiHistory.samples[count & 0x3f] = newRssi;
                                rssiHistory.count = count + 1;
                                rssiHistory.sample.dirty = true;
                            }
                        }
                    }
                }
            }
            {
                final ScanListener listener = scanner.listener;
                if (listener != null) {
                    final Handler ownerHandler = ((BeaconOwner.OwnerListener) listener).owner.handler;
                    // The message carries the freshly parsed sample, not the merged entry kept in
                    // devices.
                    ownerHandler.sendMessage(ownerHandler.obtainMessage(9, sample));
                }
            }
            // Makes sure the once-a-second expiry timer runs now that devices is not empty.
            scanner.updateExpiryTimer();
        }
    }
}
