/*
 * Runs pairing for the devices that RssiTracker's monitor thread batched as due for a report, one
 * device at a time. For each track it finds the pairing session under the scanner's per-device
 * lock, starts communication, and waits for that session's worker to finish before moving on.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.beacon.BeaconInfo;

public final class PendingDeviceTask implements Runnable {

    public final RssiTracker owner;
    public final List devices;

    public PendingDeviceTask(
        final RssiTracker owner,
        final ArrayList devices)
    { this.owner = owner;
        this.devices = devices;
    }

    @Override
    public void run() {
        for (Object object : this.devices) {
            final RssiTracker.DeviceTrack track =
              (RssiTracker.DeviceTrack)object;
            RssiTracker tracker = this.owner;
            final BeaconInfo info = track.info;
            PairingSession device = null;

            // Tracks that have not yet received a BeaconInfo are skipped.
            if (info == null)
                continue;

            // The per-address lock keeps this lookup from racing other work on the same device.
            synchronized (tracker.scanner.getDeviceLock(info.device))
            {
                device = ConnectionRegistry.findByDevice
                  (tracker.context2, info.device);
            }

            if (device == null)
                continue;

            device.status = 0;

            // A non-zero start result resets lastReport to 0, so on its next pass the monitor
            // finds more than 25 s elapsed and queues the device again.
            if (device.startCommunication(true, 0, null) != 0)
                track.lastReport = 0L;
            else
                while (device.worker != null)
                    try {
                        // Polls every 100 ms until the session clears its worker, so devices pair
                        // one after another.
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                    catch (InterruptedException e) {
                        // Interruption cancels the pairing in progress and abandons the rest of
                        // the batch.
                        device.cancelPairing();

                        return;
                    }
        }
    }
}
