/*
 * Contract for a beacon device endpoint. It covers version, timestamp and state queries, coded
 * writes and notifications, callback registration, pairing and connection control, threshold and
 * tag access, and accessors for its sensor, command queue and peripheral link. Most operations
 * return int status codes; setMode, startRanging, startBroadcast and getStatus are deprecated.
 */
package app.beacon;

import app.ble.CommandQueue;
import app.ble.CounterSource;
import app.gatt.GattDevice;
import link.PeripheralLink;
import app.beacon3.BeaconManager.IntCallback;
import app.beacon3.CountDownCallback;
import app.device.DeviceIdentity;

import java.util.Map;
import java.util.UUID;

public interface ScanService extends DeviceIdentity, CounterSource {
    UUID getUuid();

    long getTimestamp();

    int getVersion();

    int write(int code, byte[] data);

    int notifyData(int code, byte[] data);

    int getState();

    boolean isConnected();

    int registerCallback(IntCallback intCallback);

    @Deprecated
    int setMode(CountDownCallback countDownCallback);

    @Deprecated
    int startRanging(int maxEntries, String desc, String server, ScanService.ScanDataListener listener);

    @Deprecated
    int startBroadcast(int maxEntries, String desc, String server, ScanService.ScanDataListener listener);

    @Deprecated
    public int getStatus();

    Map<Proximity, Integer> getThresholds();

    int pair();

    int cancelPairing();

    int connect();

    int connectState();

    Integer[] getTags();

    byte[] readKey();

    GattDevice getSensor();

    CommandQueue getDescriptor();

    PeripheralLink getPeripheral();

    boolean isInProgress();

    String getName();

    /**
     * Receives a validity value and the raw path-loss bytes.
     */
    interface ScanDataListener {
        void onData(int valid, byte[] pathloss);
    }

    interface StateListener {
        void onState(int uuid);
    }
}
