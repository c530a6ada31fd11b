package app.config;

/**
 * Build flags of the notification SDK (app.beacon4).
 */
public final class BuildConfig {
    /**
     * False: app.beacon4 runs its own filtered BluetoothLeScanner (LeScanner). True: it is fed only
     * by the records the app hands to BeaconScanService.onDeviceFound.
     */
    public static boolean legacyScan = false;
    /**
     * Trace mode. When set, the ranging dispatcher scans by itself and forwarded records are dropped.
     */
    public static boolean verbose = false;
    /**
     * True leaves out the Apple iBeacon scan filter of LeScanner.
     */
    public static boolean IGNORE_EDDYSTONE = false;
    /**
     * Set once the SDK singleton exists.
     */
    public static boolean initialized = false;

    private BuildConfig() {
    }
}
