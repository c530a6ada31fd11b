/*
 * Runs a Bluetooth LE scan, keeps the beacon samples it collects grouped by UUID, and ages them
 * out. LeScanListener adds samples to devices. While devices holds anything, a daemon Timer posts
 * MSG_DEV_CUT_EXPIRED_BEACONS once a second, and ScanHandler then prunes old samples and asks the
 * owner to refresh. Scanning runs in windows: runScanPeriod stops the scan, takes the next scan
 * and pause lengths from ScanConfig, and either restarts at once or posts a ScanRestartTask after
 * the pause. The instance field legacyDevice marks a pending restart. The scanner's own monitor
 * guards running, scanActive and legacyDevice, while devices is locked separately. StateReceiver
 * turns Bluetooth and screen broadcasts into handler messages.
 */
package app.beacon2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import app.beacon2.BeaconDispatcher.BeaconOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class BeaconScanner {

    /**
     * Message codes handled by ScanHandler.handleMessage. MSG_DEV_CUT_EXPIRED_BEACONS comes from
     * ExpireTask, the screen and BLE codes come from StateReceiver, and the scan-period codes
     * drive the scan window cycle.
     */
    static final int MSG_DEV_CUT_EXPIRED_BEACONS = 1002;
    static final int MSG_ON_SCREEN_ON = 1003;
    static final int MSG_ON_BLE_OFF = 1004;
    static final int MSG_ON_WATCHDOG_TIMEOUT = 1005;
    static final int MSG_ON_BLE_ON = 1006;
    static final int MSG_ON_SCAN_PERIOD = 1010;
    static final int MSG_REDO_SCAN_PERIOD = 1011;

    private static final String TAG = BeaconScanner.class.getSimpleName() + '.';

    /**
     * Fixed at class load from ScanConfig. When it is true, the fast-scan branches in
     * expireBeacons, handleMessage and LeScanListener are skipped.
     */
    public static final boolean legacyMode = ScanConfig.legacyDevice;
    /**
     * Static, so it is shared by every scanner instance. LeScanListener sets it when a sample is
     * ready, and stop() clears it. While it is set, the expiry window grows from 10 s to 20 s,
     * unless ScanConfig.legacyDevice is true.
     */
    public static boolean fastScan = false;

    public final Context context;
    public final PowerManager powerManager;
    public final ScanController controller;
    public final boolean disabled;

    public final ScanHandler handler;
    public final ScanListener listener;
    /**
     * Per-UUID lists of accepted sample keys. LeScanListener drops any sample whose key is not
     * matched here. Lock the map itself when reading it.
     */
    public final UuidTimestampMap ignoredUuids = new UuidTimestampMap();
    /**
     * UUID to sample list. Every read or write locks this object, because scan callbacks, the
     * handler thread and callers of findBeacons/hasBeacon all touch it.
     */
    public final DeviceMap devices = new DeviceMap();

    public final long maxAgeMillis = 86400000L;
    public final LeScanListener leCallback;
    /**
     * Deadline on the SystemClock.elapsedRealtime clock. LeScanListener checks it every 64
     * callbacks, and MSG_ON_WATCHDOG_TIMEOUT checks it again before stopping.
     */
    public long stopAt;
    /**
     * LeScanListener decrements this on every callback. Only when it reaches 0 is stopAt compared
     * against the clock, and then it is reset to 64.
     */
    public int countdown = 64;

    public StateReceiver stateReceiver;
    public ExpireTask expireTask;

    /**
     * True from the moment runScanPeriod stops the scan until the restart happens. It keeps a
     * second runScanPeriod from running, and ScanRestartTask only restarts while it is set.
     */
    public volatile boolean legacyDevice = false;
    public boolean running;
    /**
     * Set to true just before startScan waits, and cleared by onScanFailed. Its value after the
     * wait is what startScan returns.
     */
    public boolean scanActive;

    // コンストラクタ
    public BeaconScanner(Context context, BeaconOwner.OwnerListener listener, BeaconOwner.ScanPeriodTask periodTask, boolean disabled) {
        this.context = context;
        this.disabled = disabled;
        this.leCallback = new LeScanListener(this);
        // ScanController throws a RuntimeException when no BluetoothManager is available, so
        // construction fails in that case.
        this.controller = new ScanController(context);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.listener = listener;
        // The handler runs on periodTask's looper, so every ScanHandler message, expiry included,
        // is processed on that one thread.
        this.handler = new ScanHandler(periodTask.getLooper());
    }

    public void registerStateReceiver() {
        // Any earlier receiver is unregistered first, so at most one is registered through this
        // field.
        if (stateReceiver != null) {
            unregisterStateReceiver();
        }

        try {
            stateReceiver = new StateReceiver();
            Context ctx = context.getApplicationContext();
            StateReceiver receiver = stateReceiver;
            IntentFilter filter;
            filter = new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            // The receiver is registered on the application context, which is why
            // unregisterStateReceiver uses that same context. Exceptions are swallowed.
            ctx.registerReceiver(receiver, filter);

        } catch (Exception e) {
            // no op
        }
    }

    public void unregisterStateReceiver() {
        if (stateReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                // no op
            } finally {
                // Cleared in finally, so the field is reset even if unregistering throws.
                stateReceiver = null;
            }
        }
    }

    public ArrayList<Beacon> findBeacons(final BeaconOwner.BeaconQuery query) {
        final DeviceMap devices = this.devices;
        // The lock keeps expiry and scan callbacks from changing the lists during iteration. Each
        // match is wrapped in a new Beacon. A null query or an unknown UUID yields an empty list.
        synchronized (devices) {
            final ArrayList<Beacon> array = new ArrayList<>();
            if (query != null) {
                final ArrayList<BeaconSample> samples = devices.get(query.uuid);
                if (samples != null) {
                    for (BeaconSample sample : samples) {
                        if (query.matches(sample)) {
                            array.add(new Beacon(sample));
                        }
                    }
                }
            }
            return array;
        }
    }

    public boolean hasBeacon(final BeaconOwner.PendingMessage msg) {
        final DeviceMap devices = this.devices;
        final boolean result;
        synchronized (devices) {
            // A null msg means "is any beacon known at all". Otherwise the answer is true at the
            // first sample under msg.uuid that matches.
            if (msg == null) {
                result = !devices.isEmpty();
            } else {
                final ArrayList<BeaconSample> samples = devices.get(msg.uuid);
                boolean rc = false;
                if (samples != null) {
                    for (BeaconSample sample : samples) {
                        if (msg.matches(sample)) {
                            rc = true;
                            break;
                        }
                    }
                }
                result = rc;
            }
        }
        return result;
    }

    /**
     * Synchronized on the same monitor as runScanPeriod and ScanRestartTask, so a pending restart
     * that runs afterwards sees running false and does not restart. If the scanner is not running,
     * it returns at once.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        try {
            controller.stopScan(leCallback);
            running = false;
            fastScan = false;
            final ExpireTask task = expireTask;
            if (task != null) {
                final Timer timer = task.timer;
                if (timer != null) {
                    // Cancelling the Timer stops new expiry messages, but any
                    // MSG_DEV_CUT_EXPIRED_BEACONS already queued still runs against the cleared
                    // map.
                    timer.cancel();
                }
                task.timer = null;
                expireTask = null;
            }
            synchronized (devices) {
                devices.clear();
            }
        } catch (Exception e) {
            // no op
        } finally {
            // Runs in finally, so the receiver is dropped even if stopping the scan throws.
            unregisterStateReceiver();
        }
    }

    /**
     * Keeps one daemon Timer alive only while devices has entries. It cancels the Timer once
     * devices is empty, and starts one when there are samples and none is running. It is called
     * after each stored sample and after expiry.
     */
    public void updateExpiryTimer() {
        if (devices.isEmpty()) {
            final ExpireTask task = expireTask;
            if (task != null) {
                final Timer timer = task.timer;
                if (timer != null) {
                    timer.cancel();
                }
                task.timer = null;
                expireTask = null;
            }
        } else if (expireTask == null) {
            final ExpireTask task = expireTask = new ExpireTask();
            final long delay = 1000;
            (task.timer = new Timer(
                    "BeaconExpiredTimer" + task.hashCode(), true)).scheduleAtFixedRate(task, delay, delay);
        }
    }

    public static void runScanPeriod(final BeaconScanner scanner) {
        synchronized (scanner) {
            // Returns when the scanner is not running, has no controller, or already has a restart
            // pending (legacyDevice true). This keeps overlapping window ends from stacking
            // restarts.
            if (!scanner.running || scanner.controller == null || scanner.legacyDevice) {
                return;
            }
            scanner.legacyDevice = true;
            // Drops any queued window-end message so that only the one scheduled below remains.
            scanner.handler.removeMessages(MSG_ON_SCAN_PERIOD);
            scanner.controller.stopScan(scanner.leCallback);
            // スキャン間隔のつなぎ
            long scanDuration = (!fastScan && ScanConfig.legacyDevice) ? -1 :
                    ScanConfig.scanPeriods[ScanConfig.periodIndex = ((ScanConfig.periodIndex + 1) % ScanConfig.scanPeriods.length)];

            // スキャンインターバル
            long stdInterval = (!fastScan && ScanConfig.legacyDevice) ? -1 :
                    ScanConfig.pausePeriods[ScanConfig.pauseIndex = ((ScanConfig.pauseIndex + 1) % ScanConfig.pausePeriods.length)];


            // With fastScan false and ScanConfig.legacyDevice true, both values are -1, so the
            // scan restarts with no pause. Handler treats the -1 delay as zero, and the default
            // branch then ignores MSG_ON_SCAN_PERIOD. Otherwise, for example, a 70 ms pause is
            // followed by ScanRestartTask scanning for 1000 ms.
            if (0 <= stdInterval) {
                scanner.handler.postDelayed(new ScanRestartTask(scanner, scanDuration), stdInterval);
            } else {
                scanner.legacyDevice = false;
                scanner.controller.startScan(scanner.leCallback);
                scanner.handler.sendEmptyMessageDelayed(MSG_ON_SCAN_PERIOD, scanDuration);
            }
        }
    }

    /**
     * Runs on the main thread and only forwards messages to handler. STATE_OFF and
     * STATE_TURNING_OFF post MSG_ON_BLE_OFF, STATE_ON posts MSG_ON_BLE_ON, and screen-on posts
     * MSG_ON_SCREEN_ON. A missing EXTRA_STATE reads as Integer.MIN_VALUE and does nothing.
     */
    public final class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        handler.sendEmptyMessage(MSG_ON_BLE_OFF);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        handler.sendEmptyMessage(MSG_ON_BLE_ON);
                        break;
                    default:
                        break;
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                handler.sendEmptyMessage(MSG_ON_SCREEN_ON);

            } else {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // screen off is not handled
                }
            }
        }
    }

    public final class ScanHandler extends Handler {

        public ScanHandler(final Looper looper) {
            super(looper);
        }

        /**
         * Runs once a second through ExpireTask. The window is 10 s, or 20 s in fast scan without
         * ScanConfig.legacyDevice. Samples older than the window are removed. Samples older than
         * window minus 9000 ms keep their entry but have their RSSI history reset. Example with a
         * 10 s window: a sample 4000 ms old is past the 1000 ms mark and is reset, while one 10500
         * ms old is removed.
         */
        public void expireBeacons() {
            final boolean legacy = ScanConfig.legacyDevice;
            final long now = SystemClock.elapsedRealtime();
            final DeviceMap devices = BeaconScanner.this.devices;
            synchronized (devices) {
                ArrayList<UUID> removeCandidate = null;
                boolean sendRedo = false;
                long latestScanTimestamp = -1L;
                // In fast mode, latestScanTimestamp becomes the next pause length plus 900 ms, but
                // only if that much time has passed since the last startScan. Example: a 130 ms
                // pause gives 1030, so it is kept once 1030 ms have elapsed. This also advances
                // pauseIndex.
                if (!legacyMode) {
                    final boolean fast = fastScan;
                    if (fast) {
                        if (running && controller != null) {
                            final long period = !fast && legacy ? -1 :
                                    ScanConfig.pausePeriods[ScanConfig.pauseIndex = ((ScanConfig.pauseIndex + 1) % ScanConfig.pausePeriods.length)];
                            final long interval = !fast && legacy ? -1 : period + 900;
                            final ScanController controller = BeaconScanner.this.controller;
                            // A negative lastScanTime means no scan has started yet. It maps to
                            // -1, and the comparison fails because interval is at least 970.
                            if (interval <= (controller.lastScanTime < 0 ? -1 : SystemClock.elapsedRealtime() - controller.lastScanTime)) {
                                latestScanTimestamp = interval;
                            }
                        }
                    }
                }
                for (UUID uuid : devices.keySet()) {
                    final ArrayList<BeaconSample> samples = devices.get(uuid);
                    if (samples != null) {
                        for (final Iterator<BeaconSample> it = samples.iterator(); it.hasNext(); ) {
                            final BeaconSample sample = it.next();
                            final long expire = (!legacy && fastScan ? 20 : 10) * 1000L;
                            final long elapsed = now - sample.timestamp;
                            if (expire < elapsed) {
                                it.remove();
                            } else {
                                final long threshold = (!legacy && fastScan ? 20 : 10) * 1000L;
                                if (threshold - 9000 < elapsed) {
                                    // close to expiry: the measurement history is discarded
                                    final BeaconSample.RssiHistory history = sample.rssiHistory;
                                    synchronized (history) {
                                        history.lastCount = 0;
                                        history.count = 0;
                                        final BeaconSample snapshot = history.sample;
                                        snapshot.distance = -1;
                                        snapshot.meanRssi = 0;
                                        snapshot.proximity = Beacon.Proximity.Unknown;
                                        snapshot.dirty = false;
                                    }
                                }
                            }
                            if (!legacyMode) {
                                if (fastScan) {
                                    // A sample older than latestScanTimestamp triggers at most one
                                    // MSG_REDO_SCAN_PERIOD per pass, and none if one is already
                                    // queued.
                                    if (!sendRedo && 0 <= latestScanTimestamp && latestScanTimestamp < elapsed && !handler.hasMessages(MSG_REDO_SCAN_PERIOD)) {
                                        handler.sendEmptyMessage(MSG_REDO_SCAN_PERIOD);
                                        sendRedo = true;
                                    }
                                }
                            }
                        }
                        // Emptied UUIDs are collected here and removed after the loop, because
                        // removing keys while iterating keySet() would throw
                        // ConcurrentModificationException.
                        if (samples.isEmpty()) {
                            if (removeCandidate == null) {
                                removeCandidate = new ArrayList<>();
                            }
                            removeCandidate.add(uuid);
                        }
                    }
                }
                if (removeCandidate != null) {
                    for (UUID id : removeCandidate) {
                        devices.remove(id);
                    }
                }
            }
            {
                // Asks the owner to refresh outside the devices lock, after pruning is done.
                final ScanListener listener = BeaconScanner.this.listener;
                if (listener != null) {
                    ((BeaconOwner.OwnerListener) listener).owner.handler.refreshBeacons();
                }
            }
            // Once nothing is left, the Timer is cancelled; the next stored sample starts it
            // again.
            if (BeaconScanner.this.devices.isEmpty()) {
                updateExpiryTimer();
            }
        }

        @Override
        public void handleMessage(Message message) {
            // Every exception is swallowed so that one failing message does not end the looper
            // thread.
            try {
                switch (message.what) {
                    case MSG_ON_SCREEN_ON:
                        // Message 13 reaches the owner only when the screen is interactive,
                        // scanning is running and the owner has targets.
                        if (powerManager.isInteractive() && running) {
                            final ScanListener listener = BeaconScanner.this.listener;
                            if (listener != null) {
                                final BeaconOwner owner = ((BeaconOwner.OwnerListener) listener).owner;
                                if (!owner.targets.isEmpty()) {
                                    owner.handler.sendEmptyMessage(13);
                                }
                            }
                        }
                        break;
                    case MSG_ON_WATCHDOG_TIMEOUT:
                        if (!running) {
                            break;
                        }
                        // The watchdog re-posts itself for the remaining time until stopAt.
                        // Example: 5000 ms left means it is re-posted with 5000. Once the deadline
                        // passes, the owner gets message 14 with arg1 -3 and scanning stops.
                        final long remain = stopAt - SystemClock.elapsedRealtime();
                        if (remain <= 0) {
                            final ScanListener listener = BeaconScanner.this.listener;
                            if (listener != null) {
                                final Handler ownerHandler = ((BeaconOwner.OwnerListener) listener).owner.handler;
                                ownerHandler.sendMessage(ownerHandler.obtainMessage(14, -3, 0, null));
                            }
                            stop();
                        } else {
                            sendEmptyMessageDelayed(MSG_ON_WATCHDOG_TIMEOUT, remain);
                        }
                        break;
                    case MSG_DEV_CUT_EXPIRED_BEACONS:
                        expireBeacons();
                        break;

                    default:
                        // In fast mode, MSG_ON_SCAN_PERIOD ends the window, and
                        // MSG_REDO_SCAN_PERIOD first drops a queued MSG_ON_SCAN_PERIOD and then
                        // ends it; every other code, MSG_ON_BLE_ON included, is ignored. Outside
                        // fast mode, only MSG_ON_BLE_ON reaches runScanPeriod.
                        if (!legacyMode && fastScan) {
                            if (message.what != MSG_ON_SCAN_PERIOD) {
                                if (message.what != MSG_REDO_SCAN_PERIOD) {
                                    break;
                                }
                                removeMessages(MSG_ON_SCAN_PERIOD);
                            }
                        } else {
                            if (message.what != MSG_ON_BLE_ON) {
                                break;
                            }
                        }
                        runScanPeriod(BeaconScanner.this);
                        break;

                    // Java matches cases by value, so this case still runs even though it is
                    // written after default. The owner gets message 14 with arg1 -2 before
                    // scanning stops.
                    case MSG_ON_BLE_OFF:
                        if (running) {
                            final ScanListener listener = BeaconScanner.this.listener;
                            if (listener != null) {
                                final Handler ownerHandler = ((BeaconOwner.OwnerListener) listener).owner.handler;
                                ownerHandler.sendMessage(ownerHandler.obtainMessage(14, -2, 0, null));
                            }
                            stop();
                        }
                        break;
                }
            } catch (Exception e) {
                // no op
            }
        }
    }

    /**
     * Uses BluetoothLeScanner when the adapter provides one, and otherwise the deprecated adapter
     * LE scan with LeScanListener as the callback. When disabled is set, start and stop do nothing
     * and startScan reports true.
     */
    public final class ScanController {

        public final BluetoothAdapter adapter;
        public final BluetoothLeScanner scanner;
        public final ScanResultCallback scanCallback;
        public volatile long lastScanTime = -1;

        public ScanController(final Context context) {
            final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                throw new RuntimeException("Bluetooth not available.");
            }

            this.adapter = manager.getAdapter();
            // getBluetoothLeScanner returns null when Bluetooth is off, and startScan/stopScan
            // then take the adapter path.
            this.scanner = adapter.getBluetoothLeScanner();
            this.scanCallback = new ScanResultCallback();
        }

        @SuppressWarnings("deprecation")
        public boolean startScan(final LeScanListener callback) {
            final boolean legacy = ScanConfig.legacyDevice;
            // Recorded on every call, disabled or not; expireBeacons measures time since the last
            // scan start from this value.
            lastScanTime = SystemClock.elapsedRealtime();
            if (!disabled) {
                if (scanner == null) {
                    return adapter.startLeScan(callback);
                } else {
                    // Runs under the scanner monitor. Callers such as runScanPeriod already hold
                    // it, which is allowed because the lock is reentrant. wait() releases every
                    // hold, so the callbacks can acquire the monitor and notifyAll.
                    synchronized (BeaconScanner.this) {
                        scanActive = true;
                        final ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                        scanner.startScan(null, settings, scanCallback);
                        try {
                            // wait for the first result or a failure
                            BeaconScanner.this.wait(1000);
                        } catch (InterruptedException ignored) {
                        }
                        return scanActive;
                    }
                }
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        public void stopScan(final LeScanListener callback) {
            if (!disabled) {
                if (scanner == null) {
                    adapter.stopLeScan(callback);
                } else {
                    synchronized (BeaconScanner.this) {
                        // On the BluetoothLeScanner path, the stop call is skipped unless the
                        // adapter reports STATE_ON.
                        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                            scanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every callback calls notifyAll to wake the wait in startScan. Single results are turned into
     * raw record bytes and passed to LeScanListener.onLeScan while the scanner monitor is held, so
     * both scan APIs share one parsing path. Batch results only wake the waiter and are not
     * processed.
     */
    public final class ScanResultCallback extends ScanCallback {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            synchronized (BeaconScanner.this) {
                BeaconScanner.this.notifyAll();
                if (result != null) {
                    final BluetoothDevice device = result.getDevice();
                    final int rssi = result.getRssi();
                    final ScanRecord record = result.getScanRecord();
                    if (device != null && record != null) {
                        final byte[] data = record.getBytes();
                        if (data != null) {
                            leCallback.onLeScan(device, rssi, data);
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            synchronized (BeaconScanner.this) {
                // Clearing the flag before waking makes the waiting startScan return false.
                scanActive = false;
                BeaconScanner.this.notifyAll();
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
            synchronized (BeaconScanner.this) {
                BeaconScanner.this.notifyAll();
            }
        }
    }

    public final class ExpireTask extends TimerTask {

        public Timer timer;

        @Override
        public void run() {
            // Runs on the Timer thread and only posts a message, so the expiry work itself runs on
            // the handler's looper.
            handler.sendEmptyMessage(MSG_DEV_CUT_EXPIRED_BEACONS);
        }
    }

    /**
     * Also serves as the lock for the sample lists it holds.
     */
    public final class DeviceMap extends HashMap<UUID, ArrayList<BeaconSample>> {
    }
}
