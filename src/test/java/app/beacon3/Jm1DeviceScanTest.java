package app.beacon3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static app.beacon3.Jm1DeviceControlTest.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.AppLifecycleManager;
import app.geo.NotificationCenter;
import jm1.Jm1Device;
import jm1.Jm1Host;

@RunWith(RobolectricTestRunner.class)
public class Jm1DeviceScanTest {
    static BeaconDevice entry(String key) {
        BeaconManager manager = BeaconManager.getInstance();
        synchronized (manager.beacons) {
            return manager.beacons.get(key);
        }
    }

    @Test
    public void advertisingJm1DeviceEntersTheDeviceMapUnderItsUniqueIdAndIsResolved() throws Exception {
        Jm1Host.start();
        Jm1Host.enableBluetooth();
        Jm1Device device = Jm1Host.device("JM1 at the door", 91);
        try {
            // the Hubea service is ready: AppLifecycleManager starts BeaconManager's scans
            AppLifecycleManager.getInstance();
            NotificationCenter.defaultCenter.postNotificationWith(null, "jp.co.belsabex.hubea.service.ready", null);

            // the jm1 unique id: 8 hex digits taken from the device's 16-byte id
            String uniqueId = BeaconDevice.toShortUuid(device.masterUuid());
            assertEquals(8, uniqueId.length());
            waitFor("the device in BeaconManager's map", () -> entry(uniqueId) != null, 30000);
            BeaconDevice found = entry(uniqueId);
            assertEquals(device.masterUuid(), found.serviceUUID.replace("-", ""));
            // the first sighting asked the SDK for the device; type 91 makes it a known device (state 7)
            waitFor("the device resolved", () -> found.devState == 7, 30000);
            assertNotNull(found.zeDevice);
            assertEquals(91, found.jm1Type);
        } finally {
            device.powerOff();
            BeaconManager.getInstance().stop();
        }
    }
}
