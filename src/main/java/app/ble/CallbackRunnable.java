/*
 * Delivers one result code and payload to a scan data listener when run, so the call can be posted
 * to another thread or executor.
 */
package app.ble;

import app.beacon.ScanService;

public final class CallbackRunnable implements Runnable {

    public final KeyManager owner;
    public final ScanService.ScanDataListener listener;
    public final int resultCode;
    public final byte[] payload;

    public CallbackRunnable(
        final int resultCode,
        final ScanService.ScanDataListener listener,
        final KeyManager owner,
        final byte[] payload)
    {
        this.owner = owner;
        this.listener = listener;
        this.resultCode = resultCode;
        this.payload = payload;
    }

    @Override
    public void run() {
        PairingSession device = this.owner.connection;
        final byte[] payload = this.payload;

        this.listener.onData
          (this.resultCode, payload);
    }
}
