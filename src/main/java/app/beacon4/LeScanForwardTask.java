/*
 * Captures one scan result and, when run, passes it to the dispatcher's underlying scan engine
 * callback. This happens only if the engine reports both running and disabled at that moment;
 * otherwise the result is dropped. The arguments are kept as given, so the scanRecord array is
 * shared with the caller.
 */
package app.beacon4;

import android.bluetooth.BluetoothDevice;

import app.beacon2.BeaconDispatcher;

public final class LeScanForwardTask implements Runnable {
    public final BeaconScanner scanner;
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public LeScanForwardTask(BeaconScanner scanner, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.scanner = scanner;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public final void run() {
        BeaconScanner scanner = this.scanner;
        BeaconDispatcher engine = scanner.rangingEngine;
        BeaconDispatcher.BeaconOwner owner = engine.owner;
        app.beacon2.BeaconScanner scanEngine = owner.scanner;
        if (scanEngine.running && scanEngine.disabled) {
            BluetoothDevice device = this.device;
            int rssi = this.rssi;
            byte[] scanRecord = this.scanRecord;
            scanEngine.leCallback.onLeScan(device, rssi, scanRecord);
        }
    }
}
