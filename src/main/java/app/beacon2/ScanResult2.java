package app.beacon2;

import android.bluetooth.BluetoothDevice;

/**
 * One scan report: the decoded beacon samples with the sending device and its rssi.
 */
public final class ScanResult2 {
    public final BeaconSample[] beacons;
    public final BluetoothDevice device;
    public final int rssi;

    public ScanResult2(BeaconSample[] beacons, BluetoothDevice device, int rssi) {
        this.beacons = beacons;
        this.device = device;
        this.rssi = rssi;
    }
}
