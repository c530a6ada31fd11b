package app.beacon2;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.util.UUID;

/**
 * One scan report: the decoded beacon samples with the sending device and its rssi. PacketParser
 * fills beacons[0] through onBeacon.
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

    /**
     * The timestamp is elapsedRealtime, the clock the engine's expiry compares with.
     */
    public void onBeacon(UUID uuid, int major, int minor, int txPower) {
        beacons[0] = new BeaconSample(device, uuid, major, minor, txPower, rssi, SystemClock.elapsedRealtime());
    }
}
