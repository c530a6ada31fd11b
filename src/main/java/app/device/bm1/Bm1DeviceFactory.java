/*
 * Resolves and connects BM1 devices from a scanned session. Each PairingSession keeps a Bm1Device
 * in channel slot 8 and a ChallengeHandshake in slot 1. checkDevice resets the handshake, starts a
 * connection and polls until the session is in progress, the handshake fails, the adapter turns
 * off or the wait times out.
 */
package app.device.bm1;

import android.content.Context;

import app.ble.AdapterManager;
import app.ble.PairingSession;
import app.ble.BluetoothUtils;
import app.ble.ChallengeHandshake;
import app.beacon.ScanService;

import app.sdk.DeviceFactory;

public final class Bm1DeviceFactory implements DeviceFactory {
    public final Context context;

    public Bm1DeviceFactory(Context context) {
        if (context == null) {
            throw null;
        }
        this.context = context;
    }

    @Override
    public final Bm1Device getDevice(ScanService scanService) {
        if (scanService instanceof PairingSession) {
            // Slot 8 of the session's channels holds its Bm1Device; any other ScanService type is
            // rejected.
            return (Bm1Device) ((PairingSession) scanService).channels[8];
        }
        throw new IllegalArgumentException("invalid device");
    }

    @Override
    public final int checkDevice(ScanService device) {
        if (device == null) {
            throw null;
        } else if (device instanceof PairingSession) {
            PairingSession bleDevice = (PairingSession) device;
            Bm1Device bm1Device = (Bm1Device) bleDevice.channels[8];
            ChallengeHandshake challengeHandshake = (ChallengeHandshake) bleDevice.channels[1];
            // Clearing both flags first keeps a previous handshake result from ending this poll.
            challengeHandshake.done = false;
            challengeHandshake.succeeded = false;
            int connect = bleDevice.connectState();
            if (connect == 0) {
                try {
                    AdapterManager adapterManager = BluetoothUtils.getEnabledAdapter(this.context);
                    // Wait up to 32 seconds for the connection to settle
                    long deadline = System.currentTimeMillis() + 32000;
                    while (System.currentTimeMillis() < deadline) {
                        // A disabled adapter reports 100; a handshake that is done but not
                        // succeeded reports -7.
                        if (!adapterManager.adapter.isEnabled()) {
                            return 100;
                        }
                        ChallengeHandshake challengeHandshake2 = (ChallengeHandshake) bleDevice.channels[1];
                        boolean handshakeFailed = true;
                        if (challengeHandshake2.succeeded || !challengeHandshake2.done) {
                            handshakeFailed = false;
                        }
                        if (handshakeFailed) {
                            return -7;
                        }
                        if (bleDevice.inProgress) {
                            // A session in progress returns 0, unless precondition check 4 returns
                            // -4, which throws.
                            if (bm1Device.checkPreconditions(4) == -4) {
                                throw new IllegalArgumentException("device is not a BM1");
                            }
                            return 0;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Timing out after the 32-second window reports 3.
                    return 3;
                } finally {
                    // Runs whichever way the poll ends, including success, so pairing is cancelled
                    // on a separate thread each time.
                    new Thread(new ShutdownTask(bleDevice)).start();
                }
            } else if (connect == 100) {
                return 100;
            } else {
                return -1;
            }
        } else {
            throw new IllegalArgumentException("invalid device");
        }
    }
}
