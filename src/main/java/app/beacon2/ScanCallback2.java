package app.beacon2;

import java.util.ArrayList;

/**
 * Callbacks from one dispatcher: region entry, exit and state changes, plus lists of ranged
 * beacons. BeaconDispatcher describes when each one comes.
 */
public interface ScanCallback2 {
    public void onBeaconsRanged(BeaconDispatcher dispatcher, ArrayList<Beacon> beacons, Region region);

    /**
     * The monitored region has been left (no beacon of it seen for the expiry time).
     */
    public void onRangingStarted(BeaconDispatcher dispatcher, Region region);

    public void onRegionEntered(Region region);

    /**
     * Monitoring of the region failed: the engine stopped (rangingState.code -3 or -2).
     */
    public void onRegionExited(Region region, BeaconDispatcher.RangingState rangingState);

    /**
     * Ranging of the region failed: the engine stopped (rangingState.code -3 or -2).
     */
    public void onRegionStateChanged(Region region, BeaconDispatcher.RangingState rangingState);

    public void onStateDetermined(Region.RegionState state, Region region);

    public void onStopped();
}
