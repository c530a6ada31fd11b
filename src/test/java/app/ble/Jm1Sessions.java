/*
 * Takes a JM1 device from power-on to an open session the way the app does. The constructor ends
 * earlier scans, starts the host, enables Bluetooth and creates a device of type 91. find() scans
 * until the device's UUID is reported, then has the scanner validate it into a PairingSession.
 * open() connects and waits until the session is in progress and the device authenticated. The
 * session is kept in a field so close() can cancel it before powering the device off; calls go
 * constructor, find or open, then close.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.beacon.ScanListener;
import app.beacon.ScanResultView;
import app.beacon.ScanSession;
import app.beacon3.BeaconManager;
import app.core.AppContainer;
import jm1.Jm1Device;
import jm1.Jm1Host;

/**
 * Test support: a stand-in JM1 device and the replacement validation service, and the way the app
 * reaches a device session through the SDK (scan, validate, resolve, connect).
 */
final class Jm1Sessions {
    final Context context = RuntimeEnvironment.getApplication();
    final Jm1Device device;
    PairingSession session;

    Jm1Sessions() {
        jp.co.belsabex.mybeaconlauncher.oem4guardiantech.AppHost.endEarlierScans();
        Jm1Host.start();
        Jm1Host.enableBluetooth();
        device = Jm1Host.device("JM1 under test", 91);
    }

    /** Waits (idling the main looper, where the SDK posts its results) until cond holds. */
    static void waitFor(String what, BooleanSupplier cond, long ms) {
        // The deadline is checked only after cond fails, so cond is always evaluated at least once
        // and an already true cond returns without idling; an interrupt becomes a test failure.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Scans until the device is reported, then resolves its session through the validator. */
    PairingSession find() {
        BleScanner2 scanner = AppContainer.getInstance().resolve(context);
        final UUID[] seen = new UUID[1];
        assertEquals(0, scanner.startWith(new ScanListener() {
            @Override
            public void onResult(BleScanner2 s, SparseArray values, ScanResultView result) {
                // Index -1 of values carries the device UUID; each later result overwrites the
                // earlier one.
                seen[0] = (UUID) values.get(-1);
            }

            @Override
            public void onStop() {
            }
        }, new BeaconManager.MonitorParams()));
        try {
            waitFor("the device in a scan", () -> seen[0] != null, 30000);
        } finally {
            // The scan is shut down even when the wait times out, before validation starts.
            scanner.shutdown();
        }
        // The reported UUID is compared without dashes and in upper case, the form masterUuid() is
        // compared in.
        assertEquals(device.masterUuid(), seen[0].toString().replace("-", "").toUpperCase());

        // Integer.MIN_VALUE marks that no answer has come yet; the callback replaces it with the
        // result code, where 0 is success.
        final int[] status = {Integer.MIN_VALUE};
        final List<?>[] sessions = new List<?>[1];
        ArrayList<UUID> uuids = new ArrayList<>();
        uuids.add(seen[0]);
        scanner.requestScan(uuids, new HashSet<>(), new ScanSession.ListCallback<List<?>>() {
            @Override
            public void onListResult(int code, List<?> list) {
                sessions[0] = list;
                status[0] = code;
            }
        });
        waitFor("the validated session", () -> status[0] != Integer.MIN_VALUE, 30000);
        assertEquals(0, status[0]);
        session = (PairingSession) sessions[0].get(0);
        assertNotNull(session);
        return session;
    }

    /** find(), then start communication and wait until every channel is set up. */
    PairingSession open() {
        find();
        assertEquals(0, session.connectState());
        waitFor("the session to open", session::isInProgress, 30000);
        assertTrue(device.isAuthenticated());
        return session;
    }

    void close() {
        // worker is null when communication never started, so only a started session is cancelled;
        // the device is powered off in every case.
        if (session != null && session.worker != null) session.cancelPairing();
        device.powerOff();
    }
}
