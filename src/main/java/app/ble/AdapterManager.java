/*
 * Gives the shared scanner's Bluetooth adapter one wrapper per context, built through the
 * ContextCache factory, and lets callers pause and resume scanning on that scanner. pause stops a
 * running scan when clients are registered, posts a PAUSING state to the main thread, and sets
 * suppressed in every case. resume clears suppressed and, if scanning is idle and no start is
 * already pending, schedules the scanner's start runnable after a computed delay.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;


import java.util.Set;

public final class AdapterManager {

    public static final ContextCache<AdapterManager> instance =
            new ContextCache<>(new ContextCache.Factory() {
                @Override
                public final Object create(Context context) {
                    return new AdapterManager(context);
                }
            });

    public final BleScanner helper;
    public final BluetoothAdapter adapter;

    public AdapterManager(Context context) {
        // The adapter is taken from the BleScanner singleton for the same context, so this wrapper
        // and the scanner share one adapter.
        BleScanner helper = BleScanner.singleton.get(context);
        this.helper = helper;
        this.adapter = helper.adapter;
    }

    public static AdapterManager getInstance(Context context) {
        return instance.get(context);
    }

    // Returns bonded (paired) devices.
    public final Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    public final void pause() {
        BleScanner h = helper;
        if (h.phase == 1 && h.scanActive) {
            // Locking clients keeps the count check and the stop together, so no client can be
            // added or removed between them.
            synchronized (h.clients) {
                if (h.clients.size() > 0) {
                    h.stopScan();
                    app.beacon.BleScanner.ScanState s = app.beacon.BleScanner.ScanState.PAUSING;
                    StateNotifier sn = new StateNotifier(h, s);
                    Dispatcher.runOnMainThread(sn);
                }
            }
        }
        h.suppressed = true;
    }

    public final void resume() {
        BleScanner h = helper;
        h.suppressed = false;
        if (h.phase == 1 && !h.scanActive) {
            synchronized (h.clients) {
                if (h.clients.size() > 0) {
                    // paused is set before posting, so a second resume sees it and does not post
                    // the start runnable twice.
                    if (!h.paused && !h.delayed && !h.started) {
                        h.paused = true;
                        long delay = h.computeDelay(false);
                        MainThread d = h.handler;
                        // With no handler nothing is scheduled, yet paused stays true.
                        if (d != null) {
                            Runnable r = h.startRunnable;
                            d.postDelayed(r, delay);
                        }
                    }
                }
            }
        }
    }

}
