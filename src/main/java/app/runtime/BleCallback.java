package app.runtime;

import android.bluetooth.BluetoothDevice;

import app.beacon2.Region;
import app.beacon3.BeaconRegion;
import app.beacon4.BeaconService;

/**
 * The notification SDK's service as the app drives it (implemented by app.beacon4.BeaconScanService).
 */
public interface BleCallback extends BeaconService {
    /**
     * A record from the app's own scan, replayed into the SDK's frame parser in legacy scan mode.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * A record from the app's own scan, handed to the iBeacon ranging engine.
     */
    void processScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * A decrypted frame body for the beacon with this unique id (8 hex digits).
     */
    void onPayloadReceived(String uniqueIdHex, byte[] payload);

    /**
     * Ranging whose frame bodies go to callback for decryption.
     */
    void startRegionRanging(Region region, int index, BeaconRegion handler, BeaconRegion callback);
}
