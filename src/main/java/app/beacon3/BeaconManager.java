package app.beacon3;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.beacon.CommandParser;
import app.beacon.FrameCrypto;
import app.beacon.ScanListener;
import app.beacon.ScanResultView;
import app.beacon.ScanService;
import app.ble.BleScanner2;
import app.bridge.AppConfig;
import app.bridge.BeaconWebApi;
import app.core.AppContainer;
import app.device.bm1.Bm1DeviceFactory;
import app.geo.Timestamp;

/**
 * The app's JM1 device manager: keeps the JM1 devices and member-assignment sightings seen by the
 * scans, runs the JS bridge's jm1_* tasks on a worker thread, and turns each device command into a
 * call on the device's ScanService.
 */
public final class BeaconManager {

    /** Result callback of ScanService.registerCallback (device registration). */
    public interface IntCallback extends ScanService.StateListener {
    }

    /** Options of ScanSession.startWith, keyed by option number. */
    public static class MonitorParams extends HashMap<Integer, Object> {
    }

    /** Owner handed to the pathloss scan; its results are posted to outer.handler. */
    public static class ListenerAdapter implements app.beacon.ScanManager.ScanOwner {
        public final BeaconManager outer;

        public ListenerAdapter(BeaconManager outer) {
            this.outer = outer;
        }
    }

    public static BeaconManager instance;
    /** The scenario setting id; product lookups run only while it is positive. */
    public static int mode;
    public static int threadCount;

    public final Handler callbackHandler = newWorker();
    public final Handler queueHandler = newWorker();
    public final Handler handler = newWorker();
    public final ReentrantLock lock = new ReentrantLock();
    /** JM1 devices keyed by the upper-case jm1 unique id. */
    public final Map<String, BeaconDevice> beacons = new HashMap<String, BeaconDevice>();
    /** Member-assignment sightings keyed by unique name. */
    public final Map<String, BeaconSighting> beaconInfos = new HashMap<String, BeaconSighting>();
    /** Local pathloss per jm1 unique id. */
    public final Map<String, Map<String, Integer>> settings = new HashMap<String, Map<String, Integer>>();
    /** Touch events are paused until these times, per jm1 unique id. */
    public final Map<String, Timestamp> stateMap = new HashMap<String, Timestamp>();
    /** Known devices registered by handle, held here so the SDK keeps them. */
    public final Map<String, ScanService> regionMap = new HashMap<String, ScanService>();
    public final ListenerAdapter listenerAdapter = new ListenerAdapter(this);
    public BleScanner2 service;
    /** Last touched device: a service UUID or a jm1 unique id. */
    public String touchedDeviceId;

    public final ScanListener scanListener = new ScanListener() {
        @Override
        public void onResult(BleScanner2 scanner, SparseArray sparseArray, ScanResultView view) {
            queueHandler.post(new ScanResultRunnable(BeaconManager.this, scanner, sparseArray, view));
        }

        @Override
        public void onStop() {
        }
    };

    public static synchronized BeaconManager getInstance() {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public static Handler newWorker() {
        HandlerThread thread = new HandlerThread(String.format("jp.co.belsabex.hubea.MyBeaconStateContainer.rhjs.%d", ++threadCount));
        thread.start();
        return new Handler(thread.getLooper());
    }

    public BeaconManager() {
        Context context = AppConfig.context;
        this.service = AppContainer.getInstance().resolve(context);
    }

    /** Starts the JM1 device scan and the member-assignment pathloss scan. */
    public void start() {
        this.service = AppContainer.getInstance().resolve(AppConfig.context);
        MonitorParams params = new MonitorParams();
        // -6 lets device.scan pause and resume the search with the radio.
        params.put(-6, Boolean.TRUE);
        this.service.startWith(this.scanListener, params);
        app.beacon.ScanManager scans = app.beacon.ScanManager.instance;
        synchronized (scans) {
            if (!scans.scanning) {
                scans.context = AppConfig.context;
                app.beacon.ScanManager.defaultScanner.context = AppConfig.context;
                if (app.beacon.ScanManager.defaultScanner.startScan(this.listenerAdapter, scans.proximityCache) == 0) {
                    scans.activeScanner = this.listenerAdapter;
                    scans.scanning = true;
                }
            }
        }
    }

    public void stop() {
        this.service.shutdown();
        app.beacon.ScanManager.instance.stop(0);
    }

    public void initialize() {
        start();
    }

    /** The background case: stop() ended the scans when the app left the foreground; they run again. */
    public void reinitialize() {
        start();
    }

    /** Asks the SDK again for the devices that have no device object yet. */
    public void reload() {
        synchronized (this.beacons) {
            for (BeaconDevice device : this.beacons.values()) {
                if (device.zeDevice == null && device.serviceUUID != null) {
                    this.service.requestScan(new UuidList(UUID.fromString(device.serviceUUID)), new ActionTypeSet(),
                            new ProximityListCallback(this, device.jm1UniqueID));
                }
            }
        }
    }

    public void flushBeacons() {
        synchronized (this.beacons) {
            this.beacons.clear();
        }
        synchronized (this.beaconInfos) {
            this.beaconInfos.clear();
        }
    }

    /** The time until which touch events of the device are paused, or null. */
    public Timestamp getState(String jm1UniqId) {
        synchronized (this.stateMap) {
            return this.stateMap.get(jm1UniqId);
        }
    }

    public BeaconDevice findEntry(String serviceUuid) {
        synchronized (this.beacons) {
            for (BeaconDevice device : this.beacons.values()) {
                if (device.serviceUUID != null && device.serviceUUID.equalsIgnoreCase(serviceUuid)) {
                    return device;
                }
            }
        }
        return null;
    }

    public BeaconDevice findEntryIgnoreCase(String key) {
        synchronized (this.beacons) {
            for (BeaconDevice device : this.beacons.values()) {
                if (key.equalsIgnoreCase(device.jm1UniqueID) || key.equalsIgnoreCase(device.serviceUUID)) {
                    return device;
                }
            }
        }
        return null;
    }

    public BeaconSighting[] getAllInfos() {
        synchronized (this.beaconInfos) {
            return this.beaconInfos.values().toArray(new BeaconSighting[0]);
        }
    }

    /**
     * Returns the identified devices of the given types (all devices when types is null). Devices
     * not identified yet go to toResolve; devices unseen for 30 s are dropped into removed.
     */
    public BeaconDevice[] filterEntries(int[] types, ArrayList<BeaconDevice> toResolve, ArrayList<BeaconDevice> removed) {
        ArrayList<BeaconDevice> result = new ArrayList<BeaconDevice>();
        double now = new Timestamp().toAppleReferenceSeconds();
        synchronized (this.beacons) {
            for (BeaconDevice device : new ArrayList<BeaconDevice>(this.beacons.values())) {
                if (now - device.updateTimer.toAppleReferenceSeconds() >= 30.0) {
                    this.beacons.remove(device.jm1UniqueID);
                    if (removed != null) removed.add(device);
                } else if (types == null || hasType(types, device)) {
                    result.add(device);
                } else if (!device.didIdentified && device.serviceUUID != null && toResolve != null) {
                    toResolve.add(device);
                }
            }
        }
        return result.toArray(new BeaconDevice[0]);
    }

    /** True when the device advertises one of the types: those of its device object, else the type it resolved as. */
    public static boolean hasType(int[] types, BeaconDevice device) {
        List<Integer> advertised = java.util.Arrays.asList(device.zeDevice != null ? device.zeDevice.getTags() : new Integer[]{device.jm1Type});
        for (int t : types) {
            if (advertised.contains(t)) return true;
        }
        return false;
    }

    /** Asks the SDK for the device object of each device and type, and waits for the answers. */
    public ScanService[] resolveRegions(BeaconDevice[] devs, int[] types, int[] err) {
        ArrayList<ScanService> found = new ArrayList<ScanService>();
        err[0] = 0;
        for (BeaconDevice device : devs) {
            for (int type : types) {
                int[] status = {-1};
                CountDownLatch latch = new CountDownLatch(1);
                this.service.requestScan(new UuidList(UUID.fromString(device.serviceUUID)), new SingleIntSet(type),
                        new ResolveCallback(this, status, device, type, latch));
                try {
                    latch.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                if (status[0] != 0) {
                    err[0] = status[0];
                } else if (device.zeDevice != null) {
                    found.add(device.zeDevice);
                    break;
                }
            }
        }
        return found.toArray(new ScanService[0]);
    }

    public void updateRegions(ScanService[] services) {
        synchronized (this.regionMap) {
            for (ScanService svc : services) {
                this.regionMap.put(svc.getIdString(), svc);
            }
        }
    }

    /** The device object of a device id, or null when the device is unknown or unresolved. */
    public ScanService deviceFor(Jm1DeviceId id) {
        BeaconDevice device = findEntry(id.serviceUuid);
        return device == null ? null : device.zeDevice;
    }

    public static boolean await(CountDownLatch latch) {
        try {
            return latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * The end of a call that answered started and reports to the latch: whether it started (0) and its callback
     * reported 0. The answer goes to status[0] only when the call did not start, as the callback may report first.
     */
    public static boolean finished(int started, int[] status, CountDownLatch latch) {
        if (started != 0) status[0] = started;
        return started == 0 && await(latch) && status[0] == 0;
    }

    /** Registers (pairs) the device. */
    public boolean fetchData(Jm1DeviceId id, int[] status) {
        BeaconDevice device = findEntry(id.serviceUuid);
        ScanService svc = device == null ? null : device.zeDevice;
        if (svc == null) return false;
        CountDownLatch latch = new CountDownLatch(1);
        if (!finished(svc.registerCallback(new CountDownCallback(status, latch)), status, latch)) return false;
        device.paired = true;
        return true;
    }

    /** Sets the device up on the server with the user's credentials. */
    public boolean resetState(Jm1DeviceId id, String user, String pass, int[] status) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        status[0] = new Bm1DeviceFactory(AppConfig.context).getDevice(svc).setupAsync(user, pass);
        return status[0] == 0;
    }

    /** Deletes all local keys of the device. */
    public boolean connect(Jm1DeviceId id, String user, String pass, int[] err) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        CountDownLatch latch = new CountDownLatch(1);
        return finished(svc.setMode(new CountDownCallback(err, latch)), err, latch);
    }

    /** Reads local key keyId into out[0]. */
    public boolean requestData(Jm1DeviceId id, String user, String pass, int keyId, byte[][] out, int[] err) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        CountDownLatch latch = new CountDownLatch(1);
        return finished(svc.startBroadcast(keyId, user, pass, new LatchResultListenerB(err, out, latch)), err, latch);
    }

    /** Generates a new local key keyId, returned in out[0]. */
    public boolean requestPayload(Jm1DeviceId id, String user, String pass, int keyId, byte[][] out, int[] err) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        CountDownLatch latch = new CountDownLatch(1);
        return finished(svc.startRanging(keyId, user, pass, new LatchResultListenerA(err, out, latch)), err, latch);
    }

    /** Starts communication, with local key keyId when one is given, else with the server handshake. */
    public boolean startMonitoring(Jm1DeviceId id, byte[] localKey, int keyId, Object cookie, int[] status) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        status[0] = localKey != null ? svc.notifyData(keyId, localKey) : svc.connectState();
        return status[0] == 0;
    }

    public boolean finishRanging(Jm1DeviceId id, Object cookie, int[] status) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        status[0] = svc.cancelPairing();
        return status[0] == 0;
    }

    /** Switches communication to local key keyId, or to the default key when none is given. */
    public boolean transmit(Jm1DeviceId id, byte[] localKey, int keyId, int[] status) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        status[0] = localKey != null ? svc.write(keyId, localKey) : svc.connect();
        return status[0] == 0 || status[0] == 5;
    }

    public boolean getAuthToken(Jm1DeviceId id, byte[][] handleOut, int[] status) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        handleOut[0] = svc.readKey();
        status[0] = handleOut[0] != null ? 0 : -1;
        return handleOut[0] != null;
    }

    public boolean isReady(Jm1DeviceId id, boolean[] inRangeOut) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        inRangeOut[0] = svc.isConnected();
        return true;
    }

    /** Opens the data-block sender. */
    public boolean connectRemote(Jm1DeviceId id, int[] status) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeDevice == null) return false;
        device.zeBlockSender = device.zeDevice.getSensor();
        device.zeBlockSender.addListener(device);
        status[0] = 0;
        return true;
    }

    /** Opens the data-block receiver; received blocks collect in device.dataChunks. */
    public boolean connectLink(Jm1DeviceId id, int[] err) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeDevice == null) return false;
        device.zeBlockReceiver = device.zeDevice.getPeripheral();
        device.zeBlockReceiver.addListener(device);
        err[0] = device.zeBlockReceiver.connect();
        return err[0] == 0;
    }

    /** Opens the digital output. */
    public boolean connectLocal(Jm1DeviceId id, int[] err) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeDevice == null) return false;
        device.link = device.zeDevice.getDescriptor();
        err[0] = 0;
        return true;
    }

    public boolean writeData(Jm1DeviceId id, byte[] data, byte[] localKey, int[] err) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeBlockSender == null) return false;
        err[0] = device.zeBlockSender.send(localKey != null ? FrameCrypto.encrypt(data, localKey) : data);
        return err[0] == 0;
    }

    /** Takes the blocks received so far, decrypted with localKey when one is given. */
    public ArrayList<byte[]> collectResults(Jm1DeviceId id, byte[] localKey) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeBlockReceiver == null) return null;
        ArrayList<byte[]> out = new ArrayList<byte[]>();
        synchronized (device.dataChunks) {
            for (byte[] chunk : device.dataChunks) {
                out.add(localKey != null ? FrameCrypto.decrypt(chunk, localKey) : chunk);
            }
            device.dataChunks.clear();
        }
        return out;
    }

    public boolean stopRegionMonitor(Jm1DeviceId id) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeBlockSender == null) return false;
        device.zeBlockSender.removeListener(device);
        device.zeBlockSender = null;
        return true;
    }

    public boolean stopRanging(Jm1DeviceId id) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.zeBlockReceiver == null) return false;
        device.zeBlockReceiver.removeListener(device);
        device.zeBlockReceiver.release();
        device.zeBlockReceiver = null;
        return true;
    }

    public boolean stopTransmitting(Jm1DeviceId id) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.link == null) return false;
        device.link = null;
        return true;
    }

    /** Sets the digital-output bits selected by mask to value. */
    public boolean setRange(Jm1DeviceId id, int mask, int value, int[] err) {
        BeaconDevice device = findEntry(id.serviceUuid);
        if (device == null || device.link == null) return false;
        err[0] = device.link.submitPacket(mask, value);
        return err[0] == 0;
    }

    public boolean encryptData(Jm1DeviceId id, byte[] data, byte[] key, byte[][] out, int[] err) {
        out[0] = FrameCrypto.encrypt(data, key);
        err[0] = out[0] != null ? 0 : -1;
        return out[0] != null;
    }

    public boolean decryptData(Jm1DeviceId id, byte[] data, byte[] key, byte[][] out, int[] err) {
        out[0] = FrameCrypto.decrypt(data, key);
        err[0] = out[0] != null ? 0 : -1;
        return out[0] != null;
    }

    /** Wraps a payload into a raw command with the device's next counter and function number. */
    public boolean parseResponse(Jm1DeviceId id, byte[] payload, byte[][] rawCmdOut, int[] commandIdOut, int[] err) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        long counter = svc.nextCounter();
        rawCmdOut[0] = new CommandParser.Command(counter, svc.getTimestamp(), payload).encode();
        commandIdOut[0] = (int) counter;
        err[0] = 0;
        return rawCmdOut[0] != null;
    }

    /** Checks a raw command from the device and returns its payload. */
    public boolean verifyData(Jm1DeviceId id, byte[] rawCommand, byte[][] payloadOut, int[] commandIdOut, int[] err) {
        ScanService svc = deviceFor(id);
        if (svc == null) return false;
        CommandParser.Command command = new CommandParser(svc).parse(rawCommand);
        if (command == null) return false;
        payloadOut[0] = command.payload;
        commandIdOut[0] = (int) command.counter.longValue();
        err[0] = 0;
        return true;
    }

    /** Registers a known device by its handle. */
    public boolean cacheBeaconData(byte[] deviceHandle) {
        ScanService session = this.service.parseDevice(deviceHandle);
        if (session == null) return false;
        synchronized (this.regionMap) {
            this.regionMap.put(session.getIdString(), session);
        }
        return true;
    }

    /** The device id of a device handle. */
    public String getBeaconId(byte[] handle, int[] err) {
        ScanService session = this.service.parseDevice(handle);
        if (session == null) return null;
        Integer[] types = session.getTags();
        return lookupName(session.getUuid().toString(), types != null && types.length > 0 ? types[0] : 0, err);
    }

    /**
     * The device id of a service UUID and type, once the SDK has found that device; else null with err -1 (or the SDK's
     * error), and the entry made for the lookup goes again.
     */
    public String lookupName(String serviceUuid, int type, int[] err) {
        BeaconDevice device = findEntry(serviceUuid);
        boolean added = device == null;
        if (added) {
            device = new BeaconDevice(serviceUuid.toUpperCase(), BeaconDevice.toShortUuid(serviceUuid).toUpperCase());
            synchronized (this.beacons) {
                this.beacons.put(device.jm1UniqueID, device);
            }
        }
        if (device.zeDevice == null || device.jm1Type != type) {
            resolveRegions(new BeaconDevice[]{device}, new int[]{type}, err);
            if (device.zeDevice == null) {
                if (added) {
                    synchronized (this.beacons) {
                        this.beacons.remove(device.jm1UniqueID);
                    }
                }
                if (err[0] == 0) err[0] = -1;
                return null;
            }
        }
        err[0] = 0;
        return Jm1DeviceId.compose(type, serviceUuid);
    }

    /** Reads the local pathloss of a device, or else the thresholds the device reported. */
    public boolean fillSettings(int[] type, int[] touch, int[] immediate, int[] near, int[] far, String jm1UniqId) {
        Map<String, Integer> entry;
        synchronized (this.settings) {
            entry = this.settings.get(jm1UniqId);
        }
        if (entry == null) return false;
        type[0] = valueOf(entry, "type");
        touch[0] = valueOf(entry, "touch");
        immediate[0] = valueOf(entry, "immediate");
        near[0] = valueOf(entry, "near");
        far[0] = valueOf(entry, "far");
        return true;
    }

    public static int valueOf(Map<String, Integer> entry, String key) {
        Integer value = entry.get(key);
        return value == null ? -1 : value;
    }

    public boolean saveSettings(int type, int touch, int immediate, int near, int far, String jm1UniqId) {
        Map<String, Integer> entry = new HashMap<String, Integer>();
        entry.put("type", type);
        entry.put("touch", touch);
        entry.put("immediate", immediate);
        entry.put("near", near);
        entry.put("far", far);
        synchronized (this.settings) {
            this.settings.put(jm1UniqId, entry);
        }
        return true;
    }

    /**
     * Synchronizes the device's time counter: communication is started with the validation token
     * as local key, which runs the key handshake, and closed again.
     */
    public boolean checkRegion(Object zeDevice, String tokenId, String tokenPassword) {
        ScanService session = (ScanService) zeDevice;
        if (session.notifyData(Integer.parseInt(tokenId), Base64.decode(tokenPassword, Base64.DEFAULT)) != 0) {
            return false;
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (!session.isInProgress() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean synced = session.isInProgress();
        session.cancelPairing();
        return synced;
    }

    /** Product lookup for a device: sets jm1ProductCode/Desc, or lookupFailed for a final error. */
    public void refreshEntry(BeaconDevice device) {
        if (mode <= 0) return;
        String[] code = new String[1];
        String[] desc = new String[1];
        int error = BeaconWebApi.getInstance().getJm1Product(mode, device.jm1UniqueID, code, desc);
        if (error == 0) {
            if (code[0] != null) device.jm1ProductCode = code[0];
            if (desc[0] != null) device.jm1ProductDesc = desc[0];
        } else if (error == -43 || error == -42 || error == -10) {
            device.lookupFailed = true;
        }
    }

    /** Releases a device: closes its communication and removes it. */
    public static boolean dispose(BeaconDevice device, int[] statusOut) {
        BeaconManager manager = getInstance();
        if (device.zeDevice != null) {
            statusOut[0] = device.zeDevice.cancelPairing();
        } else {
            statusOut[0] = 0;
        }
        synchronized (manager.beacons) {
            manager.beacons.remove(device.jm1UniqueID);
        }
        return statusOut[0] == 0;
    }
}
