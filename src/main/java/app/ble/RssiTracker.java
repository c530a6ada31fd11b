/*
 * Extends the delayed scanner with per-device RSSI smoothing and periodic pairing. A monitor
 * thread, started by run, wakes every 100 ms, averages each tracked device's buffered RSSI samples
 * into averageRssi, marks a device lost with Integer.MIN_VALUE after 5 s without an update, and
 * reports each change to the scan manager. Devices not reported for 25 s are batched into a
 * PendingDeviceTask on the inherited executor. onDeviceFound refreshes the BeaconInfo of devices
 * already tracked, and onFinished stops the monitor thread before stopping the session.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.beacon.BeaconInfo;
import app.beacon.Proximity;
import app.core.BinderProvider;
import app.core.AppContainer;

public final class RssiTracker extends DelayedScanner {
    /**
     * Per-device state shared by the monitor thread and PendingDeviceTask; averageRssi uses
     * Integer.MIN_VALUE to mean lost, and lastReport starts at 0, so a new track is due for
     * reporting on its first check.
     */
    public static final class DeviceTrack {
    
        public int averageRssi;
        /**
         * Samples are buffered until the monitor averages them; 10 or more trigger an immediate
         * average.
         */
        public final ArrayList rssiSamples = new ArrayList<Integer>(10);
        public BeaconInfo info;
        public long lastUpdate = System.currentTimeMillis();
        public long lastReport;
    }

    public static void notifyRssiChanged(
        final RssiTracker tracker,
        final DeviceTrack track)
    { final BeaconInfo info = track.info;

      tracker.session2.onScanResult(info, true);
    }

    public final BleScanner2 scanner;
    public final ScanManager session2;
    /**
     * Keyed by Bluetooth address; the monitor iterates a copy of the values, so changes during a
     * pass don't disturb it.
     */
    public final Map<String, DeviceTrack> trackedDevices = Collections.<String, DeviceTrack>synchronizedMap(new HashMap<String, DeviceTrack>());
    public final Thread monitorThread;
    public final Context context2;

    public RssiTracker(
        final ScanManager session,
        final Context context,
        final Proximity proximity,
        final int[] scanMask,
        final int scanLength,
        final int experimentCount)
    { super(session, context, proximity, scanMask, scanLength, 
        experimentCount, false);

      this.session2 = session;
      this.context2 = context;

      AppContainer.getInstance();

      // The scanner supplies the per-device locks that PendingDeviceTask takes.
      this.scanner = (BleScanner2)((BinderProvider)AppContainer.instance.resolve(this.context2));

      this.monitorThread = new Thread(new Runnable()
      {
        @Override
        public void run() {
            ArrayList batch = new ArrayList<DeviceTrack>();

            while (true) {
                try {
                  TimeUnit.MILLISECONDS.sleep(100);
                }
                catch (InterruptedException e) { return; }

                for (DeviceTrack track : new ArrayList
                       <DeviceTrack>(trackedDevices.values()))
                {
                    // Checking the flag inside the loop lets onFinished stop a pass midway, not
                    // only at the sleep.
                    if (RssiTracker.this.monitorThread.isInterrupted())
                        return;

                    final BeaconInfo info = track.info;

                    // A track without valid info gets neither averaging nor a pairing report.
                    if (info == null || info.isValid == false)
                        continue;

                    long updated = System.currentTimeMillis()
                      , delta = (updated - track.lastUpdate);
                    int count = track.rssiSamples.size();

                    // More than 5 s without an average marks the device lost once; the
                    // notification fires only on the change to MIN_VALUE, not on every later pass.
                    if (delta > 5000L) {
                        if (track.averageRssi != Integer.MIN_VALUE) {
                            track.averageRssi = Integer.MIN_VALUE;
                            track.lastUpdate = updated;

                            RssiTracker.notifyRssiChanged
                              (RssiTracker.this, track);
                        } 
                    }
                    else if (count >= 10 ||
                        (delta > 1000L && count > 0)) 
                    {
                        // Averages when 10 samples are buffered or when 1 s has passed with at
                        // least one; e.g. -60, -61 and -63 give -184 / 3 = -61, since integer
                        // division truncates toward zero.
                        Integer[] samples = (Integer[])
                          track.rssiSamples.toArray(new Integer[0]);
                        int total = 0, mean = 0;

                        track.rssiSamples.clear();

                        for (Integer value : samples)
                            total += value.intValue();

                        mean = (total / count);
                        track.lastUpdate = updated;

                        // Listeners hear only when the truncated average changes.
                        if (mean != track.averageRssi) {
                            track.averageRssi = mean;

                            RssiTracker.notifyRssiChanged
                              (RssiTracker.this, track);
                        }
                    }

                    // Any track whose last report is over 25 s old is queued, whatever its RSSI
                    // state.
                    if ((updated - track.lastReport) > 25000L) {
                        track.lastReport = updated;

                        batch.add(track);
                    }
                }

                if (batch.size() > 0) {
                    // The batch is copied because it is cleared and reused on the next pass while
                    // the task may still be running.
                    ArrayList list = new ArrayList<DeviceTrack>(batch);
                    PendingDeviceTask task = new PendingDeviceTask
                          (RssiTracker.this, list);
                    WrappedRunnable runnable = new WrappedRunnable
                          (RssiTracker.this, task);

                    RssiTracker.this.executor.submit(runnable);

                    batch.clear();
                }
            }
        }
      });

      throw null;
    }

    @Override
    public void onDeviceFound(final BeaconInfo info) {
        DeviceTrack track;

        // Only addresses already tracked get the new info; this method adds no entry.
        if ((track = this.trackedDevices.get
            (info.device.getAddress())) != null)
            track.info = info;
    }

    @Override
    public void onFinished(final int status) {
        final Thread monitor = this.monitorThread;

        // Joining waits until the monitor has exited, so no RSSI notification or new batch follows
        // the session stop.
        monitor.interrupt();

        try {
            monitor.join();
        }
        catch (InterruptedException e) {}

        this.session2.stop(status);
    }

    @Override
    public void onLeScan(
        final BluetoothDevice device,
        final int rssi,
        final byte[] data)
    {
        byte[] payload = BluetoothUtils.extractReversedKey(data);

        if (payload != null) {
            BluetoothUtils.dumpBytes(payload);
            throw null;
        }
    }

    @Override
    public void run() {
        // The monitor thread starts before the scan loop in super.run.
        this.monitorThread.start();

        super.run();
    }
}
