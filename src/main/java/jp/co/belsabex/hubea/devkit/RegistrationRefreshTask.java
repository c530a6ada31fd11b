package jp.co.belsabex.hubea.devkit;

/**
 * Re-runs the push token registration.
 */
public final class RegistrationRefreshTask implements Runnable {
    @Override
    public final void run() {
        // Submitted to the executor when the network returns while no push token is registered.
        HDKDeviceManager.getInstance().refreshRegistration();
    }
}
