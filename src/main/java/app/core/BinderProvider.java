package app.core;

import app.beacon.ScanService;

/**
 * The scan session's device lookup and shutdown (implemented by app.ble.BleScanner2 through ScanSession).
 */
public interface BinderProvider {
    /**
     * Returns the session for a device handle (ScanService.readKey), or null.
     */
    ScanService parseDevice(byte[] handle);

    void shutdown();
}
