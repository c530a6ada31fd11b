/*
 * Checks that a notification frame from a beacon in a ranged region becomes a NearbyMessage stored
 * on that region. The test builds a region for the notification UUID with index 3 and starts
 * ranging it through the service from BeaconServiceProvider. It waits for the SDK's LE scan
 * callback, then feeds it an iBeacon advertisement so the beacon is ranged, followed by two
 * notification frames from the same address. Only the frame whose index matches the region may
 * reach copyEntries(), and the tracker for the UUID must hold the beacon with no frames left over.
 */
package app.beacon4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.beacon2.BeaconDispatcherTest;
import app.beacon3.BeaconRegion;
import app.beacon3.NearbyMessage;
import app.bridge.AppConfig;
import app.runtime.BleCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationFrameTest {
    static final UUID NOTIFICATION_UUID = UUID.fromString("4D8AA76C-7062-1001-B000-001C00000001");

    /**
     * Flags, the 16-bit service UUID 0xFEF8, then manufacturer data of 0x00BD: unique id
     * (major, minor), (format << 5) | index, notification type, data.
     */
    static byte[] notificationFrame(int major, int minor, int format, int index, int type, byte[] data) {
        // 17 fixed bytes: 7 of flags and service UUID, 1 length, 3 of type and company, 4 of major
        // and minor, and 2 of format/index and type. With 4 data bytes the frame is 21 bytes.
        ByteBuffer frame = ByteBuffer.allocate(17 + data.length);
        frame.put(new byte[] {2, 1, 6, 3, 3, (byte) 0xF8, (byte) 0xFE});
        // The AD length counts the bytes after itself: 1 type byte, 2 company bytes, 4 id bytes
        // and 2 header bytes make 9, plus the data.
        frame.put((byte) (9 + data.length)).put(new byte[] {(byte) 0xFF, (byte) 0xBD, 0x00});
        // ByteBuffer is big-endian by default, so major 100 and minor 7 are written as 00 64 00
        // 07, the id later seen as 0x00640007.
        frame.putShort((short) major).putShort((short) minor);
        // Format takes the top three bits and index the low five, so format 2 with index 3 gives
        // 0x43; an index above 31 would run into the format bits.
        frame.put((byte) ((format << 5) | index)).put((byte) type).put(data);
        return frame.array();
    }


    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), returning the first non-null value, or
     * null on timeout; unlike Jm1Sessions.waitFor it never idles the main looper.
     */
    static <T> T waitFor(java.util.concurrent.Callable<T> probe) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void notificationFrameOfARangedBeaconReachesItsRegion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The test config uses plain Application, so the context the SDK reads from AppConfig is
        // set here by hand.
        AppConfig.context = context;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // as app.beacon3's ScanStartTask does for a region with notification index 3
        BeaconRegion region = new BeaconRegion(NOTIFICATION_UUID.toString(), -1, -1, 1, 0, new HashSet<Integer>(), 1, 3);
        // The same object is cast to BleCallback here and to BeaconScanner further down, so the
        // provider must hand back a BeaconScanner for this test.
        BleCallback service = (BleCallback) BeaconServiceProvider.getInstance().getService(context);
        service.startRanging(NOTIFICATION_UUID, 3, region);

        // the SDK's own filtered scan (LeScanner) is the radio
        Set<ScanCallback> radio = waitFor(() -> {
            Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
            return callbacks.isEmpty() ? null : callbacks;
        });
        assertNotNull(radio);
        ScanCallback callback = radio.iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        byte[] data = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        // The iBeacon record goes first: at rssi -60 against -59 at 1 m the beacon is asserted
        // below as NEAR, and it is the ranged beacon the frames are tied to.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                BeaconDispatcherTest.scanResult(device, BeaconDispatcherTest.iBeaconRecord(NOTIFICATION_UUID, 100, 7, -59), -60));
        // a frame for index 2 belongs to another notification and is dropped
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                BeaconDispatcherTest.scanResult(device, notificationFrame(100, 7, 2, 2, 9, new byte[] {1}), -60));
        // Format 2, index 3, type 5: the index equals the region's notification index, so this is
        // the frame that is kept.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                BeaconDispatcherTest.scanResult(device, notificationFrame(100, 7, 2, 3, 5, data), -60));

        HashMap<String, NearbyMessage> entries = waitFor(() -> {
            HashMap<String, NearbyMessage> copy = region.copyEntries();
            return copy.isEmpty() ? null : copy;
        });
        assertNotNull(entries);
        assertEquals(1, entries.size());
        // Entry keys are the 8-hex-digit unique id, a comma, then the index.
        NearbyMessage message = entries.get("00640007,3");
        assertNotNull(message);
        assertEquals(NOTIFICATION_UUID, message.namespaceId.uuid);
        assertEquals(0x00640007L, message.majorMinor);
        assertEquals(3, message.index);
        assertEquals(5, message.contentType);
        assertArrayEquals(data, message.payload);

        // the tracker has the ranged beacon the frame came from
        RegionBeaconTracker tracker = ((BeaconScanner) service).getTrackers().get(NOTIFICATION_UUID);
        Beacon beacon = tracker.beacons.get(0x00640007L);
        assertNotNull(beacon);
        assertEquals("00640007", beacon.uniqueIdHex);
        assertEquals(Beacon.Proximity.NEAR, beacon.proximity);
        // Nothing is left in recentFrames once the frame has reached its region.
        assertTrue(tracker.recentFrames.isEmpty());
    }
}
