package app.ble;

import android.content.Context;

import app.beacon.BeaconInfo;
import app.beacon.Proximity;
import app.core.AppContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports each advertisement as it arrives and reports the device again, with rssi set to
 * Integer.MIN_VALUE, once no advertisement has come from its address for 5 seconds. Batches of
 * devices are resolved by ScanTask.
 */
public class DelayedScanner extends ScanWorker {

    public final ScanManager callbacks;
    public final MainThread handler;

    public final DeviceValidator.ValidationRequest filter = new DeviceValidator.ValidationRequest();

    /**
     * Holds at most one timeout task per device address. It is synchronized because tasks remove
     * their own entry from the handler thread.
     */
    public final Map<String, DelayedTask> pendingTasks
            = Collections.synchronizedMap(new HashMap<>());

    public DelayedScanner(ScanManager callbacks, Context context, Proximity type,
                          int[] protocols, int pathlossState, int flags, boolean listening) {
        super(context, type, pathlossState, flags, listening);
        this.callbacks = callbacks;
        handler = MainThread.getInstance();
        filter.proximity = type;
        filter.requestJson = null;
        // Null or empty protocols leave types empty, and resolveCached treats an empty set as
        // matching every pairing.
        filter.types.clear();
        if (protocols != null && protocols.length > 0) {
            for (int protocol : protocols) {
                filter.types.add(protocol);
            }
        }
    }

    @Override
    public final ScanTask processBatch(BeaconInfo[] devices, ScanWorker listener) {
        return new ScanTask(devices, listener);
    }

    /**
     * Only the first sighting of an address, or the first one after it timed out, is reported as
     * new. Each later sighting restarts the 5-second timeout.
     */
    @Override
    public void onDeviceFound(BeaconInfo device) {
        String address = device.device.getAddress();
        boolean isNewAd;
        synchronized (pendingTasks) {
            DelayedTask task = pendingTasks.get(address);
            isNewAd = task == null;
            if (task == null) {
                task = new DelayedTask(device);
                pendingTasks.put(device.device.getAddress(), task);
            } else {
                // Without this removal the earlier post would still fire, and the device would be
                // dropped 5 seconds after its first sighting even while it keeps advertising.
                handler.removeCallbacks(task);
                task = new DelayedTask(task.device);
                pendingTasks.put(address, task);
            }
            handler.postDelayed(task, 5000);
        }
        callbacks.onScanResult(device, isNewAd);
    }

    @Override
    public void onFinished(int stopReason) {
        // Copying takes a snapshot, so the loop is not affected by timeout tasks that remove their
        // entries while it runs.
        ArrayList<DelayedTask> delayedTasks = new ArrayList<>(pendingTasks.values());
        for (DelayedTask task : delayedTasks) {
            handler.removeCallbacks(task);
        }

        callbacks.stop(stopReason);
    }

    /**
     * Returns a copy of fallback with each priority entry laid over it. Null values and
     * Integer.MIN_VALUE count as unset and do not override. Example: priority {Near: MIN_VALUE,
     * Far: -70} over fallback {Near: -60, Far: -80} gives {Near: -60, Far: -70}.
     */
    public static Map mergeMaps(Map priority, Map fallback) {
        if (priority == null) {
            // If one map is null, the other map itself is returned, not a copy.
            return fallback != null ? fallback : null;
        }

        if (fallback != null) {
            HashMap proxy = new HashMap(fallback);
            for (Object key : priority.keySet()) {
                Integer value = (Integer) priority.get(key);
                if (value != null && value != Integer.MIN_VALUE) {
                    proxy.put(key, value);
                }
            }
            return proxy;
        }

        return priority;
    }

    /**
     * Starts from all five proximities set to Integer.MIN_VALUE, so keys absent from map read as
     * unset. Null input gives null, and keys must be Proximity.
     */
    public static DefaultThresholdMap toThresholdMap(Map map) {
        if (map == null) {
            return null;
        }
        DefaultThresholdMap pathloss = new DefaultThresholdMap();
        for (Object key : map.keySet()) {
            Integer value = (Integer) map.get(key);
            if (value != null) {
                pathloss.put((Proximity) key, value);
            }
        }
        return pathloss;
    }

    /**
     * 批量匹配
     */
    public final class ScanTask implements Runnable {

        public final ScanWorker listener;
        public final BleScanner2 storage;
        public final BeaconInfo[] devices;
        public boolean[] reported;

        public ScanTask(BeaconInfo[] devices, ScanWorker listener) {
            // A copy, so later changes to the caller's array do not change which devices this task
            // reports on.
            this.devices = Arrays.copyOf(devices, devices.length);
            this.listener = listener;
            storage = (BleScanner2) AppContainer.getInstance().resolve(context);
        }

        /**
         * Used when online validation returns -100. It resolves each device from its stored
         * pairing settings instead.
         */
        public final void resolveCached() {
            for (int i = 0; i < devices.length; i++) {
                BeaconInfo device = devices[i];

                synchronized (storage.getDeviceLock(device.device)) {
                    PairingSession pairing = ConnectionRegistry.findByDevice(callbacks.context, device.device);
                    // A device is reported only if it has a pairing and, when types are filtered,
                    // that pairing shares at least one type with the filter.
                    boolean shouldReport = pairing != null
                            && (filter.types.size() == 0
                            || !Collections.disjoint(pairing.settings.serviceIds, filter.types));

                    if (!shouldReport) {
                        if (!reported[i]) {
                            listener.completeWith(-100);
                        }

                        continue;
                    }

                    // With no proximity key, settings are copied and no distance check is made.
                    if (proximity == null || proximity.equals(Proximity.Unknown)) {
                        device.isValid = true;
                        device.protocolNumber = pairing.settings.type;
                        device.functionNumber = pairing.settings.functionNumber;
                        device.uniqueName = pairing.settings.name;
                        device.pathloss = pairing.settings.zoneLevelsPrimary;
                    } else {
                        Map pinMap = pairing.settings.zoneLevelsPrimary;
                        Map bondMap;
                        // 按设备 UUID 查找的阈值
                        Map<Proximity, Integer> userMap;
                        if (callbacks.pendingFilters != null && device.uuid != null) {
                            userMap = callbacks.pendingFilters.get(BluetoothUtils.bytesToHex(device.uuid));
                        } else {
                            userMap = null;
                        }
                        if (userMap != null) {
                            bondMap = toThresholdMap(userMap);
                            pairing.setBondMap(bondMap);
                        } else {
                            bondMap = pairing.settings.zoneLevelsSecondary;
                        }

                        // Per-device user thresholds, or stored iots thresholds, take priority
                        // over the pairing's own pathloss.
                        if (pinMap != null || bondMap != null) {
                            Map pathloss = mergeMaps(bondMap, pinMap);
                            device.pathloss = pathloss;
                        }

                        if (device.pathloss == null) {
                            if (!reported[i]) {
                                listener.completeWith(-100);
                            }

                            continue;
                        }

                        // A device that is too far is marked checked but is not passed to
                        // notifyDeviceReady.
                        if (!isAboveThreshold(device.txPower, device.rssi, device.pathloss, proximity)) {
                            device.isNoMatchProximity = true;
                            device.protocolNumber = pairing.settings.type;
                            device.functionNumber = pairing.settings.functionNumber;
                            device.uniqueName = pairing.settings.name;
                            device.isChecked = true;
                            continue;
                        }

                        device.isNoMatchProximity = false;
                        device.isValid = true;
                        device.protocolNumber = pairing.settings.type;
                        device.functionNumber = pairing.settings.functionNumber;
                        device.uniqueName = pairing.settings.name;
                    }

                    listener.notifyDeviceReady(device);
                }
            }
        }

        /**
         * Validates the batch online and resolves each device's thresholds and proximity. Any
         * throwable makes every unreported device fail with -1.
         */
        @Override
        public final void run() {
            try {
                reported = new boolean[devices.length];

                // With flag 4, the request is skipped when every device is already resolved. That
                // means it is either valid with an unchanged uuid or already known to be out of
                // range.
                if ((flags & 4) != 0) {
                    boolean enabled = false;
                    for (int i = 0; i < devices.length; i++) {
                        BeaconInfo device = devices[i];
                        synchronized (storage.getDeviceLock(device.device)) {
                            PairingSession pairing
                                    = ConnectionRegistry.findByDevice(callbacks.context, device.device);
                            if (device.isValid || device.isNoMatchProximity) {
                                if (device.isValid) {
                                    byte[] pairingUuid = pairing.getAddressBytes();
                                    byte[] currentUuid = device.uuid;
                                    if (!Arrays.equals(pairingUuid, currentUuid)) {
                                        pairing.setId(device.uuid);
                                        enabled = true;
                                    } else {
                                        device.isChecked = true;
                                    }
                                } else if (device.isNoMatchProximity) {
                                    device.isChecked = true;
                                }
                            } else {
                                enabled = true;
                            }
                        }
                    }

                    if (!enabled) {
                        return;
                    }
                }

                filter.setDevices(devices);
                DeviceValidator validator = new DeviceValidator();
                boolean succeeded = validator.validate(filter);
                if (!succeeded) {
                    // -100 means validation could not be done, so cached pairing data is used.
                    // Other codes fail the whole batch.
                    if (validator.validationState == -100) {
                        resolveCached();
                    } else {
                        reportFailure(validator.validationState);
                    }
                    return;
                }

                DeviceValidator.ValidationResult[] results = validator.devices;
                // Results are matched by uuid, but a count different from the batch is treated as
                // a failure.
                if (results == null || devices.length != results.length) {
                    reportFailure(-1);
                    return;
                }

                results = validator.devices;
                // This can only be reached with an empty batch.
                if (results == null || results.length <= 0) {
                    return;
                }

                for (DeviceValidator.ValidationResult result : results) {
                    if (result == null) {
                        continue;
                    }

                    int indexOfDev = -1;
                    for (int i = 0, count = devices.length; i < count; i++) {
                        BeaconInfo device = devices[i];

                        // Uppercase hex of the uuid, for example bytes {0x0A, 0xFF} give "0AFF",
                        // compared without case against masterUUID.
                        StringBuilder sb = new StringBuilder();
                        byte[] uuid = device.uuid;
                        for (byte b : uuid) {
                            sb.append(String.format("%02X", b));
                        }

                        boolean equals = sb.toString().equalsIgnoreCase(result.masterUUID);
                        if (equals) {
                            indexOfDev = i;
                            break;
                        }
                    }

                    // Results with no matching device are ignored.
                    if (indexOfDev == -1 || reported[indexOfDev]) {
                        continue;
                    }

                    BeaconInfo device = devices[indexOfDev];
                    synchronized (storage.getDeviceLock(device.device)) {
                        // A result that does not apply is still reported, with the device left as
                        // it is.
                        if (!result.applyTo(device)) {
                            reported[indexOfDev] = true;
                            listener.notifyDeviceReady(device);
                            continue;
                        }

                        PairingSession pairing = ConnectionRegistry.findByDevice(
                                callbacks.context, device.device);

                        // pinMap comes from the validated pathloss. bondMap comes from the user's
                        // per-uuid thresholds, or failing that from the stored iots thresholds.
                        // bondMap wins where it is set.
                        DefaultThresholdMap pinMap = toThresholdMap(device.pathloss);
                        Map bondMap = null;
                        // 按设备 UUID 查找的阈值
                        Map<Proximity, Integer> localUserMap;
                        if (callbacks.pendingFilters != null && device.uuid != null) {
                            localUserMap = callbacks.pendingFilters.get(BluetoothUtils.bytesToHex(device.uuid));
                        } else {
                            localUserMap = null;
                        }
                        if (localUserMap != null) {
                            bondMap = toThresholdMap(localUserMap);
                        } else if (pairing != null) {
                            bondMap = pairing.settings.zoneLevelsSecondary;
                        }
                        Map pathloss = mergeMaps(bondMap, pinMap);
                        device.pathloss = pathloss;
                        device.iotsPathloss = pinMap;
                        device.userPathloss = bondMap;
                        if (pairing != null) {
                            if (pinMap != null) {
                                pairing.setPinMap(pinMap);
                            }
                            if (bondMap != null) {
                                pairing.setBondMap(bondMap);
                            }
                        }
                        // Proximity is re-judged only when user thresholds exist. Otherwise the
                        // validator's own isValid stands.
                        if (proximity != null && !proximity.equals(Proximity.Unknown) && localUserMap != null) {
                            if (isAboveThreshold(device.txPower, device.rssi, device.pathloss, proximity)) {
                                device.isValid = true;
                                device.isNoMatchProximity = false;
                            } else {//未达到距离标准
                                device.isValid = false;
                                device.isNoMatchProximity = true;
                            }
                        }

                        reported[indexOfDev] = true;
                        listener.notifyDeviceReady(device);
                    }
                }
            } catch (Throwable ex) {
                // Logged before the fallback, since reportFailure gives listeners only the code.
                BluetoothUtils.logError(ex);
                reportFailure(-1);
            }
        }

        /**
         * Sends one completeWith per device not yet marked in reported.
         */
        public final void reportFailure(int stateCode) {
            for (int i = 0; i < devices.length; i++) {
                if (!reported[i]) {
                    BeaconInfo d = devices[i];
                    listener.completeWith(stateCode);
                }
            }
        }
    }

    /**
     * Posted 5 seconds after the last sighting of its device. Removing the entry first makes the
     * next sighting count as new.
     */
    public final class DelayedTask implements Runnable {

        public final BeaconInfo device;

        public DelayedTask(BeaconInfo d) {
            device = d;
        }

        @Override
        public final void run() {
            String address = device.device.getAddress();
            synchronized (pendingTasks) {
                if (pendingTasks.get(address) != this) {
                    return;
                }
                pendingTasks.remove(address);
            }
            device.rssi = Integer.MIN_VALUE;
            callbacks.onScanResult(device, true);
        }
    }
}
