/*
 * Drives a freshly installed app through its first screens to the home page, then sends each
 * command the way a page does: a hubea-native-if: URL stepped into the host, carrying a numeric
 * id. The bridge's reply is found by scanning the static list of scripts that the recording
 * WebView shadow collects, looking for the hubea.event.post script with that id. Replies come back
 * as "result, success" strings, which result() and ok() split. The script list is shared by all
 * tests and is cleared after each startup, so call() only sees replies from the current test.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.belsabex.hubea.devkit.HUIActivity;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.hubea.ioskit.UIApplication;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.AppHost;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.MainActivity;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

/**
 * The home page's commands, sent from the program's start the way the page sends them:
 * a hubea-native-if: navigation through BrowserFragment's WebViewClient, answered by the
 * hubea.event.post(id, result, success) script the bridge runs in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class JsBridgeTest {
    /**
     * Each test instance gets its own host; Jm1BridgeTest reuses this class's host and call()
     * through its page field.
     */
    AppHost host = new AppHost();
    /**
     * Ids restart at 1 for every test instance, while the recorded-scripts list is static, which
     * is why startApp clears it.
     */
    int nextId = 1;

    /**
     * One server runs for the whole class; every test's app talks to it until stopServer runs
     * after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Before
    public void startApp() throws Exception {
        startToHome(host);
        // Without this, a reply left over from startup or an earlier test with the same id could
        // match this test's first call.
        AppHost.RecordingWebView.scripts.clear();
    }

    /** A new install: EULA, walkthrough and registration, up to the home page. */
    static void startToHome(AppHost host) throws Exception {
        // A device has its ANDROID_ID (SecureStore's key source) before the app ever runs
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // This must come before launch so the app starts without the EULA accepted or an account
        // registered.
        AppHost.freshInstall();
        host.launch();
        host.tap("eula_agree");
        host.tap("start_app");
        host.waitFor(300);
        // (A process that registered in an earlier test goes straight home.)
        for (int page = 0; page < 3 && !(home(host) instanceof BrowserFragment); page++) {
            host.tap("nextButton");
            host.waitFor(300);
        }
        // Registration finishes asynchronously, so this polls for up to 200 × 100 ms of host time.
        for (int t = 0; t < 200 && !(home(host) instanceof BrowserFragment); t++) host.waitFor(100);
        assertTrue(home(host) instanceof BrowserFragment);
    }

    static android.app.Fragment home(AppHost host) {
        // Returns whatever fragment the top activity holds in its fragment container; the callers
        // cast or instanceof-check it.
        return host.top().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    android.app.Fragment home() {
        return home(host);
    }

    /** Sends a command as the page does; returns what the page gets: "result, success", or null. */
    String call(String command, String arg) throws Exception {
        int id = nextId++;
        // The argument is URI-encoded so JSON braces, quotes and slashes stay inside the URL path;
        // a null argument sends an empty path.
        host.step("hubea-native-if://" + command + ":" + id + "/" + (arg == null ? "" : Uri.encode(arg)));
        // The ", " after the id keeps id 1 from matching replies to ids 10 to 19.
        String prefix = "javascript:hubea.event.post(" + id + ", ";
        // Waits up to 1200 × 50 ms of host time; on timeout it returns null, and result() or ok()
        // on that null would throw.
        for (int t = 0; t < 1200; t++) {
            // The scan holds the list's monitor, so any writer that takes the same lock cannot
            // change the list mid-iteration.
            synchronized (AppHost.RecordingWebView.scripts) {
                for (String s : AppHost.RecordingWebView.scripts) {
                    // Drops the prefix and the script's two closing characters, leaving for
                    // example "true, true".
                    if (s.startsWith(prefix)) return s.substring(prefix.length(), s.length() - 2);
                }
            }
            host.waitFor(50);
        }
        return null;
    }

    static String result(String reply) {
        // Splits at the last ", " because the result itself may contain commas: "[1, 2], true"
        // gives "[1, 2]".
        return reply.substring(0, reply.lastIndexOf(", "));
    }

    static boolean ok(String reply) {
        // Only the final token counts: "true, false" is a failure, and "false, true" is a success
        // whose result is false.
        return reply.endsWith(", true");
    }

    @Test
    public void handshakeTellsThePageItRunsOnHubea() throws Exception {
        String reply = call("areYouHubea", null);
        JSONObject about = new JSONObject(result(reply));
        assertTrue(ok(reply));
        assertTrue(about.getBoolean("isOnHubea"));
        // The page is given AppConfig.deviceToken as versionName, and this assertion pins that
        // down.
        assertEquals(AppConfig.deviceToken, about.getString("versionName"));
    }

    @Test
    public void installIdIsTheRegisteredOne() throws Exception {
        String reply = call("getInstallId", null);
        assertEquals(JSONObject.quote(AccountManager.getInstance().installId), result(reply));
        assertTrue(ok(reply));
    }

    @Test
    public void scenarioDetailLoadsAnUncachedSettingAndOpensItsScreen() throws Exception {
        ScenarioManager2 model = ScenarioManager2.getInstance();
        synchronized (model) {
            // Removing the setting from the cache, under the model's own lock, makes
            // showScenarioDetail load it instead of reading it from the cache.
            model.settings.remove(1001);
        }
        String reply = call("showScenarioDetail", "{\"scenarioId\":101,\"settingId\":1001}");
        // The result is a JSON string that holds JSON text, not a nested object.
        assertEquals(JSONObject.quote("{\"result\":0}"), result(reply));
        host.waitFor(200);
        assertTrue(host.top() instanceof ServiceDescriptionActivity);

        // Without a settingId, the command is refused with the bridge's "invalid json?" message.
        String noSetting = call("showScenarioDetail", "{\"scenarioId\":101}");
        assertFalse(ok(noSetting));
        assertEquals("invalid json?", new JSONObject(result(noSetting)).getString("message"));
    }

    @Test
    public void nearbyBeaconsOfTheScenarioPageAreTheRecentlySeenOnes() throws Exception {
        String page = "http://platform.idservice.example/bcnapp/web_apps/setting/1001";
        assertEquals("true, true", call("system.activity.start", "{\"url\":\"" + page + "\",\"scenarioId\":101}"));
        ScenarioManager2 model = ScenarioManager2.getInstance();
        // This loads the setting synchronously, so the scenario and its beacons are in the model
        // before the test reads them.
        assertEquals(0, model.loadScenarioSync(101, 1001));
        ScenarioManager2.Beacon beacon;
        synchronized (model) {
            beacon = model.scenarios.get(101).findActiveSetting(new app.geo.Timestamp()).beacons.get(0);
        }
        // What the scanner caches for a ranged beacon of the setting: one seen now, one 40 s ago.
        long now = System.currentTimeMillis();
        app.beacon3.BeaconScanner scanner = app.beacon3.BeaconScanner.getInstance();
        for (int minor = 0; minor < 2; minor++) {
            app.beacon3.BeaconEvent seen = new app.beacon3.BeaconEvent();
            seen.uuid = app.geo.UuidValue.fromUuid(java.util.UUID.fromString(app.geo.UuidValue.insertDashes(beacon.uuid)));
            seen.major = beacon.major;
            seen.minor = minor;
            seen.proximity = 3;
            seen.rssi = -60;
            seen.timestamp = minor == 0 ? now : now - 40000;
            // The sightings go straight into the scanner's cache, keyed as
            // beaconId:uuid,major,minor, so no real scan is needed.
            scanner.notifications.put(beacon.beaconId + ":" + seen.uuid + "," + seen.major + "," + minor, seen);
        }
        JSONArray nearby = new JSONArray(result(call("system.getNearbyBeacons", "{}")));
        // Only minor 0 is returned: the sighting from 40 s ago falls outside the window counted as
        // recently seen.
        assertEquals(1, nearby.length());
        JSONObject near = nearby.getJSONObject(0);
        // The proximity UUID is reported dashed and in upper case, whatever form the setting
        // stores.
        assertEquals(app.geo.UuidValue.insertDashes(beacon.uuid).toUpperCase(), near.getString("proximityUuid"));
        assertEquals(0, near.getInt("minor"));
        assertEquals(now, near.getLong("lastReceived"));
    }

    @Test
    public void localStorageKeepsValuesPerPage() throws Exception {
        assertEquals("true, true", call("service.localStorage.setItem", "{\"key\":\"color\",\"data\":\"red\"}"));
        assertEquals("true, true", call("service.localStorage.setItem", "{\"key\":\"size\",\"data\":\"L\"}"));
        assertEquals("\"red\", true", call("service.localStorage.getItem", "color"));
        // The pattern "*" matches both stored keys; a missing "like" is refused on the next line.
        JSONArray keys = new JSONObject(result(call("service.localStorage.queryKeys", "{\"like\":\"*\"}"))).getJSONArray("keys");
        assertEquals(2, keys.length());
        assertFalse(ok(call("service.localStorage.queryKeys", "{}")));
        assertEquals("true, true", call("service.localStorage.removeItem", "color"));
        // A removed key reads back as an empty string with success, not as an error.
        assertEquals("\"\", true", call("service.localStorage.getItem", "color"));
        String missingKey = call("service.localStorage.setItem", "{\"data\":\"red\"}");
        assertFalse(ok(missingKey));
        assertEquals("invalid json?", new JSONObject(result(missingKey)).getString("message"));
    }

    @Test
    public void localLogsAreListedAndCheckedForTheirArguments() throws Exception {
        // A "from" given as the string "null" is accepted; a fresh install has no local logs.
        String reply = call("getLocalLogs", "{\"from\":\"null\",\"to\":\"2035-01-01T00:00:00.000Z\"}");
        assertTrue(ok(reply));
        assertEquals(0, new JSONObject(result(reply)).getJSONArray("localLogs").length());
        assertFalse(ok(call("getLocalLogs", "{}")));
        assertEquals("true, true", call("removeLocalLogs", "[1,2]"));
    }

    @Test
    public void pagesStartFinishAndPassResults() throws Exception {
        String page = "http://platform.idservice.example/bcnapp/web_apps/setting/1001";
        assertEquals("true, true", call("system.activity.start", "{\"url\":\"" + page + "\",\"param\":\"p1\"}"));
        // Starting a page pushes an HUIActivity, and finish() returns to MainActivity with its
        // result kept for getResult.
        assertTrue(host.top() instanceof HUIActivity);
        assertEquals("\"p1\", true", call("system.activity.getParams", null));
        assertEquals("true, true", call("system.activity.finish", "{\"result\":\"done\"}"));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("\"done\", true", call("system.activity.getResult", null));
        // a scenario's page opened as an activity in the in-app browser hands its result on too
        assertEquals("true, true", call("app.startWebView", "{\"url\":\"" + page + "\",\"scenarioId\":101,\"asActivity\":true}"));
        // The in-app browser opens asynchronously, so this polls for up to 50 × 100 ms.
        for (int t = 0; t < 50 && !(host.top() instanceof HUIBrowserActivity); t++) host.waitFor(100);
        assertEquals("true, true", call("system.activity.finish", "{\"result\":\"closed\"}"));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("\"closed\", true", call("system.activity.getResult", null));
        // Without a url, the start command is refused.
        assertFalse(ok(call("system.activity.start", "{\"param\":\"p1\"}")));
    }

    @Test
    public void authHeadersAreSignedForTheInstall() throws Exception {
        String reply = call("security.createAuthHeaders",
                "{\"httpVerb\":\"GET\",\"contentMd5\":\"\",\"contentType\":\"\",\"path\":\"/web_apps/home\"}");
        JSONObject headers = new JSONObject(result(reply)).getJSONObject("headers");
        // The auth header starts with the registered install id and a colon.
        assertTrue(headers.getString("x-hubea-auth").startsWith(AccountManager.getInstance().installId + ":"));
        assertTrue(headers.getString("x-hubea-date").endsWith(" +0000"));
        // With the signing fields missing, the command still succeeds, but its result is false.
        assertEquals("false, true", call("security.createAuthHeaders", "{\"httpVerb\":\"GET\"}"));
    }

    @Test
    public void socketWritesAndReadsBackFromAnEchoServer() throws Exception {
        // Port 0 lets the system choose a free port; the backlog is 1 and the socket listens on
        // loopback only.
        final ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[256];
                // one reply, then the server closes the connection
                out.write(buf, 0, in.read(buf));
            } catch (Exception ignored) {
            }
        });
        server.start();
        try {
            String open = call("system.net.socket.open", "{\"host\":\"127.0.0.1\",\"port\":" + echo.getLocalPort() + "}");
            String socketId = new JSONObject(result(open)).getString("socketId");
            String data = Base64.encodeToString("hello".getBytes("UTF-8"), Base64.NO_WRAP);
            assertEquals("null, true", call("system.net.socket.write", "{\"socketId\":\"" + socketId + "\",\"data\":\"" + data + "\"}"));
            String read = "";
            // Data arrives on another thread, so reads are retried up to 20 times until one is
            // non-empty.
            for (int t = 0; t < 20 && read.isEmpty(); t++) {
                host.waitFor(50);
                read = new JSONObject(result(call("system.net.socket.read", "{\"socketId\":\"" + socketId + "\"}"))).getString("data");
            }
            assertEquals(data, read);
            String end = "";
            for (int t = 0; t < 20 && !end.contains("LOC: eof"); t++) {
                host.waitFor(50);
                end = call("system.net.socket.read", "{\"socketId\":\"" + socketId + "\"}");
            }
            assertEquals("LOC: eof", new JSONObject(result(end)).getString("code"));
            assertEquals("null, true", call("system.net.socket.close", "{\"socketId\":\"" + socketId + "\"}"));
            String unknown = call("system.net.socket.read", "{\"socketId\":\"" + socketId + "\"}");
            // After close, the socket id is no longer known, and reading it fails with "LOC: io".
            assertEquals("LOC: io", new JSONObject(result(unknown)).getString("code"));
        } finally {
            // Closing the server socket also makes a pending accept() throw, so the echo thread
            // ends even if nothing ever connected.
            echo.close();
        }
    }

    @Test
    public void registeredNotificationFiresAtItsTime() throws Exception {
        long time = System.currentTimeMillis() + 60000;
        // Alarms are one minute ahead; the second notification, one second later, is then
        // cancelled by the id its register call returned.
        call("system.notification.register", "{\"title\":\"Sale\",\"text\":\"Doors open\",\"time\":" + time + "}");
        String second = call("system.notification.register", "{\"title\":\"Sale\",\"text\":\"Last call\",\"time\":" + (time + 1000) + "}");
        assertEquals("true, true", call("system.notification.cancel", "{\"id\":" + result(second) + "}"));
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // No alarm for the cancelled notification may remain.
            assertNotEquals(time + 1000, a.triggerAtTime);
            if (a.triggerAtTime == time) alarm = a;
        }
        assertNotNull(alarm);
        // The alarm's broadcast goes to the receiver the manifest declares; Robolectric does not
        // deliver explicit broadcasts to manifest receivers, so it is handed over as the system would.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertFalse(context.getPackageManager().queryBroadcastReceivers(fired, 0).isEmpty());
        new UIApplication.AlarmReceiver().onReceive(context, fired);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the most recently posted notification, which should be the one the receiver just
        // built.
        Notification shown = shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size() - 1);
        assertEquals("Doors open", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Sale", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // on a channel the app has, as Android 8 and later show no notification without one
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void audioOpensAndPlaysAKnownUri() throws Exception {
        String uri = "file:///sdcard/chime.mp3";
        // Registers a 1000 ms clip with no preparation delay, so the shadow media player accepts
        // the URI instead of failing on an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        String opened = call("demoOpenAudio", "{\"uri\":\"" + uri + "\"}");
        assertTrue(ok(opened));
        // Wrapping the result in an object lets getString read the id whether the bridge returned
        // it as a number or as a quoted string.
        String audioId = new JSONObject("{\"id\":" + result(opened) + "}").getString("id");
        // Play is stepped directly without waiting for its reply; the player's state is checked
        // next.
        host.step("hubea-native-if://demoPlayAudio:" + nextId++ + "/" + Uri.encode("{\"id\":\"" + audioId + "\"}"));
        BrowserFragment browser = (BrowserFragment) home();
        assertTrue(browser.hubeaBridge.audioPlayers.get(audioId).isPlaying());
        // An empty uri is refused with the message "invalid json".
        assertEquals("invalid json", new JSONObject(result(call("demoOpenAudio", "{\"uri\":\"\"}"))).getString("message"));
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        WebView webView = ((BrowserFragment) home()).getWebView();
        Boolean[] allowed = new Boolean[1];
        // The callback records the answer; until the user chooses, allowed[0] stays null.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://shop.example", (origin, allow, retain) -> allowed[0] = allow);
        host.settle();
        assertNull(allowed[0]);
        // Pressing the dialog's negative button must deny the location, not just dismiss the
        // prompt.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void aLinkToTheSettingsScreenLoadsOnlyItsBundledCopy() {
        WebView webView = ((BrowserFragment) home()).getWebView();
        // Returning true means the WebView does not load the remote settings URL itself; the
        // client loads the bundled asset path in its place.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BeaconWebApi.screensUrl + "/settings"));
        assertEquals(BeaconWebApi.assetBaseUrl + "/settings", shadowOf(webView).getLastLoadedUrl());
    }
}
