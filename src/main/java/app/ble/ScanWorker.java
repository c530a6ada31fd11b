/*
 * Runs one bounded BLE scan on its own thread and hands found devices to subclass hooks. run gets
 * an enabled adapter, registers as a scan client and enters scanLoop, which sleeps on wakeLatch.
 * Advertisements are recorded by address in devicesByAddress and open the latch when something
 * needs checking. On each wake, up to ten unchecked devices go to processBatch, and its task runs
 * on a single-thread executor. run always reports resultStatus through onFinished and shuts the
 * executor down.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.beacon.BeaconInfo;
import app.beacon.BleScanner;
import app.beacon.Proximity;
import app.core.AppContainer;
import app.core.BinderProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ScanWorker implements Runnable, BleScanner.LeScanListener, ScanCallbackCompat, BleScanner.ScanStateListener {
    public abstract DelayedScanner.ScanTask processBatch(BeaconInfo[] batch, ScanWorker scanMgr);
    public abstract void onDeviceFound(BeaconInfo info);
    public abstract void onFinished(int reason);

    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final Context context;
    /**
     * Bit 1 selects extended mode, and bit 2 makes completeWith ignore -100. Bit 4 updates known
     * devices in place, and bit 8 smooths RSSI.
     */
    public int flags;
    public final int minRssi;
    public final Proximity proximity;
    public final int timeoutMillis;
    public boolean strictMode;
    public CountDownLatch wakeLatch;
    /**
     * run compares the advertisement count with the count of readiness and completion events to
     * decide on status -100.
     */
    public int resultCount;
    public int eventCount;
    public int scanRounds;
    public BleScanner.ScanState scanState;
    public final AtomicInteger resultStatus;
    public final Map<String, BeaconInfo> devicesByAddress;
    public final ExecutorService executor;

    public AdapterManager adapterManager;

    public ScanWorker(Context ctx, Proximity proximity, int timeoutMs, int flags, boolean strictMode) {
        executor = Executors.newSingleThreadExecutor();
        wakeLatch = new CountDownLatch(1);
        resultCount = 0;
        eventCount = 0;
        this.strictMode = false;
        scanState = BleScanner.ScanState.STOP;
        devicesByAddress = Collections.synchronizedMap(new HashMap<String, BeaconInfo>());
        // Status 2 stays until completeWith, a timeout (3) or a failed start (100) overwrites it.
        resultStatus = new AtomicInteger(2);
        this.context = ctx;
        minRssi = -127;
        this.proximity = proximity;
        timeoutMillis = timeoutMs;
        this.flags = flags;

        // Long or unlimited scans always run in extended mode
        if (timeoutMs >= 10000 || timeoutMs == -1) {
            this.flags = flags | 1;
        }
        this.strictMode = strictMode;
    }

    @Override
    public final void stop() {
        completeWith(100);
    }

    public final int getResultStatus() {
        return resultStatus.get();
    }

    @Override
    public final void onStateChanged(BleScanner.ScanState state) {
        scanState = state;
    }

    public static boolean isAboveThreshold(byte txPower, int rssi, Map<Proximity, Integer> map, Proximity proximity) {
        // Path loss is txPower minus rssi, compared with the limit for this proximity, or 0 if
        // there is none. txPower -59 and rssi -70 give 11, which passes a limit of 15.
        return (txPower - rssi) <= (map.get(proximity) != null ? map.get(proximity).intValue() : 0);
    }

    public final boolean isExtendedMode() {
        return (flags & 1) != 0;
    }

    public final void notifyDeviceReady(BeaconInfo bi) {
        eventCount++;
        if (wakeLatch != null) {
            bi.isChecked = true;
            // Marking the device checked keeps scanLoop from batching it again. Only a valid
            // device whose key has not changed reaches onDeviceFound.
            if (bi.isValid && !bi.isUuidChanged) {
                onDeviceFound(bi);
            }
        }
    }

    public final void completeWith(int reason) {
        int finished = reason;
        eventCount++;
        // With flag bit 2 set, a -100 reason is ignored. Otherwise the first call fixes the status
        // and later calls return, so stop(), which passes 100, cannot overwrite an earlier result;
        // the latch then wakes scanLoop early.
        if (wakeLatch != null && !(((flags & 2) != 0) && finished == -100)) {
            synchronized (stopped) {
                if (stopped.get()) {
                    return;
                }
                setStatus(finished);
                stopped.set(true);
            }
            if (wakeLatch != null) {
                wakeLatch.countDown();
            }
        }
    }

    public final void scanLoop() throws InterruptedException {
        int checked;
        // A timeout of -1 gives a budget of 24 hours from now.
        long budget = System.currentTimeMillis() + (timeoutMillis != -1 ? timeoutMillis : 86400000L);
        while (true) {
            long now = TimeUnit.MILLISECONDS.toMillis(budget) - System.currentTimeMillis();
            if (now > 400) {
                TimeUnit.MILLISECONDS.sleep(200);
                now -= 200;
            }
            // -1: stopped, 0: timed out waiting, 1: woken by a new result, 2: woken while the scanner is still running
            int continueFlag;
            // After the first round, with 10 s or more left, polls up to 60 times at 100 ms while
            // the scanner reports SCANNING, then subtracts that time from the wait.
            if (scanRounds > 0 && now >= 10000) {
                checked = 0;
                while (checked < 60 && !stopped.get() && scanState == BleScanner.ScanState.SCANNING) {
                    TimeUnit.MILLISECONDS.sleep(100);
                    checked++;
                }
                now -= (long) (checked * 100);
            }
            scanRounds++;
            if (!wakeLatch.await(now, TimeUnit.MILLISECONDS)) {
                continueFlag = 0;
            } else if (scanRounds <= 1 || scanState != BleScanner.ScanState.SCANNING) {
                wakeLatch = new CountDownLatch(1);
                if (!stopped.get()) {
                    continueFlag = 1;
                } else {
                    continueFlag = -1;
                }
            } else if (!stopped.get()) {
                continueFlag = 2;
            } else {
                continueFlag = -1;
            }
            if (continueFlag == -1) {
                return;
            }
            // Going past the budget ends the scan with status 3, even if this wake brought new
            // devices.
            if (System.currentTimeMillis() > budget) {
                setStatus(3);
                return;
            } else if (continueFlag != 2) {
                List<BeaconInfo> toCheck = new ArrayList<>(10);
                // Walks a copy of the map's values, since advertisement callbacks add to the map
                // meanwhile. At most ten devices are taken per round.
                for (BeaconInfo beacon : new ArrayList<>(this.devicesByAddress.values())) {
                    if (!beacon.isChecked) {
                        // In extended mode a queued device stays unchecked, so later rounds pick
                        // it again unless something marks it, as notifyDeviceReady does.
                        if (!isExtendedMode()) {
                            beacon.isChecked = true;
                        }
                        toCheck.add(beacon);
                        if (toCheck.size() >= 10) {
                            break;
                        }
                    }
                }
                if (toCheck.size() > 0) {
                    // In extended mode the adapter pauses while this thread waits for the batch.
                    // Otherwise the task runs alongside later rounds.
                    if (isExtendedMode()) {
                        adapterManager.pause();
                    }
                    DelayedScanner.ScanTask st = processBatch(toCheck.toArray(new BeaconInfo[0]), this);
                    Future<?> f = executor.submit(st);
                    if (isExtendedMode()) {
                        while (!f.isDone()) {
                            long wait = Math.min(budget - System.currentTimeMillis(), 200);
                            TimeUnit.MILLISECONDS.sleep(wait);
                            // On stop or budget overrun, the task is cancelled with interruption
                            // and the method returns before resume. Status 3 is set only if
                            // completeWith has not already fixed a status.
                            if (stopped.get() || System.currentTimeMillis() > budget) {
                                if (!stopped.get()) {
                                    setStatus(3);
                                }
                                f.cancel(true);
                                return;
                            }
                        }
                        adapterManager.resume();
                    }
                }
            }
        }
    }

    public final void handleAdvertisement(BluetoothDevice bluetoothDevice, byte[] payload, int rssi, byte txPower, boolean connectedAm1) {
        AppContainer.getInstance();
        Context context = this.context;
        // Handling for one Bluetooth device is serialised on the object that getDeviceLock returns
        // for it.
        synchronized (((BleScanner2) (BinderProvider) AppContainer.instance.resolve(context)).getDeviceLock(bluetoothDevice)) {
            PairingSession bleDevice = ConnectionRegistry.findByAddress(this.context, payload);
            if (!(bleDevice == null || bleDevice.settings.device != null)) {
                bleDevice.setDevice(bluetoothDevice);
            }
            this.resultCount++;
            BeaconInfo beaconInfo = this.devicesByAddress.get(bluetoothDevice.getAddress());
            if (beaconInfo != null) {
                // Without flag bit 4, every repeat advertisement rewrites the entry and marks it
                // for checking again.
                if ((this.flags & 4) != 0) {
                    boolean shouldCheck = false;
                    if (beaconInfo.isValid) {
                        smoothRssi(rssi, beaconInfo);
                        beaconInfo.connectedAm1 = connectedAm1;
                        onDeviceFound(beaconInfo);
                    }
                    // A device held back for proximity is released when strict mode sees
                    // connectedAm1, or when its path loss is first measured or shrinks, for
                    // example from 20 to 12. With no pathloss table it is checked again; with a
                    // table it must pass isAboveThreshold.
                    if (beaconInfo.isNoMatchProximity) {
                        int oldRssi = beaconInfo.rssi;
                        byte oldTxPower = beaconInfo.txPower;
                        smoothRssi(rssi, beaconInfo);
                        beaconInfo.txPower = txPower;
                        beaconInfo.connectedAm1 = connectedAm1;
                        if (this.strictMode && connectedAm1) {
                            beaconInfo.isNoMatchProximity = false;
                            beaconInfo.isValid = true;
                            onDeviceFound(beaconInfo);
                        } else if (oldRssi == Integer.MIN_VALUE || (oldTxPower - oldRssi) > (txPower - beaconInfo.rssi)) {
                            if (beaconInfo.pathloss == null) {
                                beaconInfo.isNoMatchProximity = false;
                                shouldCheck = true;
                            } else if (isAboveThreshold(txPower, beaconInfo.rssi, beaconInfo.pathloss, this.proximity)) {
                                beaconInfo.isNoMatchProximity = false;
                                beaconInfo.isValid = true;
                                onDeviceFound(beaconInfo);
                            }
                        }
                    }
                    if (!Arrays.equals(beaconInfo.uuid, payload)) {
                        beaconInfo.isUuidChanged = true;
                        shouldCheck = true;
                    }
                    // A device already checked with no new reason to check leaves here, so the
                    // entry and the latch stay untouched.
                    if (beaconInfo.isChecked && !shouldCheck) {
                        return;
                    }
                }
                beaconInfo.isChecked = false;
            } else {
                beaconInfo = new BeaconInfo();
            }
            beaconInfo.uuid = (byte[]) payload.clone();
            beaconInfo.device = bluetoothDevice;
            beaconInfo.txPower = txPower;
            smoothRssi(rssi, beaconInfo);
            beaconInfo.connectedAm1 = connectedAm1;
            if (bleDevice != null) {
                beaconInfo.functionNumber = bleDevice.settings.functionNumber;
            }
            this.devicesByAddress.put(bluetoothDevice.getAddress(), beaconInfo);
            if (this.wakeLatch != null) {
                this.wakeLatch.countDown();
            }
        }
    }

    public final void smoothRssi(int rssi, BeaconInfo beaconInfo) {
        long now = System.currentTimeMillis();
        float rssi2 = (float) rssi;
        if ((this.flags & 8) != 0) {
            // Flag bit 8 moves the stored value toward the new sample by the square root of the
            // seconds elapsed, capped at 1. A first sample is taken as is. For example, -70 then
            // -60 after 0.25 s gives -70 + 10*0.5 = -65.
            float elapsed = beaconInfo.rssiTimestamp == Long.MIN_VALUE ? 1.0f : ((float) (now - beaconInfo.rssiTimestamp)) / 1000;
            if (elapsed > 1.0f) {
                elapsed = 1.0f;
            }
            if (beaconInfo.rssi != Integer.MIN_VALUE) {
                rssi2 = beaconInfo.rssiFloat + ((rssi2 - beaconInfo.rssiFloat) * ((float) Math.sqrt((double) elapsed)));
                rssi = (int) rssi2;
            }
        }
        beaconInfo.rssiTimestamp = now;
        beaconInfo.rssi = rssi;
        beaconInfo.rssiFloat = rssi2;
    }

    public final void setStatus(int status) {
        resultStatus.set(status);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (rssi < this.minRssi) {
            return;
        }
        // Samples below -127 were dropped above; advertisements with no extractable key are
        // ignored here.
        byte[] filtered = BluetoothUtils.extractReversedKey(scanRecord);
        if (filtered == null) {
            return;
        }
        // Type 10 is the TX power level field of BLE advertising data. When it is missing, -128 is
        // passed.
        byte[] txPowerData = BluetoothUtils.findTlvValue(10, scanRecord);
        handleAdvertisement(bluetoothDevice, filtered, rssi, txPowerData == null ? (byte) -128 : txPowerData[0], false);
    }

    @Override
    public void run() {
        ExecutorService executorThis = this.executor;
        AtomicBoolean atomicBoolean = this.stopped;
        Context ctx = this.context;
        try {
            this.adapterManager = BluetoothUtils.getEnabledAdapter(ctx);
            if (this.adapterManager != null) {
                this.scanRounds = 0;
            }
            // With no enabled adapter, or if the client registration is refused, the scan ends
            // with status 100, and onFinished still runs.
            if (this.adapterManager == null || !this.adapterManager.helper.addClient(this, this)) {
                setStatus(100);
            } else {
                BluetoothUtils.register(ctx, this);
                scanLoop();
            }
        } catch (Exception e) {
            // A failed scan is finished and reported like any other
        } finally {
            BluetoothUtils.unregister(ctx, this);
            if (this.adapterManager != null) {
                this.adapterManager.helper.removeClient(this, this);
                this.adapterManager = null;
            }
            // If advertisements arrived but no readiness or completion event came and nothing
            // stopped the scan, the status becomes -100.
            if (!atomicBoolean.get() && resultCount != 0 && eventCount == 0) {
                setStatus(-100);
            }
            onFinished(getResultStatus());
            executorThis.shutdown();
            // Once the latch is null, later notifyDeviceReady, completeWith and advertisement
            // calls leave it alone.
            wakeLatch = null;
        }
    }
}
