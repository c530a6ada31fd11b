/*
 * Runnable that cancels pairing on its session, started by checkDevice once polling ends.
 */
package app.device.bm1;

import app.ble.PairingSession;

public final class ShutdownTask implements Runnable {
    public final PairingSession device;

    public ShutdownTask(PairingSession bleDevice) {
        this.device = bleDevice;
    }

    @Override
    public void run() {
        this.device.cancelPairing();
    }
}
