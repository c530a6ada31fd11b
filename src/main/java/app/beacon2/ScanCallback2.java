package app.beacon2;

import java.util.ArrayList;

/**
 * Callbacks from one dispatcher: region entry, exit and state changes, plus lists of ranged
 * beacons.
 */
public interface ScanCallback2 {
    public void onBeaconsRanged(BeaconDispatcher dispatcher, ArrayList<Beacon> beacons, Region region);

    public void onRangingStarted(BeaconDispatcher dispatcher, Region region);

    public void onRegionEntered(Region region);

    public void onRegionExited(Region region, BeaconDispatcher.RangingState rangingState);

    public void onRegionStateChanged(Region region, BeaconDispatcher.RangingState rangingState);

    public void onStateDetermined(Region.RegionState state, Region region);

    public void onStopped();
}
