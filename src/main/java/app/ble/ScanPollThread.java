package app.ble;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * 轮询已连接的设备
 */
public final class ScanPollThread extends Thread {

    public final ScanManager manager;

    public ScanPollThread(ScanManager manager) {
        this.manager = manager;
    }

    /**
     * Runs at least once, then repeats while the manager is STARTED or PAUSED. Interrupts do not
     * end it.
     */
    @Override
    public final void run() {
        do {
            try {
                ArrayList<BluetoothDevice> devices = CommWorker.getDevices(manager.context);
                if (devices.size() > 0) {
                    for (BluetoothDevice peripheral : devices) {
                        synchronized (manager.settings.getDeviceLock(peripheral)) {
                            PairingSession pairingSession
                                    = ConnectionRegistry.findByDevice(
                                    manager.context, peripheral);

                            // These are the values reported when neither the session nor a read
                            // supplies better ones.
                            byte[] id = null;
                            int strength = 127;
                            byte txPower = 2;

                            if (pairingSession != null) {
                                boolean cycle = pairingSession.worker != null
                                        || pairingSession.isSecure;
                                // Sessions that have a worker or are secure are skipped this
                                // round.
                                if (cycle) {
                                    continue;
                                }

                                byte[] savedId = pairingSession.getAddressBytes();
                                if (savedId.length > 0) {
                                    id = savedId.clone();
                                    if (pairingSession.listener != null) {
                                        txPower = pairingSession.listener.txPower;
                                    }
                                    strength = pairingSession.signalLevel;
                                }
                            }

                            // A temporary legacy session reads the id when none is saved, or when
                            // hardware batching is off.
                            if (id == null || id.length == 0 || !manager.hardwareBatch) {
                                PairingSession tempSession
                                        = new PairingSession(manager.context, null, new byte[0],
                                        peripheral.getName());
                                tempSession.legacyMode = true;
                                boolean shouldComplete;
                                shouldComplete = id != null;

                                try {
                                if (pairingSession != null) {
                                    if (id != null) {
                                        tempSession.setId(id);
                                    }
                                    // The existing session gives up the peripheral while the
                                    // temporary one holds it. Every exit below hands it back.
                                    pairingSession.setDevice(null);
                                }
                                tempSession.setDevice(peripheral);
                                tempSession.connectState();

                                int idle = 0;
                                // Waits at most 50 × 100 ms = 5 seconds for the connection to
                                // start.
                                while (!tempSession.inProgress && idle < 50) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ignored) {
                                    }
                                    idle++;
                                }

                                if (!tempSession.inProgress) {
                                    tempSession.cancelPairing();
                                    tempSession.legacyMode = false;
                                    tempSession.setDevice(null);
                                    if (pairingSession != null) {
                                        pairingSession.setDevice(peripheral);
                                    }
                                    // If the connection never started, a device with a saved id is
                                    // still reported with that id. Otherwise it is skipped.
                                    if (!shouldComplete) {
                                        continue;
                                    }
                                } else {
                                    shouldComplete = false;
                                }

                                if (!shouldComplete) {
                                    // The read is made only when the temporary session has no id.
                                    // A saved id already set on it is kept.
                                    if (tempSession.getAddressBytes().length == 0) {
                                        byte[] pairingElements = {66};
                                        SparseArray elements = new SparseArray();
                                        int code
                                                = tempSession.readRecords(pairingElements, elements);
                                        if (code != 0 || elements.get(2) == null) {
                                            tempSession.cancelPairing();
                                            tempSession.legacyMode = false;
                                            tempSession.setDevice(null);
                                            if (pairingSession != null) {
                                                pairingSession.setDevice(peripheral);
                                            }
                                            continue;
                                        }

                                        tempSession.setId((byte[]) elements.get(2));
                                        byte[] protocols = (byte[]) elements.get(7);
                                        if (protocols != null) {
                                            // Only the first byte of element 7 is used as txPower.
                                            txPower = protocols[0];
                                        }
                                    }

                                    tempSession.cancelPairing();
                                    tempSession.legacyMode = false;
                                    id = tempSession.getAddressBytes().clone();
                                    strength = tempSession.signalLevel;
                                    tempSession.setDevice(null);
                                    if (pairingSession != null) {
                                        pairingSession.setDevice(peripheral);
                                    }
                                }
                                } catch (Throwable t) {
                                    tempSession.cancelPairing();
                                    tempSession.legacyMode = false;
                                    tempSession.setDevice(null);
                                    if (pairingSession != null) {
                                        pairingSession.setDevice(peripheral);
                                    }
                                    throw new RuntimeException(t);
                                }
                            }

                            // The callback is read and called under the manager's monitor.
                            synchronized (manager) {
                                ScanWorker callback = this.manager.worker;
                                if (callback != null) {
                                    callback.handleAdvertisement(peripheral, id, strength, txPower, true);
                                }
                            }
                        }
                    }
                }

                // Pauses 500 ms between polling rounds.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
            } catch (Throwable ex) {
                // This skips the 500 ms pause and goes straight to the state check.
                continue;
            }
        } while (manager.state == ScanManager.ScanState.STARTED
                || manager.state == ScanManager.ScanState.PAUSED);
    }
}
