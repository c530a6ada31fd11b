package app.gatt;

/**
 * Data-block sender of a device session (app.ble.HeartbeatHandler).
 */
public interface GattDevice {
    int send(byte[] data);

    void addListener(GattListener listener);

    void removeListener(GattListener listener);
}
