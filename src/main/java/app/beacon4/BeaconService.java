/*
 * Declares ranging start and stop, each keyed by a beacon UUID.
 */
package app.beacon4;

import java.util.UUID;

import app.beacon3.BeaconRegion;

public interface BeaconService {
    void startRanging(UUID uuid, int appId, BeaconRegion region);
    void stopRanging(UUID uuid);
}
