package app.sdk;

/**
 * Told the result of a device setup (0 or a negative code).
 */
public interface DeviceCallback {
    void onSetupComplete(int result);
}
