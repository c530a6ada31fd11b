package app.bridge;

import static org.junit.Assert.*;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.beacon3.BeaconDevice;
import app.beacon3.BeaconManager;
import jm1.Jm1Device;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jm1.Jm1Host;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.AppHost;

/**
 * The page's jm1.* commands, from the program's start through BrowserFragment's WebViewClient, against a
 * stand-in JM1 device put on the air by the run class's "jm1" line and the validation replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class Jm1BridgeTest {
    /** The id of the JM1 device the web API replacement's data knows (its product JM1-DEMO-01). */
    static final String ID = "7D1C2B3A4F5E4A6B8C9D0E1F2A3B4C5D";
    static final String SERVICE_UUID = "7D1C2B3A-4F5E-4A6B-8C9D-0E1F2A3B4C5D";
    final JsBridgeTest page = new JsBridgeTest();
    Jm1Device device;
    @Rule
    public final TestName test = new TestName();

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Before
    public void startWithADeviceOnTheAir() throws Exception {
        // a new process has seen no JM1 device yet
        BeaconManager.getInstance().flushBeacons();
        // the pairing test's device is of the compat protocol (as the validation service tells it), which pair() accepts
        page.host.step("jm1 " + ID + (test.getMethodName().startsWith("pairing") ? " protocol 731868874" : "") + " 91");
        device = page.host.jm1.get(ID);
        page.startApp();
    }

    @After
    public void powerOff() {
        device.powerOff();
        // the process ends: its scans with it
        BeaconManager.getInstance().stop();
    }

    String call(String command, Object arg) throws Exception {
        return page.call(command, arg == null ? null : arg.toString());
    }

    static JSONObject obj(String reply) throws Exception {
        assertTrue(reply, JsBridgeTest.ok(reply));
        return new JSONObject(JsBridgeTest.result(reply));
    }

    static JSONObject args(Object... pairs) throws Exception {
        JSONObject a = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) a.put((String) pairs[i], pairs[i + 1]);
        return a;
    }

    static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] bytes(String b64) {
        return Base64.decode(b64, Base64.DEFAULT);
    }

    /**
     * What a page does first: asks for nearby JM1s of type 91 until the device is there (with its product: the user
     * walks up to it, its signal changes, and each changed sighting looks the product up).
     */
    JSONObject nearby(boolean withProduct) throws Exception {
        for (int t = 0; t < 120; t++) {
            JSONArray found = new JSONArray(JsBridgeTest.result(call("jm1.getNearbyJm1s", args("types", new JSONArray("[91]")))));
            if (found.length() > 0 && (!withProduct || found.getJSONObject(0).has("productCode"))) return found.getJSONObject(0);
            page.host.step("jm1 " + ID + " rssi " + (t % 2 == 0 ? -50 : -60));
            page.host.waitFor(500);
        }
        throw new AssertionError("the device was not found");
    }

    /** nearby(), then the device id of its service UUID and type. */
    String deviceId() throws Exception {
        return obj(call("jm1.getDevice", args("serviceUuid", nearby(false).getString("serviceUuid"), "type", 91))).getString("deviceId");
    }

    /** deviceId(), then communication started with the server handshake and open. */
    String open() throws Exception {
        String deviceId = deviceId();
        assertEquals("true, true", call("jm1.device.startCommunication", args("deviceId", deviceId)));
        BeaconDevice entry = BeaconManager.getInstance().findEntry(SERVICE_UUID);
        for (int t = 0; t < 600 && !entry.zeDevice.isInProgress(); t++) page.host.waitFor(50);
        assertTrue(device.isAuthenticated());
        return deviceId;
    }

    @Test
    public void deviceIsFoundWithItsProductAndKnownByItsHandle() throws Exception {
        JSONObject found = nearby(true);
        assertEquals(SERVICE_UUID, found.getString("serviceUuid"));
        // looked up through /actions/getJm1Product by the device's jm1 unique id
        assertEquals("JM1-DEMO-01", found.getString("productCode"));
        assertTrue(found.has("am1"));
        String deviceId = obj(call("jm1.getDevice", args("serviceUuid", SERVICE_UUID, "type", 91))).getString("deviceId");
        assertEquals(SERVICE_UUID + ",91", deviceId);

        String handle = obj(call("jm1.device.getHandle", args("deviceId", deviceId))).getString("deviceHandle");
        assertTrue(deviceId.equalsIgnoreCase(obj(call("jm1.getDevice", args("deviceHandle", handle))).getString("deviceId")));
        assertEquals("true, true", call("jm1.registerKnownDevice", args("deviceHandle", handle)));
        assertEquals("true, true", call("jm1.unregisterKnownDevice", args("deviceHandle", handle)));
        assertTrue(JsBridgeTest.ok(call("jm1.device.inRange", args("deviceId", deviceId))));
        assertEquals("[], true", call("jm1.getReceivedBelsabexNotifications", args()));

        assertEquals("true, true", call("jm1.device.release", args("deviceId", deviceId)));
        assertFalse(JsBridgeTest.ok(call("jm1.device.getHandle", args("deviceId", deviceId))));
    }

    @Test
    public void deviceIsRegisteredAndItsLocalKeysAreSetReadAndDeleted() throws Exception {
        String deviceId = open();
        assertEquals("true, true", call("jm1.device.startRegistration", args("deviceId", deviceId, "username", "owner", "password", "secret")));
        assertTrue(device.isBm1Configured());

        JSONObject credentials = args("deviceId", deviceId, "username", "owner", "password", "secret", "localKeyId", 3);
        byte[] made = bytes(obj(call("jm1.device.setNewLocalKey", credentials)).getString("localKey"));
        assertArrayEquals(device.localKey(3), made);
        assertArrayEquals(made, bytes(obj(call("jm1.device.getLocalKey", credentials)).getString("localKey")));
        assertEquals("true, true", call("jm1.device.deleteAllLocalKeys", args("deviceId", deviceId, "username", "owner", "password", "secret")));
        assertNull(device.localKey(3));
    }

    @Test
    public void communicationStartsSwitchesToALocalKeyAndStops() throws Exception {
        String deviceId = open();
        assertEquals("{\"inRange\":true}, true", call("jm1.device.inRange", args("deviceId", deviceId)));
        JSONObject credentials = args("deviceId", deviceId, "username", "owner", "password", "secret", "localKeyId", 2);
        String key = obj(call("jm1.device.setNewLocalKey", credentials)).getString("localKey");
        assertEquals("true, true", call("jm1.device.switchCommunication", args("deviceId", deviceId, "localKey", key, "localKeyId", 2)));
        // the session stays through the switch (the 3 s it may wait for the session to go idle): the key still reads
        page.host.waitFor(4000);
        assertEquals(key, obj(call("jm1.device.getLocalKey", credentials)).getString("localKey"));
        assertEquals("true, true", call("jm1.device.stopCommunication", args("deviceId", deviceId)));
        for (int t = 0; t < 200 && device.isConnected(); t++) page.host.waitFor(50);
        assertFalse(device.isConnected());
    }

    @Test
    public void dataBlocksGoToTheDeviceAndComeBackFromIt() throws Exception {
        String deviceId = open();
        String senderId = obj(call("jm1.device.getDataBlockSender", args("deviceId", deviceId))).getString("senderId");
        byte[] block = "open locker 7".getBytes(StandardCharsets.US_ASCII);
        assertEquals("true, true", call("jm1.dataBlockSender.send", args("senderId", senderId, "data", b64(block))));
        for (int t = 0; t < 200 && device.receivedBlocks.isEmpty(); t++) page.host.waitFor(50);
        assertArrayEquals(block, device.receivedBlocks.get(0));
        assertEquals("true, true", call("jm1.dataBlockSender.release", args("senderId", senderId)));

        String receiverId = obj(call("jm1.device.getDataBlockReceiver", args("deviceId", deviceId))).getString("receiverId");
        byte[] reply = "locker 7 open".getBytes(StandardCharsets.US_ASCII);
        assertTrue(device.sendBlock(reply));
        for (int t = 0; t < 200 && device.blocksDelivered() == 0; t++) page.host.waitFor(50);
        JSONArray received = obj(call("jm1.dataBlockReceiver.getReceivedData", args("receiverId", receiverId))).getJSONArray("data");
        assertEquals(1, received.length());
        assertArrayEquals(reply, bytes(received.getString(0)));
        assertEquals("true, true", call("jm1.dataBlockReceiver.release", args("receiverId", receiverId)));
    }

    @Test
    public void digitalOutputBitsSetAreTheDevicesState() throws Exception {
        String deviceId = open();
        String outputId = obj(call("jm1.device.getDigitalOutput", args("deviceId", deviceId))).getString("digitalOutputId");
        assertEquals("true, true", call("jm1.digitalOutput.setState", args("digitalOutputId", outputId, "mask", 5, "value", 4)));
        for (int t = 0; t < 200 && device.outputs() != 4; t++) page.host.waitFor(50);
        assertEquals(4, device.outputs());
        // released under the key the page got it with
        assertEquals("true, true", call("jm1.digitalOutput.release", args("digitalOutputId", outputId)));
        assertFalse(JsBridgeTest.ok(call("jm1.digitalOutput.setState", args("digitalOutputId", outputId, "mask", 1, "value", 1))));
    }

    @Test
    public void payloadsAreEncodedAndCommandsFramedForTheDevice() throws Exception {
        String deviceId = open();
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] data = "unlock".getBytes(StandardCharsets.US_ASCII);
        String encoded = obj(call("jm1.dataEncoder.encodeData", args("deviceId", deviceId, "data", b64(data), "key", b64(key)))).getString("data");
        assertFalse(java.util.Arrays.equals(data, bytes(encoded)));
        String decoded = obj(call("jm1.dataEncoder.decodeData", args("deviceId", deviceId, "data", encoded, "key", b64(key)))).getString("data");
        assertArrayEquals(data, bytes(decoded));

        byte[] raw = bytes(obj(call("jm1.commandGenerator.generateCommand", args("deviceId", deviceId, "payload", b64(data)))).getString("rawCommand"));
        // to the device (0), its function number, the payload
        assertEquals(0, raw[0]);
        assertArrayEquals(data, java.util.Arrays.copyOfRange(raw, 10, raw.length));
        // the device's answer: from the device (1), its next counter (the one it told in the handshake), same function
        app.ble.PairingSession session = (app.ble.PairingSession) BeaconManager.getInstance().findEntry(SERVICE_UUID).zeDevice;
        long counter = session.timer.window.longValue();
        byte[] answer = new byte[]{1, (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter, 0, raw[6], raw[7], raw[8], raw[9], 'o', 'k'};
        JSONObject parsed = obj(call("jm1.commandGenerator.parseRawCommand", args("deviceId", deviceId, "rawCommand", b64(answer))));
        assertEquals((int) counter, parsed.getInt("commandId"));
        assertEquals("ok", new String(bytes(parsed.getString("payload")), StandardCharsets.US_ASCII));
        // an answer replayed is refused
        assertFalse(JsBridgeTest.ok(call("jm1.commandGenerator.parseRawCommand", args("deviceId", deviceId, "rawCommand", b64(answer)))));
    }

    @Test
    public void touchTuningIsKeptAndATouchReachesTheProductsAction() throws Exception {
        String uniqId = BeaconDevice.toShortUuid(SERVICE_UUID);
        nearby(false);
        assertEquals("null, true", call("jm1.registerLocalPathloss", args("jm1UniqId", uniqId, "type", 91, "touch", 30, "near", 70)));
        assertEquals("{\"pathloss\":{\"touch\":30,\"near\":70}}", JsBridgeTest.result(call("jm1.getJm1Infos", args("jm1UniqId", uniqId))));
        assertEquals(30, obj(call("jm1.getLocalPathlossTable", null)).getJSONObject(uniqId).getInt("touch"));

        assertEquals("true, true", call("setJm1TouchEnabled", args("isEnabled", false)));
        assertTrue(AppLifecycleManager.getInstance().disabled);
        assertEquals("true, true", call("setJm1TouchEnabled", args("isEnabled", true)));
        assertFalse(AppLifecycleManager.getInstance().disabled);

        // a touch of the device, simulated by the page, while paused and after
        BeaconManager manager = BeaconManager.getInstance();
        manager.touchedDeviceId = null;
        String touch = "hubea-native-if://fireJm1:0/" + android.net.Uri.encode(args("serviceUuid", SERVICE_UUID, "productId", "JM1-DEMO-01").toString());
        assertEquals("true, true", call("jm1.pauseDeviceTouchEvent", args("jm1UniqId", uniqId, "time", 60000)));
        page.host.step(touch);
        assertNull(manager.touchedDeviceId);
        assertEquals("true, true", call("jm1.pauseDeviceTouchEvent", args("jm1UniqId", uniqId, "time", 0)));
        page.host.step(touch);
        assertEquals(SERVICE_UUID, manager.touchedDeviceId);
        scenarioPageOpens();
    }

    /** The JM1 scenario's action for the product (beacon 1/2 of scenario 102) opens its page. */
    void scenarioPageOpens() throws Exception {
        for (int t = 0; t < 100 && !(page.host.top() instanceof HUIBrowserActivity); t++) page.host.waitFor(100);
        assertTrue(page.host.screen().contains("/web_apps/welcome?uuid=5A4BCFCE-174E-4BAC-A814-092E77F6B7E5&major=1&minor=2"));
    }

    @Test
    public void aTouchOfTheDeviceOpensItsScenarioPage() throws Exception {
        nearby(true);
        // at its default place (a pathloss of 60) the device is not touched
        page.host.waitFor(2000);
        assertFalse(page.host.top() instanceof HUIBrowserActivity);
        // the user holds the phone at it: the touch frame's sighting is within the Immediate pathloss
        page.host.step("jm1 " + ID + " rssi -30");
        scenarioPageOpens();
        page.host.step("jm1 " + ID + " rssi -60");
        assertEquals("{\"jm1UniqId\":\"6B0E1F2A\"}, true", call("jm1.getTouchedDeviceId", null));
    }

    @Test
    public void pairingACompatDeviceWaitsForTheLoaderService() throws Exception {
        String deviceId = open();
        // pair() goes on only once the library's loader service, which the JM1 scan starts, is running
        assertEquals("true, true", call("jm1.device.startDeviceRegistration", args("deviceId", deviceId)));
        assertTrue(device.isPaired());
        // the page's list shows the device as registered
        assertTrue(nearby(false).getJSONObject("am1").getBoolean("isRegistered"));
    }

    @Test
    public void unknownDeviceWrongCredentialsAndNoSessionAreRefused() throws Exception {
        String unknown = "00112233-4455-6677-8899-AABBCCDDEEFF,91";
        assertEquals("LOC: -1", error(call("jm1.device.getHandle", args("deviceId", unknown))).getString("code"));
        String deviceId = deviceId();
        // no session: the local key cannot be read
        assertFalse(JsBridgeTest.ok(call("jm1.device.getLocalKey", args("deviceId", deviceId, "username", "owner", "password", "secret"))));
        assertFalse(JsBridgeTest.ok(call("jm1.dataBlockSender.send", args("senderId", deviceId, "data", b64(new byte[]{1})))));
        // nor registered (a pair() that fails at once answered true before), and no deviceId is refused as well
        assertEquals("false, false", call("jm1.device.startDeviceRegistration", args("deviceId", deviceId)));
        assertEquals("false, false", call("jm1.device.startDeviceRegistration", args()));
        open();
        // a device of the default protocol is not paired
        assertEquals("false, false", call("jm1.device.startDeviceRegistration", args("deviceId", deviceId)));
        assertFalse(device.isPaired());
        assertEquals("false, false", call("jm1.device.startRegistration", args("deviceId", deviceId, "username", "owner", "password", "wrong")));
        assertFalse(device.isBm1Configured());
        // an unknown service UUID is not found, and leaves no device behind
        assertEquals("LOC: -1", error(call("jm1.getDevice", args("serviceUuid", "00112233-4455-6677-8899-AABBCCDDEEFF", "type", 91))).getString("code"));
        assertEquals(1, new JSONArray(JsBridgeTest.result(call("jm1.getNearbyJm1s", args()))).length());
        // the device switched off: the app sees its link drop, and the next command is refused as with no session
        device.powerOff();
        assertEquals("LOC: -1", error(call("jm1.device.getLocalKey", args("deviceId", deviceId, "username", "owner", "password", "secret"))).getString("code"));
    }

    /** The error object of a refused command. */
    static JSONObject error(String reply) throws Exception {
        assertFalse(reply, JsBridgeTest.ok(reply));
        return new JSONObject(JsBridgeTest.result(reply));
    }
}
