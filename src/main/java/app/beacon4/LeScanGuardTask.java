/*
 * Captures one scan result and, when run, replays it into the scanner's own leScanCallback, but
 * only if scanner.scanning is still true. Results queued before legacy-mode scanning stopped are
 * therefore discarded. The record array is kept by reference, not copied.
 */
package app.beacon4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class LeScanGuardTask implements Runnable {
    public final BeaconScanner scanner;
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public LeScanGuardTask(BeaconScanner scanner, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.scanner = scanner;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public final void run() {
        BeaconScanner scanner = this.scanner;
        if (scanner.scanning) {
            BluetoothAdapter.LeScanCallback callback = scanner.leScanCallback;
            BluetoothDevice device = this.device;
            int rssi = this.rssi;
            byte[] scanRecord = this.scanRecord;
            callback.onLeScan(device, rssi, scanRecord);
        }
    }
}
