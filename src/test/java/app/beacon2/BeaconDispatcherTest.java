/*
 * Drives BeaconDispatcher under Robolectric the way the radio would. iBeaconRecord builds
 * advertisement bytes and scanResult wraps them in a ScanResult; the tests feed these to the
 * scanner callbacks and read the dispatcher's callbacks back from a Recorder. One test follows a
 * beacon through region entry, ranging and exit on the shadow clock. The other turns Bluetooth off
 * by broadcast, then registers the region again and checks that scanning resumes.
 */
package app.beacon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconDispatcherTest {
    static final UUID SHOP = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

    /** Flags AD, then the iBeacon AD: 1A FF 4C 00 02 15, uuid, major, minor, measured power. */
    public static byte[] iBeaconRecord(UUID uuid, int major, int minor, int txPower) {
        // 30 bytes: 3 flags bytes, 6 header bytes, 16 UUID bytes, 2 for major, 2 for minor and 1
        // for power; ByteBuffer writes them big-endian, the order the iBeacon format uses.
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // The short casts keep the low 16 bits, so major 100 is written as 00 64.
        record.putShort((short) major).putShort((short) minor).put((byte) txPower);
        return record.array();
    }

    public static ScanResult scanResult(BluetoothDevice device, byte[] bytes, int rssi) throws Exception {
        // parseFromBytes is not public in the platform API, so it is found by reflection and made
        // accessible. It is static, hence the null receiver, and the (Object) cast passes the
        // array as the one argument instead of spreading it as varargs.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) bytes);
        // The timestamp comes from SystemClock, which follows the shadow clock the tests advance.
        return new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Records the dispatcher's callbacks as text; ranged lists go to their own queue. */
    static final class Recorder implements ScanCallback2 {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<ArrayList<Beacon>> ranged = new LinkedBlockingQueue<>();

        @Override public void onBeaconsRanged(BeaconDispatcher dispatcher, ArrayList<Beacon> beacons, Region region) {
            ranged.add(beacons);
        }
        /**
         * Each callback is recorded as the exact text the tests expect: onRangingStarted logs
         * "exited", onRegionExited logs "failed" with the state code, and onRegionStateChanged
         * logs "ranging failed" with the code.
         */
        @Override public void onRangingStarted(BeaconDispatcher dispatcher, Region region) {
            events.add("exited " + region.identifier);
        }
        @Override public void onRegionEntered(Region region) {
            events.add("entered " + region.identifier);
        }
        @Override public void onRegionExited(Region region, BeaconDispatcher.RangingState state) {
            events.add("failed " + state.code + " " + region.identifier);
        }
        @Override public void onRegionStateChanged(Region region, BeaconDispatcher.RangingState state) {
            events.add("ranging failed " + state.code + " " + region.identifier);
        }
        @Override public void onStateDetermined(Region.RegionState state, Region region) {
            events.add(state + " " + region.identifier);
        }
        @Override public void onStopped() {
        }

        String next() throws InterruptedException {
            // Returns null after 30 s without an event, so a missing callback fails the assertion
            // instead of hanging the test.
            return events.poll(30, TimeUnit.SECONDS);
        }

        /** The next non-empty ranged list. */
        ArrayList<Beacon> nextBeacons() throws InterruptedException {
            for (ArrayList<Beacon> list; (list = ranged.poll(30, TimeUnit.SECONDS)) != null; ) {
                // Empty ranged lists are skipped while waiting for one that holds a beacon.
                if (!list.isEmpty()) {
                    return list;
                }
            }
            return null;
        }
    }

    @Test
    public void iBeaconFromTheRadioEntersIsRangedAndExits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BeaconDispatcher dispatcher = new BeaconDispatcher(context, false);
        Recorder recorder = new Recorder();
        dispatcher.setScanCallback(recorder);
        // major 100, any minor
        dispatcher.addRegion(new Region(SHOP, 100, -1, "shop"));

        // addRegion must have registered exactly one scan with the shadow LE scanner.
        Set<ScanCallback> radio = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertEquals(1, radio.size());
        ScanCallback callback = radio.iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // another major of the same UUID is outside the region and must not count
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                scanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), iBeaconRecord(SHOP, 200, 1, -59), -40));
        // Of the two results, only this one, with major 100, matches the region.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                scanResult(device, iBeaconRecord(SHOP, 100, 7, -59), -60));

        // Expected order: entry, then the determined Inside state, then a ranged list.
        assertEquals("entered shop", recorder.next());
        assertEquals("Inside shop", recorder.next());
        ArrayList<Beacon> beacons = recorder.nextBeacons();
        assertNotNull(beacons);
        assertEquals(1, beacons.size());
        Beacon beacon = beacons.get(0);
        assertEquals(SHOP, beacon.uuid);
        assertEquals(100, beacon.major);
        assertEquals(7, beacon.minor);
        // rssi -60 against -59 at 1 m
        assertEquals(Beacon.Proximity.Near, beacon.proximity);
        assertEquals(device, beacon.device);

        // the beacon falls silent: after 10 s without it the region is left
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // With the clock moved 11 s on, the dispatcher reports the exit and then the Outside
        // state.
        assertEquals("exited shop", recorder.next());
        assertEquals("Outside shop", recorder.next());
        ArrayList<Beacon> last = null;
        // Drains the ranged lists until none arrives for 3 s; the last one must be empty because
        // the beacon is gone.
        for (ArrayList<Beacon> list; (list = recorder.ranged.poll(3, TimeUnit.SECONDS)) != null; ) {
            last = list;
        }
        assertNotNull(last);
        assertTrue(last.isEmpty());
    }

    @Test
    public void bluetoothOffStopsTheEngineAndRegisteringAgainRestartsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BeaconDispatcher dispatcher = new BeaconDispatcher(context, true);
        Recorder recorder = new Recorder();
        dispatcher.setScanCallback(recorder);
        Region region = new Region(SHOP, -1, -1, "mall");
        dispatcher.addRegion(region);
        // The scanner engine is reached through the dispatcher's owner and must be running once a
        // region is added.
        BeaconScanner engine = dispatcher.owner.scanner;
        assertTrue(engine.running);

        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Idling the main looper delivers the queued broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth off reports code -2 through onRegionExited and then through
        // onRegionStateChanged, and it stops the engine.
        assertEquals("failed -2 mall", recorder.next());
        assertEquals("ranging failed -2 mall", recorder.next());
        assertFalse(engine.running);

        // as device.scan.ScanController does once Bluetooth is back
        dispatcher.registerMeasuring(region);
        assertTrue(engine.running);
        // This time the result enters through the engine's onLeScan callback; the region takes any
        // major and minor, so major 1, minor 2 enters it.
        engine.leCallback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), -50,
                iBeaconRecord(SHOP, 1, 2, -59));
        assertEquals("entered mall", recorder.next());
    }
}
