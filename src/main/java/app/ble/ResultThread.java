package app.ble;

import app.beacon3.BeaconManager.IntCallback;

// Runs PairingSession.pair() on this thread and passes the result to the callback.
public final class ResultThread extends Thread {
    public final PairingSession device;
    public final app.beacon.ScanService.StateListener callback;

    public ResultThread(PairingSession d, IntCallback cb) {
        this.device = d;
        this.callback = cb;
    }

    @Override
    public final void run() {
        try {
            int result = this.device.pair();
            this.callback.onState(result);
        } catch (Throwable t) {
            // A pairing that throws is reported as failed, as pair() reports its own failures.
            this.callback.onState(-1);
        }
    }
}
