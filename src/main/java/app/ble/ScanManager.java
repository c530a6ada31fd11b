/*
 * Collects BLE scan results into a PairingSession list kept ordered by signal level. A
 * ScanListener hears about new, newly nearest or changed devices on the main thread. onScanResult
 * skips flagged UUIDs, looks up or creates the session for the BluetoothDevice, updates its level
 * history and state, applies the scanMode filter, and hands off to dispatchResult. dispatchResult
 * re-sorts a snapshot with DEVICE_ORDER, writes it back into devices, and posts a
 * ScanResultNotifier when something worth reporting changed. stop sets STOPPED, removes this
 * manager from the helper's session list and posts onStop.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.beacon.BeaconInfo;
import app.beacon.Proximity;
import app.beacon.ScanListener;
import app.device.DeviceIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ScanManager {
    /**
     * Orders by primaryLevel descending, so a device at -40 sorts before one at -70. Equal levels
     * fall back to hashCode, larger first.
     */
    public static final Comparator DEVICE_ORDER = new Comparator() {
        public int compare(Object lhs, Object rhs) {
            PairingSession device1 = (PairingSession)lhs;
            PairingSession device2 = (PairingSession)rhs;
            int result = device2.primaryLevel - device1.primaryLevel;
            if(result == 0){
                int hash1 = device2.hashCode();
                int hash2 = device1.hashCode();
                if(hash1 > hash2) {
                    result = 1;
                }else if(hash1 < hash2) {
                    result = -1;
                }else {
                    result = 0;
                }
            }
            return result;
        }       
    };
    public final BleScanner2 settings;
    public final Context context;
    public boolean allowBatch = false;
    public boolean hardwareBatch = false;
    public boolean pausedByUser = false;
    public boolean stopRequested = false;
    /**
     * Mode 1 drops results that match a filter, mode 2 keeps only results that match one, and any
     * other value passes every result.
     */
    public int scanMode;
    /**
     * Written under the ScanState.class monitor in stop; volatile so readers on other threads see
     * the latest value.
     */
    public volatile ScanState state;
    public Map<String, Map<Proximity, Integer>> pendingFilters;
    public ScanListener listener;

    /**
     * Entries are PairingSession objects viewed as DeviceIdentity; isDuplicate compares incoming
     * devices against them.
     */
    public ArrayList filters;
    public app.beacon.ScanSession callback;
    public ScanWorker worker;
    public boolean updateRawRssi, reportAll, extendedScan, firstScan;
    public int foundCount;
    public PairingSession lastDevice;

    public ExecutorService executor;
    /**
     * dispatchResult replaces the contents with the sorted order, so index 0 holds the highest
     * level.
     */
    public final List<PairingSession> devices;
    /**
     * ScanResultNotifier checks this when it runs and delivers nothing while it is false.
     */
    public boolean started;
    public final Object lock;


    public ScanManager(Context context, BleScanner2 helper) {
        this.devices = Collections.synchronizedList(new ArrayList());
        this.lock = new Object();
        this.state = ScanState.STOPPED;
        if(context == null) {
            throw new NullPointerException();
        }else {
            this.context = context;
            this.settings = helper;
        }
    }
          
    public static Map<String, Map<Proximity, Integer>> normalizeMap(Object filters) {
        Map<String, Map<Proximity, Integer>> newFilters = (Map<String, Map<Proximity, Integer>>)filters;
        String firstKey = null;
        Map<Proximity, Integer> firstValue = null;

        for(Object entry0 : ((Map<String, Map<Proximity, Integer>>)filters).entrySet()) {
            Map.Entry<String, Map<Proximity, Integer>> entry = (Map.Entry<String, Map<Proximity, Integer>>)entry0;
            String key = (String)entry.getKey();
            Map value = (Map)entry.getValue();
            if(firstKey == null && key != null) {
                firstKey = key;
            }

            if(firstValue == null && value != null) {
                firstValue = value;
            }

            if(firstKey != null && firstValue != null) {
                break;
            }
        }

        if(firstValue != null) {
            Proximity firstSubKey = null;
            Integer firstSubValue = null;

            for(Object entry0 : firstValue.entrySet() ) {
                Map.Entry<Proximity, Integer> entry = (Map.Entry<Proximity, Integer>)entry0;
                Proximity subKey = (Proximity)entry.getKey();
                Integer subValue = (Integer)entry.getValue();
                if(firstSubKey == null && subKey != null) {
                    firstSubKey = subKey;
                }

                if(firstSubValue == null && subValue != null) {
                    firstSubValue = subValue;
                }

                if(firstSubKey != null && firstSubValue != null) {
                    break;
                }
            }
        }

        return newFilters;
    }

    // A filter without a variant matches devices of any variant.
    public final boolean isDuplicate(PairingSession value) {
        // With no filters this returns false, so mode 1 passes everything and mode 2 drops
        // everything.
        for(Object obj : this.filters) {
            DeviceProperties filterProperties = new DeviceProperties(((PairingSession)((DeviceIdentity)obj)).settings);
            DeviceProperties valueProperties = new DeviceProperties(value.settings);
            // Built afresh for each filter, so nulling the variant for one filter does not affect
            // the comparison with the next.
            DeviceProperties candidate = new DeviceProperties(valueProperties.variant, valueProperties.group, valueProperties.id, valueProperties.type);
            if(filterProperties.variant == null) {
                candidate.variant = null;
            }
            boolean isMatch = filterProperties.equals(candidate);
            if(isMatch) {
                return true;
            }
        }
        return false;
    }

    public final void onScanResult(BeaconInfo info, boolean test) {
        byte [] uuid = info.uuid;
        BluetoothDevice device = info.device;
        int protocolNumber = info.protocolNumber;
        String uniqueName = info.uniqueName;
        HashSet types = info.types;
        int measuredRssi = info.rssi;
        DefaultThresholdMap iotsPathloss = info.iotsPathloss;
        Map userPathloss = info.userPathloss;
        long functionNumber = info.functionNumber;
        long timeWhenInfoObtained = info.timeWhenInfoObtained;
        

        // Devices whose UUID has bit 0x04 set in byte 6 are ignored.
        boolean isSystem = false;
        if(uuid != null) {
            if(uuid.length == 16 && ((uuid[6] & 4) != 0)) {
                isSystem = true;
            }
        }

        if(isSystem) {
            return;
        }
        PairingSession itemTOBeAdded;
        // The lookup holds the helper's lock for this device, so it is serialized with any other
        // code that takes that lock.
        synchronized(this.settings.getDeviceLock(device)) {
            itemTOBeAdded = ConnectionRegistry.findByDevice(context, device);
        }

        if(itemTOBeAdded == null) {
            itemTOBeAdded = new PairingSession(context, device, uuid, protocolNumber, uniqueName, iotsPathloss, userPathloss);
        }

        itemTOBeAdded.setName(uniqueName);
        itemTOBeAdded.addFilters(types);
        // The old level moves to secondaryLevel before the new RSSI is stored, so dispatchResult
        // can see a change. For example, -60 then -55 leaves secondary -60 and primary -55.
        itemTOBeAdded.secondaryLevel = itemTOBeAdded.primaryLevel;
        itemTOBeAdded.primaryLevel = measuredRssi;
        itemTOBeAdded.listener = info;
        DeviceState properties = itemTOBeAdded.settings;
        if(functionNumber != properties.functionNumber) {
            properties.functionNumber = functionNumber;
        }
        properties.timestamp = timeWhenInfoObtained;

        // Filtering and dispatch run under lock, so results from several threads update devices
        // one at a time.
        synchronized (lock) {
            switch(this.scanMode) {
                case 1:
                    if(this.isDuplicate(itemTOBeAdded))
                        return ;
                    break;
                case 2:
                    if(!this.isDuplicate(itemTOBeAdded))
                        return ;
                    break;
            }

            // Forced true when hardware batching is on and the result has connectedAm1 set;
            // otherwise the caller's value stands. dispatchResult receives it as codedPhy.
            test = !this.hardwareBatch || !info.connectedAm1 ? test : true;

            this.dispatchResult(itemTOBeAdded, test, info);
            return;
        }
    }

    public final void stop(int code) {

        ArrayList sessions;
        synchronized(sessions = (this.settings.sessions)) {
            synchronized(ScanState.class) {
                // The state and started are cleared before onStop is posted, so
                // ScanResultNotifiers still queued see started false and deliver nothing.
                this.state = ScanState.STOPPED;
            }
            this.started = false;
            sessions.remove(this);
        }

        Dispatcher.runOnMainThread(new Runnable() {
            public final void run() {
                // listener is read when the runnable runs on the main thread, not when stop was
                // called.
                ScanListener current = listener;
                if(current != null) {
                    current.onStop();
                }
            }
        });

        synchronized(this) {
            this.executor = null;
            return;
        }
    }

    public final void dispatchResult(final PairingSession deviceToAdd, boolean codedPhy, final BeaconInfo info) {
        boolean test2;
        boolean newDevice;
        boolean nearest;
        // The batch flag in ScanResultInfo is true only for candidate results while allowBatch is
        // set.
        if(info.isCandidate() && this.allowBatch) {
            test2 = true;
        }else {
            test2 = false;
        }

        // Sorting and insertion work on a copy outside the shared list's lock; the result replaces
        // the list in one synchronized block.
        ArrayList devices = new ArrayList(this.devices);
        if(!devices.contains(deviceToAdd)) {
            newDevice = true;
        }else {
            newDevice = false;
        }

        PairingSession nearestDevice;
        if(devices.size() > 0) {
            // The head before this result is kept so a change of nearest device can be detected.
            nearestDevice = (PairingSession)devices.get(0);
        }else {
            nearestDevice = null;
        }

        if(newDevice) {
            devices.add(deviceToAdd);
        }

        PairingSession[] sorted = (PairingSession[])devices.toArray(new PairingSession[0]);
        try {
            Arrays.sort(sorted, DEVICE_ORDER);
        }catch(IllegalArgumentException e) {
            return;
        }


        synchronized(this.devices) {
            this.devices.clear();
            this.devices.addAll(Arrays.asList(sorted));
        }

        // True when this device now heads the list and did not before. Example: a new device at
        // -40 ahead of a head at -70.
        if(sorted[0].equals(deviceToAdd) && (nearestDevice == null || !nearestDevice.equals(deviceToAdd))) {
            nearest = true;
        } else {
            nearest = false;
        }

        // Reports if the device is new, has just become nearest, its level changed since the last
        // result, or codedPhy is set; an unchanged known device is dropped silently.
        if(!newDevice && !nearest && (deviceToAdd.primaryLevel == deviceToAdd.secondaryLevel ? 0 : 1) == 0 && !codedPhy) {

            return;
        }


        ScanResultInfo basic = new ScanResultInfo(deviceToAdd.primaryLevel, info.txPower, nearest, newDevice, test2);
        Dispatcher.runOnMainThread(new ScanResultNotifier(this, deviceToAdd, basic));

    }

    public static enum ScanState {
        STOPPED,
        STARTED,
        PAUSED;

        private ScanState() {
        }
    }
}
