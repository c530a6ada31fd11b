/*
 * Runs BLE scans through the Lollipop scanner API. canScan starts a filtered scan and then blocks
 * for up to one second on this object's monitor. The callback wakes it on any single result, batch
 * or failure, and a failure clears resultFound, so canScan stops the scan and returns false.
 * Single results that carry a device, a scan record and raw bytes are forwarded to
 * callback.onLeScan. startScanning and stopScanning schedule setMode calls through postDelayed.
 */
package app.beacon4;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.config.BuildConfig;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class LeScanner extends ScanModeController {
    public static final int DEFAULT_VALUE = 0;

    public final class LeScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            // The notify comes before the null checks, so even a result that is dropped still
            // wakes a waiting canScan.
            synchronized (LeScanner.this) {
                LeScanner.this.notifyAll();
            }
            if (scanResult == null) {
                return;
            }
            BluetoothDevice device = scanResult.getDevice();
            int rssi = scanResult.getRssi();
            ScanRecord record = scanResult.getScanRecord();
            if (device == null || record == null) {
                return;
            }
            byte[] payload = record.getBytes();
            if (payload == null) {
                return;
            }
            LeScanner.this.callback.onLeScan(device, rssi, payload);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            synchronized (LeScanner.this) {
                LeScanner.this.notifyAll();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            synchronized (LeScanner.this) {
                LeScanner.this.resultFound = false;
                LeScanner.this.notifyAll();
            }
        }
    }

    /**
     * Set true by canScan before starting and cleared only by onScanFailed, so a one-second wait
     * with no callback at all still counts as success.
     */
    public boolean resultFound;
    public final BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
    public final LeScanCallback scanCallback = new LeScanCallback();

    @Override
    public boolean canScan() {
        synchronized (this) {
            resultFound = true;

            // filters
            ScanFilter.Builder builder = new ScanFilter.Builder();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // Unless IGNORE_EDDYSTONE is set, adds a filter for manufacturer id 76 with data
            // starting 2, 21, then starts a fresh builder for the second filter.
            if (!BuildConfig.IGNORE_EDDYSTONE) {
                builder.setManufacturerData(76, new byte[]{2, 21});
                filters.add(builder.build());
                builder = new ScanFilter.Builder();
            }
            // Manufacturer id 189 is matched with a zero mask, so its single data byte is not
            // compared.
            builder.setManufacturerData(
                    189,
                    new byte[]{0,},
                    new byte[]{0,});
            filters.add(builder.build());

            // settings
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings settings = settingsBuilder.build();

            leScanner.startScan(filters, settings, scanCallback);
            // waits up to one second for a callback to report the scan state
            try {
                // wait releases the monitor so the callbacks can enter it and notify; an interrupt
                // only ends the wait early.
                wait(1000);
            } catch (InterruptedException e) {
                // NOP
            }

            if (!resultFound) {
                // After a failure the scan is stopped through prepareScan before false is
                // returned.
                prepareScan();
            }
            return resultFound;
        }
    }

    @Override
    public void prepareScan() {
        // stopping is retried once when the first attempt fails
        try {
            leScanner.stopScan(scanCallback);
        } catch (Exception e) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (Exception ignored) {
                // NOP
            }
        }
    }

    @Override
    public void startScanning() {
        // Switches to mode 2 two seconds after the call.
        postDelayed(2000, new Runnable() {
            @Override
            public void run() {
                setMode(2);
            }
        });
    }

    @Override
    public void stopScanning() {
        postDelayed(4000, new Runnable() {
            @Override
            public void run() {
                // Reschedules itself while a scan was seen in the last 4000 ms: run at 10000 with
                // lastScanTime 7000 waits again, but with 5000 it switches to mode 1.
                long horizon = System.currentTimeMillis() - 4000L;
                if (lastScanTime >= horizon) {
                    postDelayed(4000, this);
                } else {
                    setMode(1);
                }
            }
        });
    }
}
