/*
 * Runs a page's JM1 commands end to end against a simulated host and device. The page lists nearby
 * JM1s of type 91, gets the device, opens a session, gets a data-block sender and sends a block;
 * the device must then receive it encrypted with the page's local key. Each command goes through
 * HubeaJsBridge by reflection and is awaited while the main looper is idled.
 */
package app.beacon3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.beacon.FrameCrypto;
import app.bridge.HubeaJsBridge;
import jm1.Jm1Device;
import jm1.Jm1Host;

@RunWith(RobolectricTestRunner.class)
public class Jm1DeviceControlTest {
    static void waitFor(String what, BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each round idles the main looper so that work posted to the main thread runs, then
        // sleeps 20 ms; past the deadline it throws an AssertionError naming what was awaited.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs one JS command of the page and returns its answer (success flag in ok[0]). */
    static Object command(String name, String json, boolean[] ok) throws Exception {
        final Object[] answer = new Object[1];
        HubeaJsBridge bridge = new HubeaJsBridge(null);
        // Looks up the bridge method by name with the (int, Object, Object, Callback) signature
        // and calls it with id 1 and the parsed JSON.
        HubeaJsBridge.class.getMethod(name, int.class, Object.class, Object.class, HubeaJsBridge.Callback.class)
                .invoke(bridge, 1, new JSONObject(json), null, (HubeaJsBridge.Callback) (id, result, success, cookie) -> {
                    ok[0] = success;
                    answer[0] = result;
                });
        // A command counts as answered only once its result is non-null; the callback has already
        // copied its success flag into ok[0].
        waitFor(name, () -> answer[0] != null, 60000);
        return answer[0];
    }

    @Test
    public void pageFindsOpensTheDeviceAndSendsItAnEncryptedDataBlock() throws Exception {
        Jm1Host.start();
        Jm1Host.enableBluetooth();
        Jm1Device device = Jm1Host.device("JM1 locker", 91);
        try {
            boolean[] ok = new boolean[1];
            // the page asks for nearby JM1s of type 91 until the scan has found and resolved the device
            JSONObject listed = null;
            // Asks again until an entry's serviceUuid, with its dashes removed, equals the
            // device's master UUID, for at most 60 s.
            for (long end = System.currentTimeMillis() + 60000; listed == null && System.currentTimeMillis() < end; ) {
                JSONArray nearby = (JSONArray) command("jm1_getNearbyJm1s", "{types:[91]}", ok);
                for (int i = 0; i < nearby.length(); i++) {
                    if (nearby.getJSONObject(i).getString("serviceUuid").replace("-", "").equals(device.masterUuid())) {
                        listed = nearby.getJSONObject(i);
                    }
                }
            }
            assertNotNull(listed);
            assertTrue(listed.has("am1"));
            String serviceUuid = listed.getString("serviceUuid");

            JSONObject found = (JSONObject) command("jm1_getDevice", "{serviceUuid:'" + serviceUuid + "', type:91}", ok);
            assertTrue(ok[0]);
            String deviceId = found.getString("deviceId");
            // The device id is the service UUID and the type, joined by a comma.
            assertEquals(serviceUuid + ",91", deviceId);

            command("jm1_device_startCommunication", "{deviceId:'" + deviceId + "'}", ok);
            assertTrue(ok[0]);
            BeaconDevice entry = BeaconManager.getInstance().findEntry(serviceUuid);
            // The session may open after the command answers, so the test waits until the entry's
            // device reports it in progress.
            waitFor("the session to open", () -> entry.zeDevice.isInProgress(), 60000);

            JSONObject sender = (JSONObject) command("jm1_device_getDataBlockSender", "{deviceId:'" + deviceId + "'}", ok);
            assertTrue(ok[0]);
            // 16 ASCII bytes, the key length FrameCrypto accepts.
            byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
            byte[] data = "open locker 7".getBytes(StandardCharsets.US_ASCII);
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            command("jm1_dataBlockSender_send", "{senderId:'" + sender.getString("senderId") + "', data:'"
                    + Base64.encodeToString(data, Base64.NO_WRAP) + "', localKey:'" + Base64.encodeToString(key, Base64.NO_WRAP) + "'}", ok);
            assertTrue(ok[0]);

            // the device receives the block encrypted with the page's local key
            waitFor("the block at the device", () -> !device.receivedBlocks.isEmpty(), 30000);
            assertArrayEquals(data, FrameCrypto.decrypt(device.receivedBlocks.get(0), key));
        } finally {
            // Powers the simulated device off even when an assertion fails.
            device.powerOff();
        }
    }
}
