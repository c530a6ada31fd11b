/*
 * Runs Bluetooth LE scanning in a repeating cycle of a 4000 ms scan window and a 2000 ms pause,
 * and sends each raw advertisement to every registered listener. The first addClient posts
 * startRunnable on the main-thread handler. startRunnable schedules pauseRunnable, pauseRunnable
 * schedules checkRunnable, and checkRunnable posts startRunnable again, so the three runnables
 * chain for as long as clients remain. Removing the last client stops the radio, cancels all three
 * runnables and nulls handler; any runnable that still fires then returns at once. Scan-state
 * changes reach the registered ScanStateListeners through StateNotifier posts.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class BleScanner extends app.beacon.BleScanner {
    /**
     * Scan-state listeners that StateNotifier iterates; addClient and removeClient change this
     * list only while holding the clients lock, which StateNotifier also takes.
     */
    public final ArrayList callbacks;
    /**
     * Set by checkRunnable while a restart is queued, and cleared when startRunnable runs or the
     * last client leaves.
     */
    public boolean delayed;
    /**
     * Main-thread handler fetched by the first addClient. Null means no cycle is running, and
     * every runnable checks it before doing anything.
     */
    public MainThread handler;
    /**
     * Legacy callback, used only when leScanner is null; it forwards each result to a snapshot of
     * the clients.
     */
    public final BluetoothAdapter.LeScanCallback leCallback;
    public final BluetoothLeScanner leScanner;
    /**
     * Wall-clock time of the last startScan attempt, stamped even when starting throws;
     * computeDelay measures from it.
     */
    public long scanStartTime;
    public int scanMode;
    public boolean started;
    /**
     * While true, checkRunnable re-polls every pauseDuration instead of restarting, and
     * startRunnable does not schedule a pause.
     */
    public boolean paused;
    /**
     * When true, startRunnable skips starting the radio but still schedules the pause, so the
     * cycle keeps its timing.
     */
    public boolean suppressed;
    /**
     * 1 while the scan window is being timed, 0 while the pause window is being timed.
     */
    public int phase;
    public final int scanDuration = 4000;
    public final int pauseDuration = 2000;
    /**
     * Collections.synchronizedList uses the wrapper itself as its mutex, so the
     * synchronized(clients) blocks share one lock with the list's own methods.
     */
    public final List<ClientHolder> clients = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ends a pause. When clients remain and the scanner is not paused, it queues startRunnable
     * with computeDelay(false), which is always 0, so the next scan window begins at once.
     */
    public final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (BleScanner.this.handler == null) {
                return;
            }
            synchronized (BleScanner.this.clients) {
                if (BleScanner.this.clients.size() > 0) {
                    if (!BleScanner.this.paused) {
                        BleScanner.this.delayed = true;
                        long delay = BleScanner.this.computeDelay(false);
                        if (BleScanner.this.handler != null) {
                            BleScanner.this.handler.postDelayed(BleScanner.this.startRunnable, delay);
                        }
                    } else if (BleScanner.this.handler != null) {
                        // Stays in the pause phase and checks again after another pauseDuration.
                        BleScanner.this.phase = 0;
                        BleScanner.this.handler.postDelayed(BleScanner.this.checkRunnable, BleScanner.this.pauseDuration);
                    }
                }
            }
        }
    };
    public final ScanCallbackAdapter scanCallback;
    public boolean scanActive;
    public final BluetoothAdapter adapter;
    public final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            if (BleScanner.this.handler == null) {
                return;
            }
            synchronized (BleScanner.this.clients) {
                // Skips the start if a scan is already running or the scanner is suppressed.
                // SCANNING is posted only if startScan actually set scanActive, which an
                // IllegalStateException prevents.
                if (!BleScanner.this.scanActive && !BleScanner.this.suppressed) {
                    BleScanner.startScan(BleScanner.this);
                    if (BleScanner.this.scanActive) {
                        MainThread.post(new StateNotifier(BleScanner.this, ScanState.SCANNING));
                    }
                }
                // Schedules the end of the scan window 4000 ms out; this is skipped while paused.
                if (BleScanner.this.handler != null && !BleScanner.this.paused) {
                    BleScanner.this.phase = 1;
                    BleScanner.this.handler.postDelayed(BleScanner.this.pauseRunnable, BleScanner.this.scanDuration);
                }
                // Clears the one-shot flags set by addClient and checkRunnable.
                BleScanner.this.started = false;
                BleScanner.this.paused = false;
                BleScanner.this.delayed = false;
            }
        }
    };
    /**
     * Ends a scan window. It stops the radio and posts PAUSING only if clients remain and a scan
     * is active, then always times the 2000 ms pause through checkRunnable.
     */
    public final Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            if (BleScanner.this.handler == null) {
                return;
            }
            synchronized (BleScanner.this.clients) {
                if (BleScanner.this.clients.size() > 0) {
                    if (BleScanner.this.scanActive) {
                        BleScanner.this.stopScan();
                        MainThread.post(new StateNotifier(BleScanner.this, ScanState.PAUSING));
                    }
                }
                if (BleScanner.this.handler != null) {
                    BleScanner.this.phase = 0;
                    BleScanner.this.handler.postDelayed(BleScanner.this.checkRunnable, BleScanner.this.pauseDuration);
                }
            }
        }
    };

    /**
     * The factory builds a scanner from the Context that ContextCache passes in.
     */
    public static final ContextCache<BleScanner> singleton = new ContextCache<>(new ContextCache.Factory() {
        @Override
        public final Object create(Context context) {
            return new BleScanner(context);
        }
    });

    public BleScanner(Context context) {
        this.leCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                ArrayList snapshot = BleScanner.this.snapshotClients();
                Iterator it = snapshot.iterator();
                while (it.hasNext()) {
                    ClientHolder client = (ClientHolder) it.next();
                    client.callback.onLeScan(device, rssi, scanRecord);
                }
            }
        };
        this.handler = null;
        this.callbacks = new ArrayList();
        this.delayed = false;
        this.suppressed = false;
        this.started = false;
        this.paused = false;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService("bluetooth");
        // Requires an adapter, because its result is dereferenced on the next line.
        this.adapter = btManager.getAdapter();
        // May be null; in that case startScan and stopScan use the legacy adapter calls with
        // leCallback.
        this.leScanner = this.adapter.getBluetoothLeScanner();
        this.scanCallback = new ScanCallbackAdapter();
        this.scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    }

    /**
     * A single empty ScanFilter is passed, which matches every advertisement. If the platform
     * throws IllegalStateException, scanActive stays false, so startRunnable posts no SCANNING
     * state and tries again on the next cycle.
     */
    public static void startScan(BleScanner scanner) {
        try {
            scanner.scanStartTime = System.currentTimeMillis();
            if (scanner.leScanner != null) {
                BluetoothLeScanner leScanner = scanner.leScanner;
                ArrayList filters = new ArrayList();
                filters.add(new ScanFilter.Builder().build());
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanner.scanMode).build();
                leScanner.startScan(filters, scanSettings, scanner.scanCallback);
            } else {
                scanner.adapter.startLeScan(scanner.leCallback);
            }
            scanner.scanActive = true;
        } catch (IllegalStateException e) {
        }
    }

    // time left until a full scan and pause cycle has passed since the last start
    public final long computeDelay(boolean useElapsed) {
        // With useElapsed true it returns the rest of the 6000 ms cycle. A scan started 1500 ms
        // ago yields 6000 - 1500 = 4500 ms, and anything at least 6000 ms old, including the
        // initial scanStartTime of 0, yields 0. With useElapsed false it always returns 0.
        long delay;
        if (useElapsed) {
            long elapsed = System.currentTimeMillis() - this.scanStartTime;
            int scanMs = this.scanDuration;
            int pauseMs = this.pauseDuration;
            if (elapsed < scanMs + pauseMs) {
                delay = (scanMs + pauseMs) - (System.currentTimeMillis() - this.scanStartTime);
                return delay;
            }
        }
        delay = 0;
        return delay;
    }

    /**
     * Copies under the lock so result callbacks can call listeners without holding it, and without
     * failing if clients change meanwhile.
     */
    public final ArrayList snapshotClients() {
        ArrayList snapshot;
        synchronized (this.clients) {
            snapshot = new ArrayList(this.clients);
        }
        return snapshot;
    }

    /**
     * Returns false if the same listener instance is already registered, compared by identity, and
     * true otherwise. Only the change from zero clients to one starts the cycle. It waits
     * computeDelay(true) first, so a client added right after teardown does not open a new scan
     * window before the previous 6000 ms cycle has run out.
     */
    public final boolean addClient(LeScanListener callback, ScanStateListener stateCb) {
        Objects.requireNonNull(callback);
        synchronized (this.clients) {
            if (stateCb != null) {
                this.callbacks.add(stateCb);
            }
            if (this.handler == null) {
                this.handler = MainThread.get();
            }
            ClientHolder holder = new ClientHolder(callback);
            if (this.clients.size() > 0) {
                for (ClientHolder existing : this.clients) {
                    if (existing.callback == callback) {
                        return false;
                    }
                }
                this.clients.add(holder);
            } else {
                this.clients.add(holder);
                this.started = true;
                long delay = computeDelay(true);
                if (this.handler != null) {
                    this.handler.postDelayed(this.startRunnable, delay);
                }
            }
            return true;
        }
    }

    /**
     * Iterates a snapshot so that removing from clients does not disturb the loop. Whether or not
     * the listener was found, an empty client list triggers the full teardown: stop the scan, post
     * STOP, cancel all three runnables, drop the handler and reset the flags. A later addClient
     * then starts from a clean state.
     */
    public final void removeClient(LeScanListener callback, ScanStateListener stateCb) {
        Objects.requireNonNull(callback);
        synchronized (this.clients) {
            if (stateCb != null) {
                this.callbacks.remove(stateCb);
            }
            Iterator it = snapshotClients().iterator();
            while (it.hasNext()) {
                ClientHolder client = (ClientHolder) it.next();
                if (client.callback == callback) {
                    this.clients.remove(client);
                    if (this.clients.size() == 0) {
                        stopScan();
                        MainThread.post(new StateNotifier(this, ScanState.STOP));
                        if (this.handler != null) {
                            this.handler.removeCallbacks(this.startRunnable);
                            this.handler.removeCallbacks(this.pauseRunnable);
                            this.handler.removeCallbacks(this.checkRunnable);
                            this.handler = null;
                        }
                        this.started = false;
                        this.paused = false;
                        this.suppressed = false;
                        this.delayed = false;
                        return;
                    }
                    return;
                }
            }
            if (this.clients.size() == 0) {
                stopScan();
                MainThread.post(new StateNotifier(this, ScanState.STOP));
                if (this.handler != null) {
                    this.handler.removeCallbacks(this.startRunnable);
                    this.handler.removeCallbacks(this.pauseRunnable);
                    this.handler.removeCallbacks(this.checkRunnable);
                    this.handler = null;
                }
                this.started = false;
                this.paused = false;
                this.suppressed = false;
                this.delayed = false;
            }
        }
    }

    /**
     * On the leScanner path the stop call is skipped unless the adapter reports STATE_ON. A
     * NullPointerException from the platform gets one retry, and a second one is swallowed.
     * scanActive is cleared in every case, so the next startRunnable starts the scan again.
     */
    public final void stopScan() {
        try {
            try {
                if (this.leScanner != null) {
                    if (this.adapter.getState() == BluetoothAdapter.STATE_ON) {
                        this.leScanner.stopScan(this.scanCallback);
                    }
                } else {
                    this.adapter.stopLeScan(this.leCallback);
                }
            } catch (NullPointerException e) {
                // retry once
                if (this.leScanner != null) {
                    this.leScanner.stopScan(this.scanCallback);
                } else {
                    this.adapter.stopLeScan(this.leCallback);
                }
            }
        } catch (NullPointerException e2) {
        }
        this.scanActive = false;
    }

    /**
     * Only onScanResult forwards to clients; batch results and scan failures go no further than
     * the superclass.
     */
    @TargetApi(21)
    public final class ScanCallbackAdapter extends ScanCallback {
        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        /**
         * A result is delivered only when the result, its device, its scan record and the record's
         * raw bytes are all non-null. It is passed in the same form that leCallback uses.
         */
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Iterator it = BleScanner.this.snapshotClients().iterator();
            while (it.hasNext()) {
                ClientHolder client = (ClientHolder) it.next();
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    ScanRecord scanRecord = result.getScanRecord();
                    if (device != null && scanRecord != null) {
                        byte[] bytes = scanRecord.getBytes();
                        if (bytes != null) {
                            client.callback.onLeScan(device, rssi, bytes);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one listener; duplicate checks compare the wrapped callback, not the holders.
     */
    public static final class ClientHolder {
        public final LeScanListener callback;

        public ClientHolder(LeScanListener leScanListener) {
            this.callback = leScanListener;
            new Hashtable();
        }
    }
}
