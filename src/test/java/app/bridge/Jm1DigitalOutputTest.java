package app.bridge;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static app.beacon3.Jm1DeviceControlTest.command;
import static app.beacon3.Jm1DeviceControlTest.waitFor;

import jm1.Jm1Device;
import jm1.Jm1Host;

/**
 * JM1 digital output (issue 11, group 5): the page opens a device's output, sets bits on the
 * device and releases it again with the id it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class Jm1DigitalOutputTest {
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
