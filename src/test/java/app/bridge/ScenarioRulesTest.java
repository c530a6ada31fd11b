/*
 * Tests the scenario rules directly, without the radio: each test registers a synthetic scenario
 * in ScenarioManager2, has ScenarioManager.applySchedule turn its beacons into a scanner region,
 * then asks BeaconActionManager.canRunAction about hand-built BeaconEvents. The managers are
 * process-wide singletons that keep state between calls, so each test uses its own scenario
 * number, and the order of fires calls on one region matters. The default time zone is captured
 * per instance and restored after every test, since the time-window test changes it.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import app.beacon3.BeaconAction;
import app.beacon3.BeaconActionManager;
import app.beacon3.BeaconEvent;
import app.beacon3.BeaconRegion;
import app.beacon3.BeaconScanner;
import app.beacon3.MessageOptions;
import app.geo.Timestamp;
import app.geo.UuidValue;

/** The rules the scenario paths rest on: when an action of a sighted beacon may fire, how it notifies, which scenarios run. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioRulesTest {
    /**
     * The beacon is registered with this UUID without dashes, while seen parses it with dashes, so
     * both forms must name the same beacon.
     */
    static final String UUID_TEXT = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";
    // event proximity codes as the scanner reports them
    static final int IMMEDIATE = 2, NEAR = 3, FAR = 4;
    /**
     * Captured when JUnit creates the test instance, before any test body can change the default.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, later tests in the same JVM would run under Tokyo or Berlin time.
        TimeZone.setDefault(zone);
    }

    /**
     * Scenario n / setting 10n / beacon 100n (1/1) with the given actions (ids 1000n + k), registered and scheduled as
     * the sync does. (Each test has its own ids: the process's singletons outlive a test.)
     */
    static BeaconRegion schedule(int n, String actions) throws Exception {
        // Each "actionId:k" in the actions string becomes "actionId:n0k", so in scenario 24 action
        // 1 gets id 2401, which is the id the notification test looks up; setting is 10n and
        // beacon 100n (n=21 gives setting 210, beacon 2100).
        ScenarioManager2.getInstance().registerScenario(n, ScenarioManager2.Scenario.parse(new JSONObject(
                "{scenarioId:" + n + ", scenarioVersion:1, scenarioStatus:1, scenarioType:1, settings:[{settingId:" + 10 * n + ", settingStatus:1,"
                + " settingName:'Shop', beacons:[{beaconId:" + 100 * n + ", uuid:'" + UUID_TEXT.replace("-", "") + "', major:1, minor:1,"
                + " belsabexNotificationIndex:-1, actions:[" + actions.replace("actionId:", "actionId:" + n + "0") + "]}]}]}")));
        // Passing the setting's beacons makes the scanner hold a region for beacon 100n with one
        // rule per action, in the order of the actions string.
        ScenarioManager.applySchedule(ScenarioManager2.getInstance().getBeaconsForSetting(10 * n));
        BeaconRegion region = BeaconScanner.getInstance().findDeviceById(100 * n);
        // Polls up to 50 × 20 ms, about one second, because the rules are filled in after
        // applySchedule returns; the region is returned even if the wait runs out.
        for (int t = 0; t < 50 && (region.rules == null || region.rules.length == 0); t++) Thread.sleep(20);
        return region;
    }

    static BeaconEvent seen(int proximity) {
        // A sighting of the scheduled beacon: same UUID, major 1, minor 1, with only the proximity
        // varying.
        BeaconEvent event = new BeaconEvent();
        event.uuid = UuidValue.fromUuid(UUID.fromString(UUID_TEXT));
        event.major = 1;
        event.minor = 1;
        event.proximity = proximity;
        return event;
    }

    static boolean fires(BeaconRegion region, int rule, int proximity, Timestamp now, int scanType) {
        // The rule index counts actions in the order they were written in schedule's string.
        return BeaconActionManager.getInstance().canRunAction(seen(proximity), region.settings, region.rules[rule], region, 1, now, scanType, null);
    }

    @Test
    public void actionProximityIsHowFarASightingMayBe() throws Exception {
        // Action proximities 1, 2 and 3 against event codes 2, 3 and 4: an action with proximity k
        // admits sightings with code up to k+1, so rule 0 (1) takes IMMEDIATE (2) but not NEAR
        // (3).
        BeaconRegion region = schedule(21, "{actionId:1, proximity:1, direction:1, foreground:1, background:1},"
                + "{actionId:2, proximity:2, direction:1, foreground:1, background:1},"
                + "{actionId:3, proximity:3, direction:1, foreground:1, background:1}");
        Timestamp now = new Timestamp();
        assertFalse(fires(region, 0, NEAR, now, 1));
        assertTrue(fires(region, 0, IMMEDIATE, now, 1));
        assertFalse(fires(region, 1, FAR, now, 1));
        assertTrue(fires(region, 1, NEAR, now, 1));
        assertTrue(fires(region, 2, FAR, now, 1));
        // Code 1 lies below IMMEDIATE, yet it is refused even by the widest rule.
        assertFalse("unknown proximity never fires", fires(region, 2, 1, now, 1));
    }

    @Test
    public void directionFiresOnEverySightingOnceOnEnteringOrOnLeaving() throws Exception {
        // Direction 1 fires on every sighting, 3 on entering, 2 on leaving.
        BeaconRegion region = schedule(22, "{actionId:1, proximity:2, direction:1, foreground:1, background:1},"
                + "{actionId:2, proximity:2, direction:3, foreground:1, background:1},"
                + "{actionId:3, proximity:2, direction:2, foreground:1, background:1}");
        Timestamp now = new Timestamp();
        // 1: every sighting inside
        assertTrue(fires(region, 0, NEAR, now, 1));
        assertTrue(fires(region, 0, NEAR, now, 1));
        // 3: the first sighting of a stay only, again after leaving
        assertTrue(fires(region, 1, NEAR, now, 1));
        // IMMEDIATE is still inside proximity 2, so the stay continues and nothing fires; FAR then
        // ends it, and the next NEAR is a new entry.
        assertFalse(fires(region, 1, IMMEDIATE, now, 1));
        assertFalse(fires(region, 1, FAR, now, 1));
        assertTrue(fires(region, 1, NEAR, now, 1));
        // 2: on leaving (a sighting beyond the action's proximity) after having been inside, once
        assertFalse(fires(region, 2, FAR, now, 1));
        assertFalse(fires(region, 2, NEAR, now, 1));
        assertTrue(fires(region, 2, FAR, now, 1));
        assertFalse(fires(region, 2, FAR, now, 1));
    }

    @Test
    public void ignoreIntervalHoldsAFiredActionBackAndForegroundBackgroundFlagsGateIt() throws Exception {
        BeaconRegion region = schedule(23, "{actionId:1, proximity:3, direction:1, foreground:1, background:1, ignoreInterval:60},"
                + "{actionId:2, proximity:3, direction:1, foreground:1, background:0}");
        Timestamp fired = new Timestamp();
        assertTrue(fires(region, 0, FAR, fired, 1));
        // what executeActions records when the action fires
        BeaconActionManager.getInstance().storeActiveEntry(fired, 3, app.beacon3.BeaconActionKey.create(UUID_TEXT, 1, 1, 2300, 2301,
                region.rules[0].contentType, region.identity.identifier));
        // With ignoreInterval 60, 59 s later the action is held back and at exactly 60 s it may
        // fire again.
        assertFalse(fires(region, 0, FAR, fired.plusSeconds(59), 1));
        assertTrue(fires(region, 0, FAR, fired.plusSeconds(60), 1));
        // scan type 3 is the background scan
        assertTrue(fires(region, 1, FAR, fired, 1));
        // Rule 1 has background 0, so scan type 3 refuses it while type 1 allows it.
        assertFalse(fires(region, 1, FAR, fired, 3));
        // Rule 0 has background 1, so scan type 3 passes once its 60 s interval is over.
        assertTrue(fires(region, 0, FAR, fired.plusSeconds(60), 3));
    }

    @Test
    public void timeWindowIsLocalTimeOfDayWithBothEndsIncludedAndNoWrapPastMidnight() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 2026-06-01 12:00:00 in Tokyo
        Timestamp noon = Timestamp.fromSeconds(1780282800L);
        // Start and end both 0 pass at noon, so 0/0 counts as no window at all.
        assertTrue(window(0, 0, noon));
        assertTrue(window(12 * 3600, 12 * 3600, noon));
        assertTrue(window(9 * 3600, 12 * 3600, noon));
        assertFalse(window(12 * 3600 + 1, 13 * 3600, noon));
        assertFalse(window(9 * 3600, 12 * 3600 - 1, noon));
        // Start 23:00 and end 13:00 would include noon if the window wrapped past midnight; it
        // does not.
        assertFalse(window(23 * 3600, 13 * 3600, noon));
        // a zone with daylight saving, in winter: 2026-01-15 12:00:00 in Berlin
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Timestamp winterNoon = Timestamp.fromSeconds(1768474800L);
        // Berlin is one hour ahead of UTC in winter; noon passes only a window at 12:00, not
        // 13:00, so the zone's offset for that date is applied.
        assertTrue(window(12 * 3600, 12 * 3600, winterNoon));
        assertFalse(window(13 * 3600, 13 * 3600, winterNoon));
    }

    static boolean window(int start, int end, Timestamp at) {
        // Only startTime and endTime, in seconds since local midnight, are set; withinTimeWindow
        // is static and reads just the action.
        BeaconAction action = new BeaconAction();
        action.startTime = start;
        action.endTime = end;
        return BeaconActionManager.withinTimeWindow(action, at);
    }

    @Test
    public void scenarioPreferenceNoneSuppressesTheBackgroundNotification() throws Exception {
        schedule(24, "{actionId:1, proximity:3, direction:1, foreground:1, background:1, message:'Hello', uri:'https://shop.example/door'}");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The store's modes are keyed by the scenario id as a string, here "24".
        JSONObject modes = (JSONObject) ScenarioPreferenceStore.getInstance().data;
        // mode 0: notify; 1: notify silently (on API 26+ the channel decides the sound); 2: no notification
        for (int mode = 0; mode < 3; mode++) {
            modes.put("24", mode);
            // Counting before each dispatch makes each mode's check independent of notifications
            // posted earlier in the process.
            int before = shadowOf(nm).getAllNotifications().size();
            ScenarioPlayer.getInstance().dispatchAction(ScenarioManager2.getInstance().getActionData(2401),
                    UuidValue.fromUuid(UUID.fromString(UUID_TEXT)), 1, 1, 3, new MessageOptions());
            Thread.sleep(300);
            // The notification is posted after dispatchAction returns, so the test sleeps and then
            // drains the main looper before counting.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            List<Notification> all = shadowOf(nm).getAllNotifications();
            if (mode == 2) {
                assertEquals("mode 2 posts nothing", before, all.size());
            } else {
                assertEquals(String.valueOf(all.size()), before + 1, all.size());
                assertEquals("Hello", String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void onlyLiveScenariosOfType1RunTheirFirstActiveSetting() throws Exception {
        ScenarioManager2 model = ScenarioManager2.getInstance();
        // %d slots take the setting id, beacon id and action id, in that order.
        String setting = "settings:[{settingId:%d, settingStatus:1, settingName:'S', beacons:[{beaconId:%d, uuid:'" + UUID_TEXT.replace("-", "")
                + "', major:1, minor:1, actions:[{actionId:%d, proximity:3, direction:1}]}]}]";
        model.registerScenario(11, ScenarioManager2.Scenario.parse(new JSONObject("{scenarioId:11, scenarioVersion:1, scenarioStatus:1,"
                + " scenarioType:1, scenarioEndDate:'2099-01-01 00:00:00', " + String.format(setting, 110, 1100, 1101) + "}")));
        model.registerScenario(12, ScenarioManager2.Scenario.parse(new JSONObject("{scenarioId:12, scenarioVersion:1, scenarioStatus:3,"
                + " scenarioType:1, " + String.format(setting, 120, 1200, 1201) + "}")));
        model.registerScenario(13, ScenarioManager2.Scenario.parse(new JSONObject("{scenarioId:13, scenarioVersion:1, scenarioStatus:1,"
                + " scenarioType:1, scenarioEndDate:'2020-01-01 00:00:00', " + String.format(setting, 130, 1300, 1301) + "}")));
        model.registerScenario(14, ScenarioManager2.Scenario.parse(new JSONObject("{scenarioId:14, scenarioVersion:1, scenarioStatus:1,"
                + " scenarioType:2, " + String.format(setting, 140, 1400, 1401) + "}")));
        // The list holds setting ids: 110 is checked, not scenario 11.
        List<Integer> active = model.getActiveScenarioIds();
        assertTrue(active.contains(110));
        assertFalse("status 3 is stopped", active.contains(120));
        assertFalse("ended", active.contains(130));
        // A scenario of type 2 is left out of the active list but is reached by its type.
        assertFalse("type 2 runs as the type scenario", active.contains(140));
        // Returns the setting id 140 of the type-2 scenario.
        assertEquals(140, model.getScenarioIdForType(2));
    }
}
