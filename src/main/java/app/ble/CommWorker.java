/*
 * Connects to one BLE device, either a given one or the first whose advertisement carries the
 * filter id, and runs GATT operations over that link one at a time. prepare starts a looper thread
 * for connect tasks and timers, and this worker thread, which drains the command queue. execute
 * issues one operation and blocks on a per-command latch that report releases from a GATT
 * callback, or that shutdown releases on teardown. Service discovery fills the services table that
 * commands look up by code. shutdown acts only once and reports the final state to the listener: 2
 * for a requested stop, 5 for a drop after connecting, 6 for a failure.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.beacon.BleScanner;

/**
 * GATT transport of one PairingSession. It owns the BluetoothGatt; each 16-bit command code names the characteristic
 * 0000XXXX-24F6-4000-A000-000000000000 (BluetoothUtils.extractShortId). This thread runs the queued commands one at a
 * time (read, write, notification on/off, and the 65535 "queue drained" marker) and waits for each one's GATT callback;
 * the callbacks become CommListener calls. onReset (services discovered) runs on a thread of its own, because the
 * session's channels block in it while commands run here.
 */
public final class CommWorker extends Thread {
    /**
     * The standard Client Characteristic Configuration Descriptor; writing it turns notifications
     * on or off on the peripheral.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Same value as the platform's GATT failure status; reported when a command cannot be issued
     * at all, for example with no link or an unknown code.
     */
    public static final int GATT_FAILURE = 257;

    /**
     * Compared byte by byte with BluetoothUtils.extractReversedKey of each scan record while
     * searching.
     */
    public final byte[] filter;
    public final int type;
    public final CommListener listener;
    /**
     * Unbounded and drained only by run; a command with code -1 ends the loop and code 65535 is a
     * marker, not a GATT operation.
     */
    public final BlockingQueue<CommCommand> commands = new LinkedBlockingQueue<>();
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public final BluetoothGattCallback gattCallback = new GattCallback();
    /**
     * Armed 15 s after the first connect; state 6 is reported only if no connected event arrived
     * by then.
     */
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!connected) {
                shutdown(6);
            }
        }
    };
    public Context context;
    public BluetoothAdapter adapter;
    public BluetoothManager deviceList;
    public BluetoothDevice device;
    public volatile BluetoothDevice targetDevice;
    /**
     * Set before the scan is finished on a match, so SearchTask.finish can tell a match from a
     * search that ran out.
     */
    public volatile BluetoothDevice foundDevice;
    public volatile BluetoothGatt gatt;
    /**
     * Replaced as a whole, never changed in place, so a reader holding the old reference keeps a
     * consistent table; it is emptied on connect and filled on discovery.
     */
    public volatile SparseArray<BluetoothGattCharacteristic> services = new SparseArray<>();
    public Handler handler;
    public HandlerThread handlerThread;
    public SearchTask scanTask;
    /**
     * Counted down when run reaches a 65535 marker, that is, after every command queued before the
     * marker has finished.
     */
    public CountDownLatch stopLatch;
    public int timeoutMs;
    public boolean autoConnect, legacy, connecting, done, continuous;
    /** running: a command is in progress (PairingSession.isIdle); stopping: the session asked this worker to stop. */
    public volatile boolean running, searching, connected, finished, stopping;
    /** Time from a write with response to its confirmation, of the last one. */
    public volatile long rttNanos;
    /**
     * The command whose callback is awaited; pending matches callbacks against it, and it is not
     * cleared after the command ends.
     */
    public volatile CommCommand current;
    public volatile CountDownLatch opLatch;
    /**
     * Taken just before the operation is issued; a mode 2 write's round trip is measured from
     * here.
     */
    public long opStart;

    public CommWorker(byte[] id, int type, CommListener listener) {
        super("CommWorker");
        this.filter = id;
        this.type = type;
        this.listener = listener;
    }

    /**
     * Gets the adapter and starts this thread; 0 when ready, 100 without an enabled adapter.
     */
    public final int prepare(Context context, int timeoutMs) {
        // Returns before any thread is started, so a failed prepare leaves nothing to stop.
        AdapterManager manager = BluetoothUtils.getEnabledAdapter(context);
        if (manager == null) {
            return 100;
        }
        this.context = context;
        this.timeoutMs = timeoutMs;
        this.adapter = manager.adapter;
        this.deviceList = (BluetoothManager) context.getSystemService("bluetooth");
        // Connect tasks and timers run on this looper thread, because the worker thread spends its
        // time blocked in poll and latch waits.
        this.handlerThread = new HandlerThread("CommWorker-gatt");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.start();
        return 0;
    }

    /**
     * Connects to the device; a connection that is not up within 15 s fails with state 6.
     */
    public final void connectTo(BluetoothDevice device) {
        this.device = device;
        this.targetDevice = device;
        // Only the first connection arms the 15 s timeout; with a gatt already present,
        // DelayedConnectTask is posted without one.
        if (this.gatt == null) {
            this.handler.post(new ConnectGattTask(this));
            this.handler.postDelayed(this.timeoutTask, 15000L);
        } else {
            this.handler.post(new DelayedConnectTask(this));
        }
    }

    /**
     * Searches the advertisements for the device whose id is the filter, for at most the prepare timeout; the first
     * match is connected.
     */
    public final boolean startSearch() {
        AdapterManager manager = AdapterManager.getInstance(this.context);
        this.searching = true;
        this.scanTask = new SearchTask(manager);
        // If the scanner refuses the client, the flag is reset and no timer is armed.
        if (!manager.helper.addClient(this.scanTask, null)) {
            this.searching = false;
            return false;
        }
        // The countdown uses the timeout given to prepare.
        this.handler.postDelayed(new CountdownRunnable(this), this.timeoutMs);
        return true;
    }

    public final void onDeviceFound(BluetoothDevice device) {
        // Checking and clearing under the lock lets only the first match connect; later scan hits,
        // or hits after shutdown, are dropped.
        synchronized (this) {
            if (!this.searching || this.finished) {
                return;
            }
            this.searching = false;
            this.foundDevice = device;
        }
        // foundDevice is already set, so finishing the scan here does not fail the worker with
        // state 6.
        this.scanTask.finish();
        connectTo(device);
    }

    /**
     * True when the device has every code.
     */
    public final boolean supports(int[] codes) {
        // Reads the table once, so a rediscovery swapping it mid-loop cannot mix two tables; an
        // empty array gives true.
        SparseArray<BluetoothGattCharacteristic> table = this.services;
        for (int code : codes) {
            if (table.get(code) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stop asked by the session: the commands already queued still run, then the link is closed and onStatus(2)
     * reported.
     */
    public final int finish(int reason, int retryCount, int retryTimeout) {
        // While the thread runs, the -1 marker is queued behind the pending commands, and stopping
        // makes a later disconnect report 2 instead of 5 or 6.
        if (this.isAlive()) {
            this.stopping = true;
            this.commands.offer(new CommCommand(0L, -1, false));
        } else {
            // With no live thread there is no queue to drain, so the link is closed at once.
            shutdown(2);
        }
        return 0;
    }

    /**
     * Stop after a failure of the session (a rediscovery that did not start): closes the link, reports state 6.
     */
    public final void onFailed(int status, int retryCount, int retryTimeout) {
        shutdown(6);
    }

    public final void shutdown(int state) {
        // Setting finished under the lock lets only the first caller proceed; calls from
        // callbacks, timers, the search or run return at once, so onStatus is reported once.
        synchronized (this) {
            if (this.finished) {
                return;
            }
            this.finished = true;
        }
        this.running = false;
        this.searching = false;
        if (this.scanTask != null) {
            this.scanTask.finish();
        }
        if (this.handler != null) {
            // Drops the pending connect task and timers, timeoutTask included, before the looper
            // quits.
            this.handler.removeCallbacksAndMessages(null);
            this.handlerThread.quitSafely();
        }
        BluetoothGatt current = this.gatt;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        // Wakes run if it is waiting in execute, so the loop sees finished without sitting out the
        // command's timeout.
        CountDownLatch latch = this.opLatch;
        if (latch != null) {
            latch.countDown();
        }
        this.listener.onStatus(state);
    }

    @Override
    public final void run() {
        try {
            while (true) {
                // A timed poll rather than a blocking take lets run notice within about a second a
                // shutdown that queued nothing.
                CommCommand command = this.commands.poll(1000L, TimeUnit.MILLISECONDS);
                if (command == null) {
                    if (this.finished) {
                        return;
                    }
                    continue;
                }
                // Commands still queued behind the marker, or queued after shutdown, are dropped
                // unrun.
                if (command.code == -1 || this.finished) {
                    break;
                }
                if (command.code == 65535) {
                    CountDownLatch latch = this.stopLatch;
                    if (latch != null) {
                        latch.countDown();
                    }
                    continue;
                }
                this.running = true;
                execute(command);
                this.running = false;
            }
        } catch (InterruptedException e) {
        }
        // Also reached on interrupt; after an earlier shutdown this call returns at once.
        shutdown(2);
    }

    public final void execute(CommCommand command) throws InterruptedException {
        BluetoothGatt current = this.gatt;
        BluetoothGattCharacteristic characteristic = this.services.get(command.code);
        // A fresh latch per command, published with current before the operation is issued, so a
        // fast callback already finds both.
        CountDownLatch latch = new CountDownLatch(1);
        this.opLatch = latch;
        this.current = command;
        boolean issued = false;
        if (current != null && characteristic != null) {
            this.opStart = System.nanoTime();
            if (command.kind == CommCommand.READ) {
                issued = current.readCharacteristic(characteristic);
            } else if (command.kind == CommCommand.WRITE) {
                // Mode 1 writes without response; every other mode waits for the peripheral's
                // confirmation.
                characteristic.setWriteType(command.mode == 1
                        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(command.data);
                issued = current.writeCharacteristic(characteristic);
            } else {
                // Enabling notifications locally alone is not enough; the peripheral's CCCD must
                // also be written, and its write callback completes the command.
                issued = current.setCharacteristicNotification(characteristic, command.enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                if (issued && descriptor != null) {
                    descriptor.setValue(command.enable
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    issued = current.writeDescriptor(descriptor);
                } else if (issued) {
                    // Without a CCCD the command is reported as succeeded (status 0) right away
                    // and nothing is awaited.
                    this.listener.onProgress(command.code, 0, command.enable);
                    return;
                }
            }
        }
        if (!issued) {
            // The listener sees a failed completion with status 257 instead of silence.
            report(command, null, GATT_FAILURE);
            return;
        }
        // After the timeout the loop moves on with no completion reported; a late callback is then
        // matched against whatever command is current.
        latch.await(command.timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands a command's completion to the listener and lets the next command run.
     */
    public final void report(CommCommand command, byte[] value, int status) {
        // Reads go to onBytes, writes to onPacket, notification changes to onProgress, each with
        // the GATT status.
        if (command.kind == CommCommand.READ) {
            this.listener.onBytes(value, command.code, status);
        } else if (command.kind == CommCommand.WRITE) {
            if (command.mode == 2) {
                // Example: issued at opStart 1,000,000 ns and confirmed at 9,500,000 ns gives
                // rttNanos 8,500,000, about 8.5 ms.
                this.rttNanos = System.nanoTime() - this.opStart;
            }
            // Without a returned value the sent data is reported.
            this.listener.onPacket(value != null ? value : command.data, command.code, status);
        } else {
            this.listener.onProgress(command.code, status, command.enable);
        }
        CountDownLatch latch = this.opLatch;
        // Only the current command releases the latch, so a late completion of an older command
        // cannot end the wait of the next one.
        if (latch != null && this.current == command) {
            latch.countDown();
        }
    }

    /**
     * The command in flight on this code, or null.
     */
    public final CommCommand pending(int code, int kind) {
        // Matching both code and kind tells a reply to the queued command from an unsolicited
        // event on the same characteristic.
        CommCommand command = this.current;
        return command != null && command.code == code && command.kind == kind ? command : null;
    }

    public static int codeOf(BluetoothGattCharacteristic characteristic) {
        // Characteristics for which this yields -1 are left out of the services table.
        return BluetoothUtils.extractShortId(characteristic.getUuid());
    }

    public static ArrayList<BluetoothDevice> getDevices(Context context) {
        return findNearbyDevices((BluetoothManager) context.getSystemService("bluetooth"));
    }

    /**
     * The devices connected over GATT.
     */
    public static ArrayList findNearbyDevices(Context context) {
        return getDevices(context);
    }

    public static ArrayList<BluetoothDevice> findNearbyDevices(BluetoothManager manager) {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        // A null manager gives an empty list rather than an exception.
        if (manager != null) {
            devices.addAll(manager.getConnectedDevices(BluetoothProfile.GATT));
        }
        return devices;
    }

    /**
     * The device of the list whose known session has the id, or null.
     */
    public static BluetoothDevice findMatchingDevice(Context context, ArrayList devices, byte[] id) {
        // Devices with no known session are skipped; the first whose session payload equals id
        // wins.
        for (Object device : devices) {
            PairingSession session = ConnectionRegistry.findByDevice(context, (BluetoothDevice) device);
            if (session != null && Arrays.equals(session.settings.payload, id)) {
                return (BluetoothDevice) device;
            }
        }
        return null;
    }

    public static BluetoothDevice findDevice(BluetoothAdapter adapter, List devices, Object filter) {
        // The adapter argument is not used; without a registry context no device is found.
        Context context = ConnectionRegistry.context;
        return context == null ? null : findMatchingDevice(context, new ArrayList(devices), (byte[]) filter);
    }

    public interface CommListener {
        void onStatus(int state);

        void onResponse(int code, byte[] value);

        void onPacket(byte[] value, int code, int status);

        void onClosed(int rssi);

        void onReset();

        void onProgress(int code, int status, boolean enabled);

        void onBytes(byte[] value, int code, int status);
    }

    public static final class CommCommand {
        /**
         * A NOTIFY command with code -1 doubles as the stop marker queued by finish.
         */
        public static final int READ = 0, WRITE = 1, NOTIFY = 2;
        public final int kind;
        public final int code;
        public final byte[] data;
        /**
         * 1 writes without response, 2 writes with response and records rttNanos, any other value
         * writes with response.
         */
        public final int mode;
        /**
         * Milliseconds that execute waits for the callback; reads use 5000.
         */
        public final long timeout;
        public final boolean enable;

        public CommCommand(int code) {
            this(READ, code, null, 0, 5000L, false);
        }

        public CommCommand(int code, byte[] data, int mode, long timeout) {
            this(WRITE, code, data, mode, timeout, false);
        }

        /**
         * Argument order is timeout, code, enable.
         */
        public CommCommand(long timeout, int code, boolean enable) {
            this(NOTIFY, code, null, 0, timeout, enable);
        }

        public CommCommand(int kind, int code, byte[] data, int mode, long timeout, boolean enable) {
            this.kind = kind;
            this.code = code;
            this.data = data;
            this.mode = mode;
            this.timeout = timeout;
            this.enable = enable;
        }
    }

    /**
     * Looks for the advertisement of the device being searched.
     */
    public final class SearchTask implements BleScanner.LeScanListener {
        public final AdapterManager manager;
        public boolean ended;

        public SearchTask(AdapterManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            // Every hit after the first is ignored by onDeviceFound.
            if (Arrays.equals(BluetoothUtils.extractReversedKey(record), filter)) {
                onDeviceFound(device);
            }
        }

        public void finish() {
            // ended under the lock removes the scan client once; with no device found, the worker
            // fails with state 6, and when shutdown itself called this, that nested shutdown
            // returns at once.
            synchronized (this) {
                if (this.ended) {
                    return;
                }
                this.ended = true;
            }
            this.manager.helper.removeClient(this, null);
            searching = false;
            if (foundDevice == null) {
                shutdown(6);
            }
        }
    }

    public final class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // After shutdown every link event is ignored.
            if (finished) {
                return;
            }
            // A disconnect reports 2 after finish, 5 if the link had come up, and 6 if it never
            // did.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Repeated connected events are ignored, so discovery starts only once per link.
                if (connected) {
                    return;
                }
                connected = true;
                CommWorker.this.gatt = gatt;
                handler.removeCallbacks(timeoutTask);
                // Emptied so commands queued before discovery ends fail with 257 instead of using
                // characteristics from an earlier link.
                services = new SparseArray<>();
                // Discovery that cannot even start is a failure, state 6.
                if (!gatt.discoverServices()) {
                    shutdown(6);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // after finish the link going down is the stop itself
                shutdown(stopping ? 2 : connected ? 5 : 6);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (finished) {
                return;
            }
            // Failed discovery leaves nothing to talk to, so the worker ends with state 6.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                shutdown(6);
                return;
            }
            // Built completely and then swapped in; if two characteristics share a code, the later
            // one wins.
            SparseArray<BluetoothGattCharacteristic> table = new SparseArray<>();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int code = codeOf(characteristic);
                    if (code != -1) {
                        table.put(code, characteristic);
                    }
                }
            }
            services = table;
            // Started only after the new table is in place, so onReset already sees the discovered
            // codes.
            new Thread("CommWorker-reset") {
                @Override
                public void run() {
                    listener.onReset();
                }
            }.start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            int code = codeOf(characteristic);
            // A read nobody queued goes straight to onBytes and leaves the latch alone.
            CommCommand command = pending(code, CommCommand.READ);
            if (command != null) {
                report(command, value, status);
            } else {
                listener.onBytes(value, code, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older platform callback without a value argument; the value is taken from the
            // characteristic.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int code = codeOf(characteristic);
            CommCommand command = pending(code, CommCommand.WRITE);
            if (command != null) {
                // A queued write reports the data it sent, not the characteristic's current value.
                report(command, command.data, status);
            } else {
                listener.onPacket(characteristic.getValue(), code, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notified values never complete a command; they go straight to onResponse.
            listener.onResponse(codeOf(characteristic), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            int code = codeOf(descriptor.getCharacteristic());
            CommCommand command = pending(code, CommCommand.NOTIFY);
            if (command != null) {
                report(command, null, status);
            } else {
                // For an unqueued descriptor write, a first byte other than 0 counts as enabled,
                // and a null value counts as disabled.
                listener.onProgress(code, status, descriptor.getValue() != null && descriptor.getValue()[0] != 0);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are dropped without telling the listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onClosed(rssi);
            }
        }
    }
}
