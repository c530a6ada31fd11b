package app.runtime;

/**
 * Receiver of custom-ranging frame bodies (a BeaconRegion).
 */
public interface FrameListener {
}
