package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.beacon3.BeaconScanner;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.AppHost;

/**
 * The scenario of the server replacement's data (stubs/server/data.json: scenario 101,
 * setting 1001, beacon 2001 = 5A4BCFCE-... 1/1 with actions 3001 Far message+URL, 3002 Near coupon,
 * 3003 Immediate sound, 3004 Immediate script) from the program's start, its beacon fed to the
 * radio as Robolectric delivers scan results (AppHost's "beacon" line).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = AppHost.RecordingWebView.class)
public class ScenarioPathsTest {
    static final String SHOP = "beacon 5A4BCFCE-174E-4BAC-A814-092E77F6B7E5 1 1 ";
    static final String FAR = SHOP + "-75", IMMEDIATE = SHOP + "-45";
    AppHost host = new AppHost();
    Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** New install up to home; then the scenario is synced and its beacon watched by a running scan. */
    @Before
    public void startApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        jm1.Jm1Host.enableBluetooth();
        JsBridgeTest.startToHome(host);
        for (int t = 0; t < 150 && (BeaconScanner.getInstance().findDeviceById(2001) == null
                || !device.scan.BleScanner.getInstance().scanActive); t++) host.waitFor(100);
        assertTrue(ScenarioManager2.getInstance().hasSetting(1001));
        assertNotNull(BeaconScanner.getInstance().findDeviceById(2001));
    }

    /**
     * The visit ends. Robolectric's clock starts over in the next test, so the process's samples of the shop's beacon
     * would never expire there, and its Near action would go on firing: they go now, as 10 s after the last sighting.
     */
    @After
    public void leaveTheShop() {
        app.beacon2.BeaconScanner radio = BeaconScanner.getInstance().scanner.owner.scanner;
        synchronized (radio.devices) {
            radio.devices.clear();
        }
    }

    List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int t = 0; t < 100 && !done.getAsBoolean(); t++) host.waitFor(100);
    }

    /**
     * One visit of the shop, path after path: Robolectric gives each test a new application but keeps the
     * process's singletons (the radio's scan would be left on the application of an earlier test), so
     * the paths that need the radio share one start.
     */
    @Test
    public void a_shopVisitFiresEachKindOfActionOfTheSyncedScenario() throws Exception {
        // Far, app in front: the message action (3001) shows its toast; its View action opens the URL in the in-app browser
        host.step(FAR);
        TextView toast = null;
        for (int t = 0; t < 50 && toast == null; t++) {
            host.waitFor(100);
            toast = host.top().findViewById(com.google.android.material.R.id.snackbar_text);
        }
        assertNotNull(toast);
        assertEquals("Welcome to the demo shop!", toast.getText().toString());
        host.top().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> host.top() instanceof HUIBrowserActivity);
        assertTrue(host.top() instanceof HUIBrowserActivity);
        String url = shadowOf(webView(host.top().getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://platform.idservice.example/bcnapp/web_apps/welcome?uuid=5A4BCFCE-174E-4BAC-A814-092E77F6B7E5&major=1&minor=1&proximity="));
        host.top().finish();
        host.settle();

        // Immediate, app in the background, two stamps collected on earlier visits (the scenario's user data)
        SharedPreferences userData = context.getSharedPreferences("SCENARIO_USER_DATA", Context.MODE_PRIVATE);
        userData.edit().putString("101", Base64.encodeToString("{\"stamps\":2}".getBytes("UTF-8"), Base64.DEFAULT)).commit();
        host.step("home");
        // (a chime long enough to still play when the user comes back)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0));
        host.step(IMMEDIATE);
        // the sound action (3003) plays the setting's sound
        waitUntil(() -> SoundManager.getInstance().getActiveCount() > 0);
        assertEquals(1, SoundManager.getInstance().getActiveCount());
        // the script action (3004): fireScript's reply is notified, its callNative ran system.getUserAgent and sent the
        // answer to /scripts/3004/complete, whose reply (a fresh card, one completed) is the scenario's user data now
        waitUntil(() -> card(userData).optInt("completed") == 1);
        assertEquals(1, card(userData).optInt("completed"));
        assertEquals(0, card(userData).optInt("stamps"));
        assertTrue(notifications().toString(), notifications().contains("Card full: all 3 stamps collected!"));
        // the Near coupon (3002) too
        waitUntil(() -> notifications().contains("Today's coupon: 10% off"));
        assertTrue(notifications().toString(), notifications().contains("Today's coupon: 10% off"));
        assertFalse("the Far message is not repeated within its ignore interval", notifications().contains("Welcome to the demo shop!"));

        // the script action keeps its firing in the local log (recordLocalLog), found by its date: in the day around now,
        // not before it; every action's access log reached the server
        long now = System.currentTimeMillis(), day = 86400000L;
        app.localdata.LocalDataManager localData = app.localdata.LocalDataManager.getInstance(context);
        app.localdata.LocalDataManager.LocalLogEntry[] logs = localData.getLogs(new java.util.Date(now - day), new java.util.Date(now + day));
        assertEquals(1, logs.length);
        assertEquals(3004, logs[0].actionId);
        assertEquals(0, localData.getLogs(new java.util.Date(0), new java.util.Date(now - day)).length);
        assertEquals(0, BeaconWebApi.unsentLogs.length());

        // the user comes back through a notification: only looping sounds (play type 2) stop, the chime (1) plays on.
        // The shop's beacon goes first, since each of its sightings while Immediate plays the chime anew.
        leaveTheShop();
        host.waitFor(2000);
        MediaPlayer chime = ((SoundManager.SoundEntry) SoundManager.getInstance().activePlayers.values().iterator().next()).player;
        host.step("notification");
        host.waitFor(300);
        assertTrue(chime.isPlaying());
        new MediaStopTask(SoundManager.getInstance()).run();
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    static app.geo.SegmentedControl segments(View view, app.geo.SegmentedControl not) {
        if (view instanceof app.geo.SegmentedControl && view != not) return (app.geo.SegmentedControl) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            app.geo.SegmentedControl found = segments(((android.view.ViewGroup) view).getChildAt(i), not);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void b_scenarioDetailShowsTheSettingAndSavesItsNotificationChoice() throws Exception {
        // the home page asks for the scenario's detail
        host.step("hubea-native-if://showScenarioDetail:1/" + android.net.Uri.encode("{\"scenarioId\":101,\"settingId\":1001}"));
        waitUntil(() -> host.top() instanceof ServiceDescriptionActivity);
        assertTrue(host.top() instanceof ServiceDescriptionActivity);
        View screen = host.top().getWindow().getDecorView();
        assertTrue(hasText(screen, "Demo shop"));
        ScenarioDetailFragment detail = (ScenarioDetailFragment) host.top().getFragmentManager().findFragmentById(
                jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R.id.main_frame);
        // the third segment turns the pager to the notification setting, which shows the stored choice (all)
        detail.segments.getChildAt(2).performClick();
        host.waitFor(300);
        assertEquals(2, detail.pager.getCurrentItem());
        app.geo.SegmentedControl choice = segments(detail.pager, detail.segments);
        assertEquals(0, choice.getCheckedRadioButtonId());
        // "silent" is sent to the server and kept on the device
        choice.getChildAt(1).performClick();
        ScenarioPreferenceStore store = ScenarioPreferenceStore.getInstance();
        waitUntil(() -> ((JSONObject) store.data).optInt("101", -1) == 1);
        assertEquals(1, ((JSONObject) store.data).optInt("101", -1));
        assertEquals(1, new JSONObject(new String(java.nio.file.Files.readAllBytes(((File) store.file).toPath()), "UTF-8")).getInt("101"));
    }

    @Test
    public void c_pushesDeliverTheirCommands() throws Exception {
        // synchronize: the scenario schedule is applied again (a region dropped meanwhile comes back)
        BeaconScanner.getInstance().removeDevice(BeaconScanner.getInstance().findDeviceById(2001));
        host.step("push {\"cmd\":\"synchronize\"}");
        waitUntil(() -> BeaconScanner.getInstance().findDeviceById(2001) != null);
        assertNotNull(BeaconScanner.getInstance().findDeviceById(2001));
        // custom with a URL while the app is in front: the in-app browser opens it
        host.step("push {\"cmd\":\"custom\",\"url\":\"http://platform.idservice.example/bcnapp/web_apps/coupon\"}");
        waitUntil(() -> host.top() instanceof HUIBrowserActivity);
        assertTrue(host.top() instanceof HUIBrowserActivity);
        assertEquals("http://platform.idservice.example/bcnapp/web_apps/coupon", shadowOf(webView(host.top().getWindow().getDecorView())).getLastLoadedUrl());
        // custom while no activity runs: a notification whose tap hands the message to the app
        host.step("home");
        host.step("push {\"cmd\":\"custom\",\"message\":\"A new service is nearby\"}");
        waitUntil(() -> notifications().contains("A new service is nearby"));
        assertTrue(notifications().contains("A new service is nearby"));
    }

    static void click(android.app.Activity activity, String key) throws Exception {
        android.preference.PreferenceFragment settings = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof android.preference.PreferenceFragment) settings = (android.preference.PreferenceFragment) f;
        }
        android.preference.Preference preference = settings.findPreference(key);
        // what a tap on the list row does
        java.lang.reflect.Method performClick = android.preference.Preference.class.getDeclaredMethod("performClick", android.preference.PreferenceScreen.class);
        performClick.setAccessible(true);
        performClick.invoke(preference, settings.getPreferenceScreen());
    }

    @Test
    public void d_settingsScreensOpenAndTheirActionsWork() throws Exception {
        // the home page opens the app's settings page
        host.step("hubea-native-if://system.activity.start:1/" + android.net.Uri.encode(
                "{\"url\":\"" + BeaconWebApi.assetBaseUrl + "/settings/index.html\"}"));
        waitUntil(() -> host.top() instanceof jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsActivity);
        assertTrue(host.top() instanceof jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsActivity);
        // mute: kept, and the sounds are muted
        click(host.top(), "pref_key_sound_muted");
        host.waitFor(300);
        assertTrue(AnnounceStore.getInstance().prefs.getBoolean("muted", false));
        assertTrue(SoundManager.getInstance().muted);
        // develop settings, then install id registration
        click(host.top(), "pref_key_develop");
        host.settle();
        assertTrue(host.top() instanceof jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsActivity.SettingsDevelopActivity);
        click(host.top(), "pref_key_install_id_regist");
        host.settle();
        assertTrue(host.top() instanceof jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsActivity.InstallIdRegistrationActivity);
    }

    @Test
    public void e_serviceListOpensFromTheHomePage() throws Exception {
        host.step("hubea-native-if://app.showServiceMap:1/{}");
        waitUntil(() -> host.top() instanceof ServiceListActivity);
        assertTrue(host.top() instanceof ServiceListActivity);
        String url = shadowOf(webView(host.top().getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BeaconWebApi.serviceListUrl + "?body="));
    }

    static JSONObject card(SharedPreferences userData) {
        try {
            return new JSONObject(new String(Base64.decode(userData.getString("101", ""), Base64.DEFAULT), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
