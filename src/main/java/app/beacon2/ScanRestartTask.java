/*
 * Runs on the scanner handler after a scan pause. Under the scanner monitor it clears the
 * pending-restart flag, and if scanning is still running it restarts the scan and queues
 * MSG_ON_SCAN_PERIOD after delay ms to end that window.
 */
package app.beacon2;

public final class ScanRestartTask implements Runnable {

    public final BeaconScanner owner;
    public final long delay;

    public ScanRestartTask(final BeaconScanner owner, final long delay) {
        this.owner = owner;
        this.delay = delay;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (owner.legacyDevice) {
                // The flag is cleared even when no longer running, so a later runScanPeriod is not
                // blocked.
                owner.legacyDevice = false;
                if (owner.running) {
                    final BeaconScanner.ScanController controller = owner.controller;
                    if (controller != null) {
                        controller.startScan(owner.leCallback);
                        owner.handler.sendEmptyMessageDelayed(BeaconScanner.MSG_ON_SCAN_PERIOD, delay);
                    }
                }
            }
        }
    }
}
