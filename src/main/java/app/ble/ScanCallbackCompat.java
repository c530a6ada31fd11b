package app.ble;

/**
 * Registered with BluetoothUtils.register: told to stop when the Bluetooth adapter turns off.
 */
public interface ScanCallbackCompat {
    void stop();
}
