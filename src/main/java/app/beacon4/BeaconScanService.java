/*
 * Receives scan and payload callbacks, validates their input, and turns each one into a task
 * handed to postTask from BeaconScanner. Found devices go to LeScanGuardTask, and scan results go
 * to LeScanForwardTask unless logging is set. Payloads go to RangingDispatchTask and region
 * requests to ParseTask. Each posting is made under the instance lock except the one in
 * startRegionRanging.
 */
package app.beacon4;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.runtime.BleCallback;
import app.beacon3.BeaconRegion;
import app.beacon2.Region;

/**
 * <p>scans beacon, and manages ranging.</p>
 */
public final class BeaconScanService extends BeaconScanner implements BleCallback {
    public BeaconScanService(Context context) {
        super(context);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] beaconFrame) {
        synchronized (this) {
            postTask(new LeScanGuardTask(this, device, rssi, beaconFrame));
        }
    }

    @Override
    public void processScanResult(BluetoothDevice device, int rssi, byte[] beaconFrame) {
        synchronized (this) {
            // While logging is true, scan results are dropped instead of forwarded.
            if (logging) {
                return;
            }
            postTask(new LeScanForwardTask(this, device, rssi, beaconFrame));
        }
    }

    @Override
    public void onPayloadReceived(String rangingId, byte[] options) {
        if (options == null) {
            throw new NullPointerException("null is not allowed for payload.");
        }
        if (rangingId == null) {
            throw new NullPointerException("null is not allowed for uniqueId.");
        }
        if (options.length == 0) {
            throw new IllegalArgumentException("0 is not allowed for payload length.");
        }
        long rangingIdValue;
        try {
            // The id is parsed as hex, so "1A2B" gives 6699, and a non-hex string becomes
            // IllegalArgumentException; the later int cast keeps only the low 32 bits, so
            // "100000001" ends up as 1.
            rangingIdValue = Long.valueOf(rangingId, 16);
        } catch (NumberFormatException exc) {
            throw new IllegalArgumentException("invalid uniqueId.");
        }
        synchronized (this) {
            postTask(new RangingDispatchTask(this, options, (int)rangingIdValue));
        }
    }

    @Override
    public void startRegionRanging(Region region, int index, BeaconRegion handler, BeaconRegion callback) {
        // Only region and index are checked; handler and callback pass through to ParseTask
        // unchecked.
        if (region == null) {
            throw new NullPointerException("null is not allowed for region.");
        }
        if (index < 0) {
            throw new IllegalArgumentException("negative number is not allowed for notificationIndex.");
        }
        postTask(new ParseTask(this, region, index, handler, callback));
    }
}
