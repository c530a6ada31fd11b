package app.beacon4;

import java.util.UUID;

/**
 * Receives the notification events of one tracked region: event 1 with a decoded frame, 4 when
 * Bluetooth goes off, 6 when scanning could not start.
 */
public interface RegionCallback {
    void registerEntry(int eventType, UUID uuid, int index, BeaconFrame frame);
}
