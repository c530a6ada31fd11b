/*
 * Implements the scan session: it turns raw scan bytes into pairing sessions, resolves device
 * UUIDs against a local registry and a remote validator, and starts, pauses, resumes and shuts
 * down the scan manager it owns. startWith reads the options map into that manager, reserves its
 * executor, submits a DelayedScanner worker and marks the manager STARTED. shutdown clears that
 * executor and worker so a later startWith can run again. pause and resume move registered
 * managers between STARTED and PAUSED under the ScanState class lock before calling the adapter,
 * and getDeviceLock hands out one lock object per device address.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.beacon.ScanListener;
import app.beacon.ScanSession;
import app.beacon.Proximity;
import app.beacon3.BeaconManager.MonitorParams;

public final class BleScanner2 implements ScanSession {
    /**
     * Result of fetchDevices: devices holds one entry per requested UUID in request order, null
     * where none resolved, and status is 0 on success; on a failed validation devices is null and
     * status is the validator's state.
     */
    public static final class ScanBatch {
        public final List<PairingSession> devices;
        public final int status;

        public ScanBatch(
            final ArrayList<PairingSession> devices,
            final int status)
        { this.devices = devices; this.status = status; }
    }

    public final Context context;
    public final boolean enabled;

    /**
     * Managers that pause and resume walk; the list's own monitor guards that iteration.
     */
    public final ArrayList sessions = new ArrayList<ScanManager>();

    /**
     * A single worker thread, so ParseTask requests from requestScan run one at a time in
     * submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The manager that startWith configures and shutdown tears down.
     */
    public final ScanManager sessionManager;

    /**
     * Bluetooth address to lock object; read and filled only while holding the map's monitor.
     */
    public final HashMap<String, Object> deviceLocks = new HashMap<String, Object>();

    public BleScanner2(final Context context)
    { this.enabled = true;
        this.context = Objects.requireNonNull(context);
        // The manager receives this scanner, so it is built after context has been checked
        // non-null.
        this.sessionManager = new ScanManager(context, this);
    }

    /**
     * Returns the session for the scanned device, reusing the registry's entry for the same
     * address and merging the new settings into it; any failure while parsing or looking up yields
     * null instead of an exception.
     */
    @Override
    public PairingSession parseDevice(final byte[] scanData) {
        try {
            DeviceState settings = DeviceState.fromBytes
              (this.context, scanData);
            PairingSession device = ConnectionRegistry.findByAddress(this.context, settings.payload);

            if (device == null)
                device = new PairingSession(this.context, settings);
            else
                device.mergeSettings(settings);

            LibraryBootstrap.ensureInitialized();

            return device;
        }
        catch (Throwable t) {}

        return null;
    }

    /**
     * Resolves each UUID to a pairing session, first from the registry and otherwise through one
     * batched validator request covering all the rest.
     */
    public static ScanBatch fetchDevices(
        final Context context,
        final List<UUID> uuids,
        final Set<String> filters)
    {
        ScanBatch result;
        HashMap<UUID, PairingSession>
            devices = new HashMap<UUID, PairingSession>();
        ArrayList<UUID> pending = new ArrayList<UUID>();

        // A registered device is reused only if it shares a tag with filters and its protocol type
        // is neither 0 nor -1; every other UUID goes to pending for validation.
        for (UUID uuid : uuids) {
            PairingSession device =
              ConnectionRegistry.findByUuid(context, uuid);

            if (device != null) {
                ArrayList<Integer> tags = new ArrayList<Integer>(Arrays.asList(device.getTags()));

                tags.retainAll(filters);

                if (tags.size() > 0) {
                    int protocol = device.settings.type;

                    if (protocol != 0 && protocol != -1) {
                        devices.put(uuid, device);
                        continue;
                    }
                }
            }

            pending.add(uuid);
        }

        if (pending.size() > 0) {
            DeviceValidator.ValidationRequest request = new DeviceValidator.ValidationRequest();

            request.requestJson = null;

            // A null filter set sends an empty type list; otherwise the types are a copy of the
            // filters.
            if (filters == null)
                request.types.clear();
            else
                request.types = new HashSet<>(filters);

            request.requestJson = null;

            ArrayList entries = request.devices;

            entries.clear();

            if (pending.size() > 0) {
                for (UUID uuid : pending) {
                    DeviceValidator.ValidationRequest.DeviceEntry entry =
                      request.new DeviceEntry();

                    // The validator receives each UUID in hex form.
                    entry.uuid = BluetoothUtils.uuidToHex(uuid);

                    entries.add(entry);
                }
            }

            DeviceValidator validator = new DeviceValidator();

            // A failed validation aborts the whole batch, including devices already found in the
            // registry, and reports the validator's state.
            if (!validator.validate(request)) {
                result = new ScanBatch(null, validator.validationState);
                return result;
            }

            DeviceValidator.ValidationResult[]
                validity = validator.devices;

            if (validity != null && validity.length > 0) {
                for (DeviceValidator.ValidationResult value : validity) {
                    UUID uuid = null;
                    PairingSession device;
                    String manager = null;

                    if (value == null)
                        continue;

                    // The validator names the device by masterUUID, which is brought to the
                    // 36-character dashed form before parsing.
                    manager = value.masterUUID;

                    // a 32-character id is a UUID without dashes
                    if (manager != null)
                        if (manager.length() == 32) {
                            StringBuilder builder = new StringBuilder(manager);

                            // Each insert index counts the dashes already added, so 32 hex
                            // characters gain dashes at 8, 13, 18 and 23 and come out as
                            // 8-4-4-4-12, 36 characters long.
                            builder.insert(8, "-").insert(13, "-").insert(18, "-").insert(23, "-");

                            manager = builder.toString();
                        }
                        else if (manager.length() != 36)
                            manager = null;

                    // A string that UUID.fromString rejects leaves uuid null.
                    if (manager != null)
                        try {
                            uuid = UUID.fromString(manager);
                        }
                        catch (IllegalArgumentException args) {}
                        
                    device = ConnectionRegistry.findByUuid(context, uuid);

                    // Results for devices not in the local registry are dropped.
                    if (device == null)
                        continue;

                    // Only OK and NoMatchProximity count as success; any other result leaves the
                    // device's settings untouched and keeps it out of the map, so its slot in the
                    // batch is null.
                    final boolean valid =
                      value.result.equals("OK") || value.result.equals("NoMatchProximity");

                    if (valid) {
                        final DeviceState settings =
                          device.settings;

                        // Storing the validated protocol type lets a later fetchDevices reuse this
                        // device without validation when its tags still match, provided the number
                        // is neither 0 nor -1.
                        settings.type = value.protocolNumber;

                        // this protocol number marks a legacy device
                        if (value.protocolNumber == -851378633)
                          device.legacyMode = true;

                        device.setName(value.deviceName);
                        device.addFilters(value.types);
                        device.setPinMap(value.pathloss);

                        if (value.functionNumber != settings.functionNumber)
                          settings.functionNumber = value.functionNumber;

                        // Records when the settings were last refreshed from the validator.
                        settings.timestamp = System.currentTimeMillis();
                    }

                    if (valid)
                        devices.put(uuid, device);
                }
            }
        }

        // Builds the output in request order; a repeated UUID maps to the same session and an
        // unresolved one to null.
        ArrayList<PairingSession> list = new ArrayList<PairingSession>();

        for (UUID uuid : uuids)
            list.add(devices.get(uuid));

        result = new ScanBatch(list, 0);

        return result;
    }

    /**
     * Returns the same lock object for every call with the same address, creating it on first
     * request, so synchronizing on it serializes work on one device across threads, as
     * PendingDeviceTask does around registry lookups.
     */
    public final Object getDeviceLock(final BluetoothDevice device) {
        synchronized (this.deviceLocks) {
            Object result = this.deviceLocks.get(device.getAddress());

            if (result == null) {
                result = new Object();

                this.deviceLocks.put(device.getAddress(), result);
            }

            return result;
        }
    }

    @Override
    public void requestScan(
        final ArrayList list,
        final HashSet set,
        final ScanSession.ListCallback callback)
    {
        ParseTask task = new ParseTask(this, list, set, callback);

        // Parsing runs on the executor's thread, not the caller's; the callback travels with the
        // task.
        this.executor.submit(task);
    }

    @Override
    public void pause() {
        synchronized (this.sessions) {
            for (ScanManager manager : (ArrayList<ScanManager>) this.sessions) {
                // Only managers with stopRequested set and an enabled adapter take part.
                if (!manager.stopRequested)
                    continue;

                AdapterManager adapter =
                  BluetoothUtils.getEnabledAdapter(manager.context);

                if (adapter == null)
                    continue;

                // Checking and changing state is one step under the class lock, so a manager not
                // in STARTED is skipped and the adapter is paused once per transition.
                synchronized (ScanManager.ScanState.class) {
                    if (manager.state == ScanManager.ScanState.STARTED)
                        manager.state = ScanManager.ScanState.PAUSED;
                    else
                        continue;
                }

                // The adapter call sits outside the state lock, so a slow pause doesn't hold up
                // other state changes.
                adapter.pause();
            }
        }
    }

    @Override
    public void resume() {
        synchronized (this.sessions) {
            for (ScanManager manager : (ArrayList<ScanManager>) this.sessions) {
                if (!manager.stopRequested)
                    continue;

                AdapterManager adapter =
                  BluetoothUtils.getEnabledAdapter(manager.context);

                if (adapter == null)
                    continue;

                // Mirror of pause: only a PAUSED manager moves back to STARTED and resumes its
                // adapter.
                synchronized (ScanManager.ScanState.class) {
                    if (manager.state == ScanManager.ScanState.PAUSED)
                        manager.state = ScanManager.ScanState.STARTED;
                    else
                        continue;
                }

                adapter.resume();
            }
        }
    }

    @Override
    public void shutdown() {
        final ScanManager manager = this.sessionManager;
        ExecutorService executor;
        ScanWorker worker;

        // Taking and clearing executor and worker under the manager's lock lets a later startWith
        // see null and start fresh, and keeps two shutdown calls from both stopping the same
        // executor.
        synchronized (manager) {
            executor = manager.executor;
            worker = manager.worker;
            manager.executor = null;
            manager.worker = null;
        }

        if (executor != null) {
            if (worker != null) {
                // Setting the stop flag and counting down the latch wakes a worker waiting on it
                // so it can see the flag and exit.
                worker.stopped.set(true);

                final CountDownLatch latch = worker.wakeLatch;

                if (latch != null)
                    latch.countDown();
            }

            // Running tasks get up to 500 ms to finish; if they don't, or the wait is interrupted,
            // shutdownNow interrupts them.
            executor.shutdown();

            boolean terminated = false;

            try {
                terminated = executor.awaitTermination(500L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {}

            if (!terminated)
                executor.shutdownNow();
        }
    }

    @Override
    public boolean isScanning() {
        return this.enabled;
    }

    /**
     * Configures the manager from options and starts a scan; returns 100 when no Bluetooth adapter
     * is enabled, 1 when a scan already holds the executor, and 0 after starting.
     */
    @Override
    public int startWith(
        final ScanListener listener,
        final MonitorParams options)
    { 
        final ScanManager manager = this.sessionManager;

        Objects.requireNonNull(listener);

        int result = 0;

        // This writes into the caller's options map.
        options.put(0, Boolean.FALSE);
        manager.listener = listener;
        manager.pendingFilters = null;

        // key 0 is forced off above, so the search-all branches below never run
        final boolean searchAll = Boolean.TRUE.equals(options.get(0));

        // Option keys: -2 raw RSSI updates, -4 report all, -5 extended scan, -6 stopRequested,
        // which pause and resume require; a missing or non-Boolean value counts as false.
        manager.updateRawRssi = Boolean.TRUE.equals(options.get(-2));
        manager.reportAll = Boolean.TRUE.equals(options.get(-4));
        manager.extendedScan = Boolean.TRUE.equals(options.get(-5));
        manager.stopRequested = Boolean.TRUE.equals(options.get(-6));

        if (searchAll)
            throw new IllegalArgumentException("searchTarget must be DEVICE_SEARCH_TARGET_KNOWN");

        if (searchAll && manager.updateRawRssi)
            throw new IllegalArgumentException("DEVICE_SEARCH_OPTION_UPDATE_RSSI option and DEVICE_SEARCH_OPTION_UPDATE_RAW_RSSI option can not be used at the same time");

        final Object immediate = options.get(1);
        final Object requested = options.get(-1);
        final Proximity proximity;

        // Key 1 set to TRUE forces Proximity.Immediate and overrides any Proximity under key -1;
        // anything else under -1 means no proximity.
        if (Boolean.TRUE.equals(immediate))
            proximity = Proximity.Immediate;
        else if (requested instanceof Proximity)
            proximity = (Proximity) requested;
        else
            proximity = null;

        final Object filter = options.get(-3);

        // A filter value of the wrong shape is ignored and pendingFilters stays null.
        if (filter != null)
            try {
                manager.pendingFilters = ScanManager.normalizeMap(filter);
            }
            catch (ClassCastException e) {}

        if (BluetoothUtils.getEnabledAdapter(manager.context) == null)
            result = 100;
        else {
            // Reserving the executor under the lock is what detects a scan already running;
            // shutdown releases it.
            synchronized (manager) {
                if (manager.executor != null)
                    return 1;

                manager.executor = Executors.newSingleThreadExecutor();
            }

            // Per-scan state is reset before the worker exists so it starts from an empty device
            // set.
            manager.devices.clear();
            manager.foundCount = 0;
            manager.lastDevice = null;
            manager.firstScan = true;

            int flags;

            if (proximity != null && !proximity.equals(Proximity.Unknown) && !manager.firstScan)
                flags = 2;
            else
                flags = 6;

            // Extended scan sets the 8 bit, e.g. 6 becomes 14.
            if (manager.extendedScan)
                flags |= 8;

            if (searchAll) {
                new RssiTracker(manager, manager.context, proximity, null, -1, flags);
                throw null;
            }

            manager.worker = new DelayedScanner(manager, manager.context, proximity, null, -1, flags, manager.reportAll);

            final ArrayList sessions = manager.settings.sessions;

            // The state becomes STARTED before the worker is submitted, so pause can act as soon
            // as the scan runs.
            synchronized (sessions) {
                synchronized (ScanManager.ScanState.class) {
                    manager.state = ScanManager.ScanState.STARTED;
                }
                manager.started = true;

                sessions.add(manager);
            }

            manager.executor.submit(manager.worker);
            LibraryBootstrap.ensureInitialized();
            // the library's loader service, which pairing waits for
            manager.context.startService(new Intent().setClassName(manager.context, LibraryBootstrap.libraryName));
            // Polling runs on its own thread alongside the worker.
            new ScanPollThread(manager).start();
        }

        return result;
    }
}
