/*
 * The base for the scan controller. setMode switches between modes 1, 2 and 3 and calls the
 * subclass hooks, while postDelayed queues tasks that any mode change cancels. Both methods lock
 * the controller. The scanner field must be set before either one runs, because both read its
 * handler.
 */
package app.beacon4;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ScanModeController {
    public BeaconScannerBase scanner;
    /**
     * Starts at 3, the mode that the teardown and pause paths return to.
     */
    public int mode = 3;
    public BluetoothAdapter.LeScanCallback callback;
    public long lastScanTime;
    public final List<Runnable> pendingTasks = Collections.synchronizedList(new ArrayList<>());
    public static BluetoothAdapter bluetoothAdapter;
    public static LeScanner instance;

    public final synchronized boolean setMode(int newMode) {
        boolean canScan = true;
        // Asking for the current mode does nothing and returns true. Otherwise every task queued
        // through postDelayed is removed from the handler and forgotten before the new mode's
        // hooks run.
        if (this.mode != newMode) {
            BeaconScannerBase scanner = this.scanner;
            List<Runnable> tasks = this.pendingTasks;
            Handler handler = scanner.handler;
            if (handler != null) {
                Iterator<Runnable> iterator = tasks.iterator();

                while (iterator.hasNext()) {
                    Runnable runnable = iterator.next();
                    handler.removeCallbacks(runnable);

                }
            }

            this.pendingTasks.clear();
            // Only mode 2 can return false, through canScan. For example, going from 3 to 2 with
            // canScan false still stores mode 2, calls stopScanning and returns false; addTracker
            // then withdraws its tracker. A value other than 1, 2 or 3 only cancels the queued
            // tasks.
            if (newMode == 2) {
                canScan = this.canScan();
                this.mode = newMode;
                this.stopScanning();
            } else {
                canScan = true;
            }

            if (newMode == 1) {
                this.prepareScan();
                this.mode = newMode;
                this.startScanning();
            }

            if (newMode == 3) {
                int traceId = ScanConstants.TRACE_ID;
                this.prepareScan();
                this.mode = newMode;
            }
        }

        return canScan;
    }

    public final synchronized void postDelayed(int delay, Runnable task) {
        // The task is recorded so that a later setMode can cancel it; with no handler it runs at
        // once.
        this.pendingTasks.add(task);
        Handler handler = this.scanner.handler;
        if (handler == null) {
            task.run();
        } else {
            handler.postDelayed(task, delay);
        }

    }

    public abstract boolean canScan();

    public abstract void prepareScan();

    public abstract void startScanning();

    public abstract void stopScanning();
}
