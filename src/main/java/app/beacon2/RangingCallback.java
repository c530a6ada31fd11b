/*
 * Receives each ranged beacon together with its dispatcher and region.
 */
package app.beacon2;

public interface RangingCallback {
    public void onRanged(BeaconDispatcher beaconDispatcher, Beacon beacon, Region region);
}
