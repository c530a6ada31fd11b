package app.beacon2;

/**
 * Listener of a scan engine (BeaconScanner); the engine casts it to BeaconDispatcher.BeaconOwner.OwnerListener.
 */
public interface ScanListener {
}
