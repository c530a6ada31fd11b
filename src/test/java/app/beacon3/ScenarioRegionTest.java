/*
 * Drives one scenario end to end under Robolectric. A scenario JSON is parsed, registered and
 * scheduled, the BLE scanner is started, and a synthetic iBeacon advertisement is fed into the
 * radio's scan callback until a notification appears. The test then checks that the region for
 * beacon 100 is marked running and that only the action whose proximity range covers the reported
 * signal posted its text. The steps share the app's singletons and the shadow NotificationManager,
 * so they must run in order: register, schedule, look up the region, init, then start the scan.
 */
package app.beacon3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.beacon2.BeaconDispatcherTest;
import app.bridge.ScenarioManager;
import app.bridge.ScenarioManager2;

@RunWith(RobolectricTestRunner.class)
public class ScenarioRegionTest {
    static final UUID SHOP = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

    /** One scenario: the shop beacon (major 100, minor 7) with an action for Immediate and one for up to Far. */
    static JSONObject scenario() throws Exception {
        // Keys are unquoted and strings single-quoted, which org.json's lenient parser accepts.
        // The uuid is SHOP without dashes, and major 100 and minor 7 are the values of the
        // advertisement fed in below.
        return new JSONObject("{scenarioId:1, scenarioVersion:1, scenarioStatus:1, scenarioType:1, settings:[{"
                + "settingId:10, settingStatus:1, settingName:'Shop', beacons:[{beaconId:100,"
                + " uuid:'B9407F30F5F8466EAFF925556B57FE6D', major:100, minor:7, belsabexNotificationIndex:-1, actions:["
                + "{actionId:1000, proximity:1, direction:1, needServerProc:0, foreground:1, background:1,"
                + " uri:'https://shop.example/counter', message:'Pay at the counter'},"
                + "{actionId:1001, proximity:3, direction:1, needServerProc:0, foreground:1, background:1,"
                + " uri:'https://shop.example/door', message:'Welcome to the shop'}]}]}]}");
    }

    /**
     * Collects EXTRA_TEXT of every notification posted so far; a notification with no text adds
     * the string "null", because of String.valueOf.
     */
    static List<String> notificationTexts(Context context) {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void iBeaconOfAScenarioRegionEntersItAndFiresTheActionOfItsProximity() throws Exception {
        // MyApplication (the manifest's application) has set AppConfig.context
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        ScenarioManager2.getInstance().registerScenario(1, ScenarioManager2.Scenario.parse(scenario()));
        // Setting id 10 and beacon id 100 below are the settingId and beaconId of the JSON, so
        // schedule and lookup refer to the scenario just registered.
        ScenarioManager.applySchedule(ScenarioManager2.getInstance().getBeaconsForSetting(10));
        BeaconRegion region = BeaconScanner.getInstance().findDeviceById(100);
        // as ScanController does once Bluetooth is on, then the keep-alive loop's call: the radio
        // scans for device.scan's clients
        device.scan.BleScanner.getInstance().init(app, true);
        device.scan.BleScanner.getInstance().startScan();

        // Tries up to 100 times, 50 ms apart (about 5 s), idling the main looper so posted start
        // work runs, until the shadow LE scanner holds a callback; exactly one is then required.
        Set<ScanCallback> radio = null;
        for (int i = 0; i < 100 && (radio == null || radio.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            radio = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
            Thread.sleep(50);
        }
        assertEquals(1, radio.size());
        ScanCallback callback = radio.iterator().next();

        // rssi -75 against -59 at 1 m is Far: the door action fires, the counter action (Immediate only) does not
        List<String> texts = notificationTexts(app);
        // The same advertisement is sent up to 200 times, 100 ms apart (about 20 s), because
        // entering and ranging the region may take several sightings; the loop stops as soon as
        // any notification text exists.
        for (int i = 0; i < 200 && texts.isEmpty(); i++) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconDispatcherTest.scanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), BeaconDispatcherTest.iBeaconRecord(SHOP, 100, 7, -59), -75));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            texts = notificationTexts(app);
        }
        assertTrue("region entered and ranged", region.running);
        // The exact one-element list also proves that the Immediate-only counter action posted
        // nothing.
        assertEquals(Arrays.asList("Welcome to the shop"), texts);
    }
}
