package app.beacon;

import app.ble.CounterSource;
import app.beacon3.BaseEntity.IntCallback;
import app.beacon3.CountDownCallback;
import app.beacon3.LatchResultListenerA;
import app.beacon3.LatchResultListenerB;
import app.core.DeviceIdentity;

import java.util.Map;
import java.util.UUID;

/**
 * Implementers must also satisfy DeviceIdentity and CounterSource.
 */
public interface ScanService extends DeviceIdentity, CounterSource {
    UUID getUuid();

    long getTimestamp();

    int getVersion();

    int write(int code, byte[] data);

    int notifyData(int code, byte[] data);

    int getState();

    boolean isConnected();

    int registerCallback(IntCallback intCallback);

    /**
     * Removing these deprecated methods breaks every implementer and caller that still uses them.
     */
    @Deprecated
    int setMode(CountDownCallback countDownCallback);

    @Deprecated
    int startRanging(int maxEntries, String desc, String server, LatchResultListenerA latchResultListenerA);

    @Deprecated
    int startBroadcast(int maxEntries, String desc, String server, LatchResultListenerB latchResultListenerB);

    @Deprecated
    public int getStatus();

    /**
     * Thresholds are keyed by Proximity, the same shape the scan caches use.
     */
    Map<Proximity, Integer> getThresholds();

    interface ScanDataListener {
        void onData(int valid, byte[] pathloss);
    }

    interface StateListener {
        void onState(int uuid);
    }
}
