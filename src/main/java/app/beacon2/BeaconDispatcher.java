package app.beacon2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * iBeacon monitoring and ranging. Monitored regions get entry and exit decisions, ranged regions
 * get the list of their beacons about once a second. Both run on one scan engine (BeaconScanner),
 * which scans while any region is registered.
 * <p>
 * Callbacks to the ScanCallback2, all on the dispatcher's own thread:
 * <ul>
 * <li>onRegionEntered, then onStateDetermined(Inside), when a beacon of a monitored region is seen
 * while the region is not inside;</li>
 * <li>onRangingStarted, then onStateDetermined(Outside), once no beacon of an inside region has been
 * seen for the engine's expiry time (10 s): onRangingStarted is the exit event;</li>
 * <li>onBeaconsRanged for each ranged region, about once a second while the engine holds samples
 * (sorted nearest first, possibly empty); without a scan callback, the RangingCallback gets each
 * beacon instead;</li>
 * <li>when the engine stops by itself (code -3: its watchdog or a failed start; -2: Bluetooth off),
 * onRegionExited(region, state) for each monitored region and onRegionStateChanged(region, state)
 * for each ranged region. The regions stay registered; registering any region starts the engine
 * again;</li>
 * <li>onStopped once the last region is removed and scanning has stopped.</li>
 * </ul>
 */
public final class BeaconDispatcher {

    public final Context context;
    public final BeaconOwner owner;
    public volatile ScanCallback2 scanCallback;
    public volatile RangingCallback rangingCallback;

    /**
     * With disabled set, the engine does not scan by itself: records are pushed into
     * owner.scanner.leCallback.
     */
    public BeaconDispatcher(Context context, boolean disabled) {
        this.context = context;
        this.owner = new BeaconOwner(this, context, disabled);
    }

    public void setScanCallback(ScanCallback2 callback) {
        this.scanCallback = callback;
    }

    /**
     * Monitors and ranges the region.
     */
    public void addRegion(Region region) {
        owner.register(region, true, true);
    }

    /**
     * Monitors the region: entry and exit decisions. A region already monitored keeps its state.
     */
    public void registerMeasuring(Region region) {
        owner.register(region, true, false);
    }

    /**
     * Ranges the region; a suspended ranging is resumed.
     */
    public void registerRunning(Region region) {
        owner.register(region, false, true);
    }

    public void startRanging(Region region) {
        owner.register(region, false, true);
    }

    /**
     * Resumes ranging suspended through a what=5 message.
     */
    public void resume(Region region) {
        owner.register(region, false, true);
    }

    public void stopRanging(Region region) {
        synchronized (owner) {
            owner.registry.remove(this, region.identifier);
        }
        owner.update();
    }

    public void stopMonitor(Region region) {
        synchronized (owner) {
            owner.pendingMessages.remove(region.identifier);
        }
        owner.update();
    }

    /**
     * Ranges the region anew, e.g. after a failure.
     */
    public void restart(Region region) {
        stopRanging(region);
        startRanging(region);
    }

    /**
     * Why the engine stopped: FAILED (-3) or BLUETOOTH_OFF (-2).
     */
    public static final class RangingState {
        public static final int FAILED = -3;
        public static final int BLUETOOTH_OFF = -2;

        public final int code;

        public RangingState(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "RangingState(" + code + ")";
        }
    }

    /**
     * Holds the regions and the engine. Callers lock the owner before they touch pendingMessages or
     * registry.
     */
    public static final class BeaconOwner {
        public final BeaconDispatcher dispatcher;
        public final ScanPeriodTask periodTask;
        public final OwnerHandler handler;
        public final BeaconScanner scanner;
        /**
         * Monitored regions by identifier.
         */
        public final HashMap<String, PendingMessage> pendingMessages = new HashMap<>();
        public final Collection<PendingMessage> targets = pendingMessages.values();
        /**
         * Ranged regions.
         */
        public final Registry registry = new Registry();
        /**
         * Set after a failed engine start has been reported, so a failing start is reported once.
         */
        public boolean failed;
        /**
         * Serializes update(), so the snapshot taken last is also the one handed to the engine last.
         */
        private final Object updateLock = new Object();

        public BeaconOwner(BeaconDispatcher dispatcher, Context context, boolean disabled) {
            this.dispatcher = dispatcher;
            this.periodTask = new ScanPeriodTask();
            periodTask.start();
            this.handler = new OwnerHandler(periodTask.getLooper());
            this.scanner = new BeaconScanner(context, new OwnerListener(this), periodTask, disabled);
        }

        public void register(Region region, boolean monitor, boolean range) {
            synchronized (this) {
                if (monitor) {
                    final PendingMessage current = pendingMessages.get(region.identifier);
                    if (current == null || !current.region.equals(region)) {
                        pendingMessages.put(region.identifier, new PendingMessage(region));
                    }
                }
                if (range) {
                    final BeaconQuery current = registry.find(dispatcher, region.identifier);
                    if (current == null || !current.region.equals(region)) {
                        registry.queries.put(region.identifier, new BeaconQuery(region));
                    } else {
                        current.suspended = false;
                    }
                }
            }
            update();
        }

        /**
         * Hands the ids of every monitored and every unsuspended ranged region to the engine, then
         * starts it, or stops it when there are none.
         */
        public void update() {
            synchronized (updateLock) {
                final ArrayList<BeaconId> ids = new ArrayList<>();
                synchronized (this) {
                    ids.addAll(pendingMessages.values());
                    for (BeaconQuery query : registry.queries.values()) {
                        if (!query.suspended) {
                            ids.add(query);
                        }
                    }
                }
                final UuidTimestampMap targetIds = scanner.ignoredUuids;
                synchronized (targetIds) {
                    targetIds.clear();
                    for (BeaconId id : ids) {
                        ArrayList<Long> keys = targetIds.get(id.uuid);
                        if (keys == null) {
                            keys = new ArrayList<>();
                            targetIds.put(id.uuid, keys);
                        }
                        if (!keys.contains(id.key)) {
                            keys.add(id.key);
                        }
                    }
                }
                if (ids.isEmpty()) {
                    stopEngine();
                } else {
                    startEngine();
                }
            }
        }

        /**
         * The engine gets no deadline (stopAt far away): it scans while regions are registered.
         */
        public void startEngine() {
            synchronized (scanner) {
                if (scanner.running) {
                    return;
                }
                scanner.stopAt = Long.MAX_VALUE;
                scanner.countdown = 64;
                scanner.legacyDevice = false;
                scanner.running = true;
            }
            scanner.registerStateReceiver();
            if (!scanner.controller.startScan(scanner.leCallback)) {
                scanner.stop();
                final boolean report;
                synchronized (this) {
                    report = !failed;
                    failed = true;
                }
                if (report) {
                    handler.sendMessage(handler.obtainMessage(14, RangingState.FAILED, 0, null));
                }
                return;
            }
            synchronized (this) {
                failed = false;
            }
            scanner.handler.sendEmptyMessageDelayed(BeaconScanner.MSG_ON_SCAN_PERIOD, ScanConfig.scanPeriods[0]);
        }

        /**
         * The scan callback then gets onStopped on the dispatcher's thread.
         */
        public void stopEngine() {
            final boolean wasRunning = scanner.running;
            scanner.handler.removeMessages(BeaconScanner.MSG_ON_SCAN_PERIOD);
            scanner.stop();
            resetStates();
            if (wasRunning) {
                handler.sendEmptyMessage(15);
            }
        }

        public void resetStates() {
            synchronized (this) {
                for (PendingMessage message : pendingMessages.values()) {
                    message.state = Region.RegionState.Unknown;
                }
            }
        }

        public void enter(Region region) {
            final ScanCallback2 callback = dispatcher.scanCallback;
            if (callback != null) {
                if (region.entryEnabled) {
                    callback.onRegionEntered(region);
                }
                callback.onStateDetermined(Region.RegionState.Inside, region);
            }
        }

        public void exit(Region region) {
            final ScanCallback2 callback = dispatcher.scanCallback;
            if (callback != null) {
                if (region.exitEnabled) {
                    callback.onRangingStarted(dispatcher, region);
                }
                callback.onStateDetermined(Region.RegionState.Outside, region);
            }
        }

        /**
         * A monitored region not yet inside enters on any matching beacon.
         */
        public void checkEntries(BeaconSample sample) {
            final ArrayList<Region> entered = new ArrayList<>();
            synchronized (this) {
                for (PendingMessage message : pendingMessages.values()) {
                    if (message.state != Region.RegionState.Inside && message.matches(sample)) {
                        message.state = Region.RegionState.Inside;
                        entered.add(message.region);
                    }
                }
            }
            for (Region region : entered) {
                enter(region);
            }
        }

        public void fail(int code) {
            final ArrayList<Region> monitored = new ArrayList<>();
            final ArrayList<Region> ranged = new ArrayList<>();
            synchronized (this) {
                for (PendingMessage message : pendingMessages.values()) {
                    message.state = Region.RegionState.Unknown;
                    monitored.add(message.region);
                }
                for (BeaconQuery query : registry.queries.values()) {
                    ranged.add(query.region);
                }
            }
            final ScanCallback2 callback = dispatcher.scanCallback;
            if (callback == null) {
                return;
            }
            final RangingState state = new RangingState(code);
            for (Region region : monitored) {
                callback.onRegionExited(region, state);
            }
            for (Region region : ranged) {
                callback.onRegionStateChanged(region, state);
            }
        }

        /**
         * Listener handed to the engine; it leads back to the owner.
         */
        public static final class OwnerListener implements ScanListener {
            public final BeaconOwner owner;

            public OwnerListener(BeaconOwner owner) {
                this.owner = owner;
            }
        }

        /**
         * The thread on which the engine and the owner handle their messages.
         */
        public static final class ScanPeriodTask extends HandlerThread {
            public ScanPeriodTask() {
                super("BeaconDispatcher");
            }
        }

        /**
         * A ranged region.
         */
        public static final class BeaconQuery extends BeaconId {
            public final Region region;
            public boolean suspended;

            public BeaconQuery(Region region) {
                super(region.uuid, region.major, region.minor);
                this.region = region;
            }
        }

        /**
         * A monitored region with its current state.
         */
        public static final class PendingMessage extends BeaconId {
            public final Region region;
            public Region.RegionState state = Region.RegionState.Unknown;

            public PendingMessage(Region region) {
                super(region.uuid, region.major, region.minor);
                this.region = region;
            }
        }

        /**
         * Ranged regions by identifier.
         */
        public final class Registry {
            public final HashMap<String, BeaconQuery> queries = new HashMap<>();

            /**
             * The region stays registered.
             */
            public BeaconQuery find(BeaconDispatcher owner, String identifier) {
                return owner == dispatcher ? queries.get(identifier) : null;
            }

            public BeaconQuery remove(BeaconDispatcher owner, String identifier) {
                return owner == dispatcher ? queries.remove(identifier) : null;
            }
        }

        /**
         * what 3: a monitored region was dropped (obj: its PendingMessage, already out of
         * pendingMessages); 5: stop ranging (obj: a BeaconQuery; one still registered is
         * suspended until resume); 9: the engine accepted a sample (obj); 13: the screen came on;
         * 14: the engine stopped (arg1: the RangingState code); 15: the last region is gone and
         * scanning has stopped.
         */
        public final class OwnerHandler extends Handler {
            public OwnerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 3:
                        update();
                        break;
                    case 5:
                        synchronized (BeaconOwner.this) {
                            ((BeaconQuery) message.obj).suspended = true;
                        }
                        update();
                        break;
                    case 9:
                        checkEntries((BeaconSample) message.obj);
                        break;
                    case 13:
                        determineStates();
                        break;
                    case 14:
                        fail(message.arg1);
                        break;
                    case 15:
                        final ScanCallback2 callback = dispatcher.scanCallback;
                        if (callback != null) {
                            callback.onStopped();
                        }
                        break;
                    default:
                        break;
                }
            }

            /**
             * Regions asking for it (determineEnabled) get their known state again.
             */
            public void determineStates() {
                final ArrayList<PendingMessage> messages = new ArrayList<>();
                synchronized (BeaconOwner.this) {
                    for (PendingMessage message : pendingMessages.values()) {
                        if (message.region.determineEnabled && message.state != Region.RegionState.Unknown) {
                            messages.add(message);
                        }
                    }
                }
                final ScanCallback2 callback = dispatcher.scanCallback;
                if (callback != null) {
                    for (PendingMessage message : messages) {
                        callback.onStateDetermined(message.state, message.region);
                    }
                }
            }

            /**
             * Called by the engine after each expiry pass (once a second while it holds samples):
             * reports each ranged region's beacons, then lets inside regions without beacons exit.
             */
            @SuppressWarnings("unchecked")
            public void refreshBeacons() {
                final ArrayList<BeaconQuery> queries = new ArrayList<>();
                final ArrayList<PendingMessage> monitored;
                synchronized (BeaconOwner.this) {
                    for (BeaconQuery query : registry.queries.values()) {
                        if (!query.suspended) {
                            queries.add(query);
                        }
                    }
                    monitored = new ArrayList<>(pendingMessages.values());
                }
                final ScanCallback2 callback = dispatcher.scanCallback;
                final RangingCallback rangingCallback = dispatcher.rangingCallback;
                for (BeaconQuery query : queries) {
                    final ArrayList<Beacon> beacons = scanner.findBeacons(query);
                    Collections.sort(beacons, Beacon.PROXIMITY_ORDER);
                    if (callback != null) {
                        callback.onBeaconsRanged(dispatcher, beacons, query.region);
                    } else if (rangingCallback != null) {
                        for (Beacon beacon : beacons) {
                            rangingCallback.onRanged(dispatcher, beacon, query.region);
                        }
                    }
                }
                for (PendingMessage message : monitored) {
                    final boolean inside = scanner.hasBeacon(message);
                    final Region.RegionState before;
                    synchronized (BeaconOwner.this) {
                        before = message.state;
                        if (pendingMessages.get(message.region.identifier) != message) {
                            continue;
                        }
                        if (inside && before != Region.RegionState.Inside) {
                            message.state = Region.RegionState.Inside;
                        } else if (!inside && before == Region.RegionState.Inside) {
                            message.state = Region.RegionState.Outside;
                        } else {
                            continue;
                        }
                    }
                    if (inside) {
                        enter(message.region);
                    } else {
                        exit(message.region);
                    }
                }
            }
        }
    }
}
