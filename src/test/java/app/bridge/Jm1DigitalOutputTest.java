package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import jm1.Jm1Device;
import jm1.Jm1Host;

/**
 * JM1 digital output (issue 11, group 5): the page opens a device's output, sets bits on the
 * device and releases it again with the id it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class Jm1DigitalOutputTest {
    static void waitFor(String what, BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs one command of the page; ok[0] gets its success flag. */
    static Object command(String name, String json, boolean[] ok) throws Exception {
        final Object[] answer = new Object[1];
        HubeaJsBridge bridge = new HubeaJsBridge(null);
        HubeaJsBridge.class.getMethod(name, int.class, Object.class, Object.class, HubeaJsBridge.Callback.class)
                .invoke(bridge, 1, new JSONObject(json), null, (HubeaJsBridge.Callback) (id, result, success, cookie) -> {
                    ok[0] = success;
                    answer[0] = result;
                });
        waitFor(name, () -> answer[0] != null, 60000);
        return answer[0];
    }

    @Test
    public void outputBitsSetByThePageAreTheDevicesStateAndTheOutputIsReleased() throws Exception {
        Jm1Host.start();
        Jm1Host.enableBluetooth();
        Jm1Device device = Jm1Host.device("JM1 gate", 91);
        try {
            boolean[] ok = new boolean[1];
            String serviceUuid = null;
            for (long end = System.currentTimeMillis() + 60000; serviceUuid == null && System.currentTimeMillis() < end; ) {
                JSONArray nearby = (JSONArray) command("jm1_getNearbyJm1s", "{types:[91]}", ok);
                for (int i = 0; i < nearby.length(); i++) {
                    String uuid = nearby.getJSONObject(i).getString("serviceUuid");
                    if (uuid.replace("-", "").equals(device.masterUuid())) serviceUuid = uuid;
                }
            }
            assertNotNull(serviceUuid);
            String deviceId = ((JSONObject) command("jm1_getDevice", "{serviceUuid:'" + serviceUuid + "', type:91}", ok)).getString("deviceId");
            command("jm1_device_startCommunication", "{deviceId:'" + deviceId + "'}", ok);
            assertTrue(ok[0]);
            app.beacon3.BeaconDevice entry = app.beacon3.BeaconManager.getInstance().findEntry(serviceUuid);
            waitFor("the session to open", () -> entry.zeDevice.isInProgress(), 60000);

            String outputId = ((JSONObject) command("jm1_device_getDigitalOutput", "{deviceId:'" + deviceId + "'}", ok)).getString("digitalOutputId");
            assertTrue(ok[0]);
            command("jm1_digitalOutput_setState", "{digitalOutputId:'" + outputId + "', mask:5, value:5}", ok);
            assertTrue(ok[0]);
            waitFor("the output bits at the device", () -> (device.outputs() & 5) == 5, 30000);

            assertEquals(Boolean.TRUE, command("jm1_digitalOutput_release", "{digitalOutputId:'" + outputId + "'}", ok));
            JSONObject unknown = (JSONObject) command("jm1_digitalOutput_setState", "{digitalOutputId:'nothing', mask:1, value:1}", ok);
            assertFalse(ok[0]);
            assertEquals("LOC: -1", unknown.getString("code"));
        } finally {
            device.powerOff();
        }
    }
}
