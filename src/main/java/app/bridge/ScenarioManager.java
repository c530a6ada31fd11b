/*
 * Keeps the beacon scanner's registered regions in line with server data, announce records, zones
 * and recent detections. start launches both threads, posts a ScenarioSaveTask, registers
 * notification observers by method name, runs updateScenarios and queues the first refresh. The
 * refresh runnable from scheduleSave fetches announce beacons, loads scenarios, syncs settings and
 * versions, applies modes and zones, and then calls updateScenarios. updateScenarios merges
 * candidate settings into an ordered list and rebuilds regions through applySchedule. Touches
 * enter through onUpdate, which records the uuid in pendingUuids and posts a ProximityNotifyTask;
 * notifyScenario then queues actions on the matching regions.
 */
package app.bridge;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.beacon2.Beacon;
import app.beacon2.Region;
import app.beacon3.BeaconAction;
import app.beacon3.BeaconActionManager;
import app.beacon3.BeaconActionTask;
import app.beacon3.BeaconAnnounce;
import app.beacon3.BeaconEvent;
import app.beacon3.BeaconRegion;
import app.beacon3.BeaconScanner;
import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.geo.LatLngPair;
import app.geo.NotificationCenter;
import app.geo.Timestamp;
import app.geo.UuidValue;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that decides which beacon regions the BeaconScanner keeps. Server refreshes and
 * scenario recomputation run on updateThread, touch handling runs on touchThread, and the static
 * id lists are shared with the proximity tasks.
 */
public final class ScenarioManager extends ManagerBase
implements AppLifecycleManager.Listener {

    /**
     * Final and true, so the first check in updateScenarios never returns early.
     */
    public final boolean enabled = true;
    /**
     * Runs the refresh posted by scheduleSave, zone updates, ScenarioSaveTask and
     * ScheduleRefreshTask one after another; its looper exists only after start() has started the
     * thread, so every Handler on it must be built after start.
     */
    public final HandlerThread updateThread;
    /**
     * True from the moment a refresh is posted until its runnable finishes; while set,
     * scheduleSave returns without posting another. It is read and written under this object's
     * monitor.
     */
    public boolean saving;
    /**
     * Set by updateScenarios under the ScenarioManager class lock and reset at its end; a second
     * call while it is true returns at once, and notifyScenario polls it before starting its own
     * update.
     */
    public static volatile boolean updating;
    /**
     * Static, so start() takes effect once per process even if a second instance called it.
     */
    public static boolean started;
    /**
     * Keeps at most one zone update queued; set by scheduleZoneUpdate and cleared by the posted
     * runnable when it ends.
     */
    public boolean zoneUpdatePending;
    /**
     * Reference-clock seconds at which the last refresh was posted; 0.0 makes the next
     * scheduleSave pass the 12-hour test.
     */
    public double lastSaveTime;
    /**
     * Setting ids added by notifyScenario for touched beacons; each update copies them in as
     * candidates, and onPause clears them.
     */
    public static ArrayList<Integer> pendingIds;
    /**
     * Refilled in place, never reassigned, with the type-scenario setting ids on each update that
     * finds any; its monitor also guards the pending-or-active check in notifyScenario.
     */
    public static ArrayList<Integer> activeIds;
    /**
     * Setting ids returned by syncSettings; an update lets active scenario ids through only when
     * they appear here and not in excludedIds.
     */
    public static ArrayList<Integer> announcedIds;
    /**
     * Ids subtracted from announcedIds when updateScenarios builds its allowed list.
     */
    public static ArrayList<Integer> excludedIds;
    /**
     * Uuids of touches still being handled, matched by suffix. The list is null outside the span
     * from onCommit to onPause. An entry blocks repeat handling of the same beacon until its task
     * removes it.
     */
    public static ArrayList<String> pendingUuids;
    /**
     * ZoneInfoCache singleton holding zone bounds, rects and zone setting ids; reads of its
     * scenarioIds synchronize on it.
     */
    public ZoneInfoCache locationStore;
    /**
     * Scenario types whose scenarios still need a full load; prunePendingScenarios drops a type
     * once every id it lists has loaded.
     */
    public ArrayList<Integer> watchedTypes;
    /**
     * True until the first location notification, which always schedules a zone update regardless
     * of distance.
     */
    public boolean firstUpdate;
    /**
     * Single looper for ProximityNotifyTask and CallbackNotifyTask, so touch handling never runs
     * in parallel with itself.
     */
    public final HandlerThread touchThread;

    public ScenarioManager()
    {
        this.zoneUpdatePending = false;
        this.saving = false;
        this.lastSaveTime = 0.0;
        this.firstUpdate = true;
        // Both threads are only created here; neither runs until start().
        this.touchThread = new HandlerThread("jp.co.belsabex.hubea.hdk.scenarioscheduler.jm1touch");
        this.updateThread = new HandlerThread("jp.co.belsabex.hubea.hdk.scenarioscheduler.update");
    }


    public static ScenarioManager instance = null;

    /**
     * Lazily builds the singleton under the class lock and also creates the four static id lists;
     * these stay null until this has run, so code touching pendingIds, activeIds, announcedIds or
     * excludedIds needs getInstance to have run first.
     */
    public static synchronized ScenarioManager getInstance()
    {
        if(instance == null)
        {
            instance = new ScenarioManager();
            instance.locationStore = ZoneInfoCache.getInstance();
            instance.watchedTypes = new ArrayList<Integer>();

            // Types 2 and 3 are the ones prunePendingScenarios fetches and loads.
            instance.watchedTypes.add(Integer.valueOf(2));
            instance.watchedTypes.add(Integer.valueOf(3));

            ScenarioManager.pendingIds = new ArrayList<Integer>();
            ScenarioManager.activeIds = new ArrayList<Integer>();
            ScenarioManager.announcedIds = new ArrayList<Integer>();
            ScenarioManager.excludedIds = new ArrayList<Integer>();
            new ArrayList<Integer>();

        }
         return instance;
    }

    /**
     * Linear search by int value. A null list counts as empty, which updateScenarios relies on
     * when allowedIds stays null. Example: id 5 in [3, 5] gives true after two steps.
     */
    public static boolean containsId(int id, ArrayList<Integer> ids)
    {
        if (ids == null) {
            return false;
        }
        Iterator iterator = ids.iterator();
        boolean ret = false;
        while (iterator.hasNext()) {
            if (((Integer)iterator.next()).intValue() == id)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // Applies the mode of every loaded scenario of type 3
    public static void stopScenarios(ScenarioManager manager)
    {
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();
        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();
        // A 1 by 0 int array used as an out parameter: getScenarioIds stores the id list in
        // scenarioIds[0], and any non-zero return ends the method without changing modes.
        int[][] scenarioIds = (int[][])Array.newInstance(Integer.TYPE, 1, 0);
        if (localBeaconWebApi.getScenarioIds(3, scenarioIds) != 0) {
            return;
        }

        for (int scenarioId : scenarioIds[0])
        {
            // Scenarios not loaded locally are skipped, not loaded here; a zero preferred setting
            // id also leaves the mode unchanged.
            if (localScenarioManager2.hasScenario(scenarioId))
            {
                int settingId = localScenarioManager2.getPreferredSettingId(scenarioId);

                if (settingId != 0)
                {
                    AppLifecycleManager.getInstance().setMode(settingId);
                }
            }
        }
        scenarioIds[0] = null;
    }

    /**
     * Called through the observer registered by name in start(); coming to the foreground
     * refreshes only if 43200 seconds have passed since the last refresh was posted.
     */
    private void onApplicationDidBecomeActiveNotification(Object sender, Object userInfo)
    {
        scheduleSave(false);
    }

    /**
     * The same throttled refresh as the foreground handler, registered for the background
     * notification.
     */
    private void onApplicationDidEnterBackgroundNotification(Object sender, Object userInfo)
    {
        scheduleSave(false);
    }

    /**
     * Runs an update directly on the posting thread. The refresh runnable removes this observer
     * while it works, so this notification is not handled during a refresh.
     */
    private void onScenarioManagerSaveContextNotification(Object sender, Object userInfo)
    {
        updateScenarios();
    }

    /**
     * Decides whether the device moved far enough to reload zones. A null sender is ignored, and
     * the first fix, or any fix while the cache has no center, schedules an update. Otherwise the
     * move must exceed half the cache's distance: with distance 1000, a fix 600 from the center
     * triggers an update and one 400 away does not, in whatever unit distanceTo and distance
     * share.
     */
    public void onDeviceManagerLocationUpdateNotification(Object sender, Object userInfo)

    {
        if (sender == null) {
            return;
        }
        GeoPoint location = (GeoPoint)sender;
        if (firstUpdate)
        {
            firstUpdate = false;
            scheduleZoneUpdate(location);
            return;
        }
        ZoneInfoCache localZoneInfoCache = ZoneInfoCache.getInstance();
        GeoPoint center = null;

        synchronized (localZoneInfoCache)
        {
            if (localZoneInfoCache.center != null) {
                // The center is cloned under the cache lock so the distance is computed on a copy
                // after the lock is released.
                center = localZoneInfoCache.center.clone();
            }
        }
        if (center == null)
        {
            scheduleZoneUpdate(location);
            return;
        }
        double distance = location.distanceTo(center);

        ZoneInfoCache localZoneInfoCache2 = ZoneInfoCache.getInstance();
        double radius;

        synchronized(localZoneInfoCache2)
        {
            radius = localZoneInfoCache2.distance;
        }

        double halfRadius = radius / 2.0D;
        if (distance > halfRadius) {
            scheduleZoneUpdate(location);
        }
    }

    /**
     * Only the Integer status 4 posts a ScheduleRefreshTask to the update thread; any other value
     * or type is ignored.
     */
    public void onDeviceManagerStatusChangedNotification(Object status, Object data)

    {
        if ((status != null) && (status instanceof Integer) && (4 == ((Integer)status).intValue()))
        {
            Handler handler = new Handler(updateThread.getLooper());
            handler.post(new ScheduleRefreshTask());

        }
    }

    /**
     * Starts ranging on the registered regions matching the touched uuid, major and minor, then
     * queues a BeaconActionTask for each. With addToPending true, a setting not yet pending or
     * active is added to pendingIds and updateScenarios runs first, so the regions of that setting
     * exist. Every exception is swallowed, so the caller never sees a failure.
     */
    public final void notifyScenario(boolean addToPending, int settingId, String uuid, int major, int minor, BeaconAction.BeaconTarget target)
    {
        try
        {
            // A null target throws here, and the catch at the end turns that into a silent return
            // before anything is changed.
            target.toString();
            // With no beacons for the setting there is nothing to trigger, so pendingIds is left
            // untouched.
            List beacons = ScenarioManager2.getInstance().getBeaconsForSetting(settingId);
            if ((beacons == null) || (beacons.size() == 0)) {
                return;
            }
            if (addToPending)
            {
                boolean known;
                // The pending-or-active test runs under the activeIds lock, the same lock
                // updateScenarios holds while refilling activeIds.
                synchronized (ScenarioManager.activeIds)
                {
                    known = containsId(settingId, ScenarioManager.pendingIds) || containsId(settingId, ScenarioManager.activeIds);
                }
                if (!known)
                {
                    // An unknown setting is queued so that the update below treats it as a
                    // candidate and registers its regions.
                    synchronized (ScenarioManager.pendingIds)
                    {
                        ScenarioManager.pendingIds.add(Integer.valueOf(settingId));
                    }
                    // wait for a running update to finish before starting a new one
                    while (true == ScenarioManager.updating)
                    {
                        // The wait has no timeout and runs on the calling thread, which for both
                        // proximity tasks is the touch thread, so touch handling pauses while an
                        // update runs.
                        Thread.sleep(100L);
                    }
                    updateScenarios();
                }
            }
            // The stored uuid has its dashes restored before parsing; a malformed string makes
            // UUID.fromString throw, which the catch below absorbs.
            UUID proximityUuid = UUID.fromString(UuidValue.insertDashes(uuid));
            ArrayList<Region> regions = new ArrayList<Region>();
            // Keeps the beacons that match the touch. A null uuid, or a major or minor equal to
            // -1, acts as a wildcard, and a uuid matches when the stored value ends with the
            // touched string. Example: an entry with major -1 and minor 7 matches a touch with
            // major 3 and minor 7 but not one with minor 8.
            for (ScenarioManager2.BeaconInfo beaconInfo : (List<ScenarioManager2.BeaconInfo>)beacons)
            {
                if ((beaconInfo.uuid != null) && (!beaconInfo.uuid.endsWith(uuid))) {
                    continue;
                }
                if ((beaconInfo.major != -1) && (beaconInfo.major != major)) {
                    continue;
                }
                if ((beaconInfo.minor != -1) && (beaconInfo.minor != minor)) {
                    continue;
                }
                // Only beacons that already have a region registered in the scanner are used; the
                // update above is what registers missing ones.
                BeaconRegion device = BeaconScanner.getInstance().findDeviceById(beaconInfo.id);
                if (device != null) {
                    regions.add(device.identity);
                }
            }
            if (regions.size() > 0)
            {
                // The event the actions receive is built from the touched uuid, major and minor,
                // with proximity and accuracy set to the fixed values 1 and 0.
                JSONObject beaconJson = new JSONObject();
                beaconJson.putOpt("proximityUUID", proximityUuid);
                beaconJson.put("major", major);
                beaconJson.put("minor", minor);
                beaconJson.put("proximity", 1);
                beaconJson.put("accuracy", 0);
                BeaconEvent event = BeaconEvent.fromJson(beaconJson);
                BeaconScanner localTouchScanner = BeaconScanner.getInstance();
                for (Region region : regions)
                {
                    event.uuid.uuid.toString();
                    // The region is looked up again in the scanner; the one-element boolean array
                    // is an out parameter whose value is not read here.
                    BeaconRegion device = localTouchScanner.findDevice(region, new boolean[1]);
                    if (device != null)
                    {
                        // For each region: post a scanner update, queue a BeaconActionTask on the
                        // region's own handler with a single Immediate beacon, then post the
                        // scanner notification for the target.
                        localTouchScanner.postUpdate(device);
                        List<Beacon> detected = Arrays.asList(new Beacon[]{new Beacon(event.uuid.uuid, event.major, event.minor, Beacon.Proximity.Immediate)});
                        device.handler.post(new BeaconActionTask(localTouchScanner, detected, device, target));
                        localTouchScanner.postNotification(target, device);
                    }
                }
            }
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Rebuilds the scanner's regions from scratch on each call. Type settings go to activeIds and
     * their uuid beacons straight into wantedBeacons. The menu list then puts the announced
     * setting first, settings with a recent detection next, and the other candidates (flag,
     * pending or allowed, zone, stale record settings) after them. Menu beacons join
     * wantedBeacons, existing regions are kept or removed against that list, and what remains goes
     * to applySchedule.
     */
    public final void updateScenarios()
    {
        if (!this.enabled) {
            return;
        }

        synchronized (ScenarioManager.class)
        {
            // A call made while another update runs is dropped, not queued; a caller that needs
            // the update must wait for the flag first, as notifyScenario does.
            if (true == ScenarioManager.updating)
            {
                return;
            }
            ScenarioManager.updating = true;
        }
        BeaconScanner.getInstance().getClass();
        try
        {
            ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

            ArrayList<ScenarioManager2.BeaconInfo> wantedBeacons = new ArrayList<ScenarioManager2.BeaconInfo>();
            ArrayList<Integer> candidateIds = new ArrayList<Integer>();
            ArrayList<Integer> usedStartIndexes = new ArrayList<Integer>();
            ArrayList<Integer> menuIntList = new ArrayList<Integer>();
            int[] types = new int[3];

            types[0] = 2;
            types[1] = 3;
            types[2] = 4;

            for (int i = 0; i < types.length; i++)
            {
                int type = types[i];
                // The id returned for a type is used directly as a setting id; only positive
                // values count, and type 3 also switches the app mode.
                int settingId = localScenarioManager2.getScenarioIdForType(type);
                if (settingId > 0)
                {
                    candidateIds.add(Integer.valueOf(settingId));
                    if (type == 3) {
                        AppLifecycleManager.getInstance().setMode(settingId);
                    }
                }
            }

            if (candidateIds.size() > 0)
            {
                Iterator<Integer> idIterator = candidateIds.iterator();
                while (idIterator.hasNext())
                {
                    int settingId = idIterator.next().intValue();

                    // Only beacons with a uuid are collected from the type settings; a null beacon
                    // list adds nothing.
                    List localList = localScenarioManager2.getBeaconsForSetting(settingId);
                    if (localList != null)
                    {
                        Iterator beaconIterator = localList.iterator();
                        while (beaconIterator.hasNext())
                        {
                            ScenarioManager2.BeaconInfo beaconInfo = (ScenarioManager2.BeaconInfo)beaconIterator.next();
                            if (beaconInfo.uuid != null) {
                                wantedBeacons.add(beaconInfo);
                            }
                        }
                    }
                }
                idIterator = candidateIds.iterator();
                while (idIterator.hasNext())
                {
                    int settingId = idIterator.next().intValue();
                    // usedStartIndexes collects the startIndex of each chosen setting. A zone
                    // setting is skipped later when its getScenarioId value is already in this
                    // list.
                    usedStartIndexes.add(Integer.valueOf(localScenarioManager2.getSetting(settingId).startIndex));
                }

                // The list object is refilled in place under its own lock with this run's ids.
                synchronized (ScenarioManager.activeIds)
                {
                    ScenarioManager.activeIds.clear();
                    ScenarioManager.activeIds.addAll(candidateIds);
                }
                // From here on candidateIds holds the candidate settings, so the type ids must
                // not remain in it.
                candidateIds.clear();
            }
            int[] flags = AppConfig.flags;
            if ((flags != null) && (flags.length > 0)) {
                for (int flag : flags)
                {
                    // Each configured flag scenario contributes its first setting, unless that id
                    // is zero or already in announcedIds.
                    int settingId = localScenarioManager2.getFirstSettingId(flag);
                    if ((settingId != 0) && (!ScenarioManager.announcedIds.contains(Integer.valueOf(settingId)))) {
                        candidateIds.add(Integer.valueOf(settingId));
                    }
                }
            }

            // Sources are the pending ids plus, when any setting is announced, the active scenario
            // ids. Example: announced [5,6], excluded [6], pending [9] and active [5,6,7] give
            // sources [9,5,6,7] and allowed [5], so candidates gain 9 and 5.
            ArrayList<Integer> sourceIds = new ArrayList<Integer>();
            sourceIds.addAll(ScenarioManager.pendingIds);

            ArrayList<Integer> allowedIds = null;
            // With no announced ids allowedIds stays null, which containsId treats as empty,
            // so only pending ids pass.
            if (ScenarioManager.announcedIds.size() > 0)
            {
                // Both shared lists are copied first, and the filtering works only on the copies.
                if (ScenarioManager.excludedIds.size() > 0)
                {
                    ArrayList<Integer> announced = new ArrayList<Integer>(ScenarioManager.announcedIds);
                    ArrayList<Integer> excluded = new ArrayList<Integer>(ScenarioManager.excludedIds);
                    ArrayList<Integer> notExcluded = new ArrayList<Integer>();
                    Iterator<Integer> announcedIterator = announced.iterator();
                    while (announcedIterator.hasNext())
                    {
                        int id = announcedIterator.next().intValue();
                        if (!containsId(id, excluded)) {
                            notExcluded.add(Integer.valueOf(id));
                        }
                    }
                    allowedIds = new ArrayList<Integer>(notExcluded);
                    notExcluded.clear();
                }
                else
                {
                    allowedIds = new ArrayList<Integer>(ScenarioManager.announcedIds);
                }
                sourceIds.addAll(localScenarioManager2.getActiveScenarioIds());
            }

            // Allowed ids and pending ids both become candidates, and anything else in sourceIds
            // is dropped; an id present twice in sourceIds is added twice, and the menu step later
            // removes the duplicate.
            Iterator<Integer> idIterator = sourceIds.iterator();
            while (idIterator.hasNext())
            {
                int id = idIterator.next().intValue();
                if (containsId(id, allowedIds)) {
                    candidateIds.add(Integer.valueOf(id));
                } else if (containsId(id, ScenarioManager.pendingIds)) {
                    candidateIds.add(Integer.valueOf(id));
                }
            }
            // The start indexes of all candidates so far join those of the type settings before
            // the zone step checks against them.
            idIterator = candidateIds.iterator();
            while (idIterator.hasNext())
            {
                int settingId = idIterator.next().intValue();
                int startIndex = localScenarioManager2.getSetting(settingId).startIndex;
                usedStartIndexes.add(Integer.valueOf(startIndex));
            }

            int announcedSettingId;
            // A pending announce from the scanner is consumed once. Its scenario is loaded
            // synchronously if missing and its preferred setting is taken. For a non-zero setting
            // the record date is refreshed, and the scanner's settings field is then cleared.
            BeaconAnnounce localBeaconAnnounce = BeaconScanner.getInstance().settings;
            if (localBeaconAnnounce != null)
            {
                if (!localScenarioManager2.hasScenario(localBeaconAnnounce.sId)) {
                    localScenarioManager2.loadScenarioSync(localBeaconAnnounce.sId, 0);
                }
                announcedSettingId = localScenarioManager2.getPreferredSettingId(localBeaconAnnounce.sId);
                if (announcedSettingId != 0) {
                    ScenarioManager2.updateRecordDate(localBeaconAnnounce.major, localBeaconAnnounce.minor, new Timestamp(), localBeaconAnnounce.sId);
                }
                BeaconScanner.getInstance().settings = null;
                BeaconScanner.getInstance().getClass();
            }
            else
            {
                announcedSettingId = 0;
            }
            // Settings allowed to start; a zone setting missing from this list is never a
            // candidate.
            ArrayList startableIds = localScenarioManager2.getStartableSettingIds();

            GeoPoint localLocation = HDKDeviceManager.getInstance().getCurrentFix();

            int[] zoneIds;

            ZoneInfoCache localZoneInfoCache = this.locationStore;
            synchronized (localZoneInfoCache)
            {
                zoneIds = localZoneInfoCache.scenarioIds;
            }

            // Zones are considered only when the cache has setting ids and the device has a
            // current fix.
            if ((zoneIds != null) && (localLocation != null))
            {

                ArrayList zoneSettings = new ArrayList();

                localZoneInfoCache = this.locationStore;
                int[] zoneSettingIds;

                synchronized (localZoneInfoCache)
                {
                    zoneSettingIds = localZoneInfoCache.scenarioIds;
                }

                ArrayList<Integer> intArrayList = new ArrayList<Integer>();

                for(int k = 0;k < zoneSettingIds.length;k ++)
                {
                    intArrayList.add(Integer.valueOf(zoneSettingIds[k]));
                }

                for (Integer settingId : intArrayList)
                {
                    // A zone setting is skipped when its scenario id is already among
                    // usedStartIndexes or it is not startable. Adding the scenario id afterwards
                    // lets only the first zone setting of each scenario through.
                    int scenarioId = this.locationStore.getScenarioId(settingId.intValue());
                    if ((!containsId(scenarioId, usedStartIndexes)) && (containsId(settingId.intValue(), startableIds)))
                    {
                        // Distance to the nearest of the setting's rects; a setting without rects
                        // keeps Double.MAX_VALUE.
                        double distance = Double.MAX_VALUE;
                        Iterator rectIterator = this.locationStore.getZoneRects(settingId.intValue()).iterator();
                        while (rectIterator.hasNext())
                        {
                            GeoBounds curBound = (GeoBounds)rectIterator.next();

                            distance = Math.min(distance, localLocation.distanceToBounds(curBound));
                        }
                        JSONObject curSetting = new JSONObject();
                        curSetting.put("distance", distance);
                        curSetting.putOpt("settingId", settingId);
                        zoneSettings.add(curSetting);

                        usedStartIndexes.add(Integer.valueOf(scenarioId));
                    }
                }

                // Zone candidates are appended in DistanceComparator order, after all earlier
                // candidates.
                Collections.sort(zoneSettings, new DistanceComparator());

                Iterator zoneIterator = zoneSettings.iterator();
                while (zoneIterator.hasNext())
                {
                    JSONObject curSetting = (JSONObject)zoneIterator.next();

                    Integer settingInt = (Integer)curSetting.opt("settingId");
                    candidateIds.add(settingInt);
                }
                zoneSettings.clear();
            }
            usedStartIndexes.clear();

            Timestamp now = new Timestamp();

            // Announce records decide which settings count as recent. A record is recent when its
            // stored time plus 3600 seconds compares as later than now, with compare returning 1:
            // one stored 1800 seconds ago is recent, one stored 5400 seconds ago is not. Failing
            // that, a beacon of the record's setting, or the record's position, seen within the
            // same hour makes it recent.
            for (AbBeacon curBeacon : ScenarioManager2.getRecords())
            {
                Timestamp beaconDate = curBeacon.scenario;
                double seconds = 3600L;
                boolean isBeaconActive = beaconDate.plusSeconds(seconds).compare(now) == 1;

                int curSettingId = localScenarioManager2.getPreferredSettingId(curBeacon.scenarioId);

                if (curSettingId > 0)
                {
                    // a beacon detected within the last hour keeps the setting active
                    Iterator beaconIterator = localScenarioManager2.getBeaconsForSetting(curSettingId).iterator();
                    while (beaconIterator.hasNext())
                    {
                        ScenarioManager2.BeaconInfo beaconInfo = (ScenarioManager2.BeaconInfo)beaconIterator.next();

                        Timestamp lastSeen = BeaconActionManager.getInstance().closestDistanceForMajor(beaconInfo.id);

                        if (lastSeen.plusSeconds(seconds).compare(now) == 1)
                        {
                            isBeaconActive = true;
                            break;
                        }
                    }
                    if (!isBeaconActive)
                    {
                        Timestamp lastSeen = BeaconActionManager.getInstance().closestDistanceFor(curBeacon.positionX, curBeacon.positionY);
                        if (lastSeen.plusSeconds(seconds).compare(now) == 1) {
                            isBeaconActive = true;
                        }
                    }

                    localScenarioManager2.getSetting(curSettingId);
                    // Recent settings go to the menu list in record order. Stale ones become
                    // candidates unless already in either list, so they end up after the recent
                    // ones.
                    if (true == isBeaconActive)
                    {
                        if (!containsId(curSettingId, menuIntList)) {
                            menuIntList.add(Integer.valueOf(curSettingId));
                        }
                    }
                    else if ((!containsId(curSettingId, menuIntList)) && (!containsId(curSettingId, candidateIds)))
                    {
                        candidateIds.add(Integer.valueOf(curSettingId));
                    }
                }
            }
            // The announced setting always leads the menu: it is inserted at index 0 unless a
            // recent record has already placed it.
            if ((announcedSettingId != 0) && (!containsId(announcedSettingId, menuIntList))) {
                menuIntList.add(0, Integer.valueOf(announcedSettingId));
            }

            // Candidates follow in their collected order, skipping ids already in the menu.
            Iterator<Integer> candidateIterator = candidateIds.iterator();
            while (candidateIterator.hasNext())
            {
                Integer settingId = candidateIterator.next();
                if (!containsId(settingId.intValue(), menuIntList)) {
                    menuIntList.add(settingId);
                }
            }
            Iterator<Integer> menuIterator = menuIntList.iterator();
            while (menuIterator.hasNext())
            {
                int settingId = menuIterator.next().intValue();
                List menuSettingList = localScenarioManager2.getBeaconsForSetting(settingId);
                // A menu setting contributes all its beacons only when its first beacon has a
                // non-empty uuid; otherwise none of its beacons are wanted.
                if ((menuSettingList != null) && (menuSettingList.size() > 0) && (((ScenarioManager2.BeaconInfo)menuSettingList.get(0)).uuid != null) && (((ScenarioManager2.BeaconInfo)menuSettingList.get(0)).uuid.length() > 0))
                {
                    Iterator beaconIterator = menuSettingList.iterator();
                    while (beaconIterator.hasNext())
                    {
                        ScenarioManager2.BeaconInfo beaconInfo = (ScenarioManager2.BeaconInfo)beaconIterator.next();

                        wantedBeacons.add(beaconInfo);
                    }
                }
            }


            // Prunes scanner regions against wantedBeacons. Kinds 3 and 6 always stay, kinds 1 and
            // 5 stay only if some wanted beacon's id equals the region's groupId, and every other
            // kind is removed.
            for (BeaconRegion device : BeaconScanner.getInstance().getDevices())
            {
                int keep = 0;
                int kind = device.kind;
                if ((kind == 3) || (kind == 6))
                {
                    keep = 1;
                }
                else if ((kind == 5) || (kind == 1))
                {
                    Iterator<ScenarioManager2.BeaconInfo> beaconIterator = wantedBeacons.iterator();
                    while (beaconIterator.hasNext())
                    {
                        ScenarioManager2.BeaconInfo beaconInfo = beaconIterator.next();
                        if (device.groupId == beaconInfo.id)
                        {
                            // The matched beacon is taken out of wantedBeacons, so applySchedule
                            // does not add a second region for it; the break right after keeps the
                            // iterator from being used again.
                            wantedBeacons.remove(beaconInfo);
                            keep = 1;
                            break;
                        }
                    }
                }
                if (keep == 0)
                {
                    String identifier = device.identity.identifier;
                    BeaconScanner.getInstance().removeDevice(device);
                }
            }
            // Only the wanted beacons that no kept region matched reach applySchedule.
            applySchedule(wantedBeacons);
        }
        catch (Throwable localThrowable)
        {
        }
        // Reached after success or after any failure, including an Error, because the catch above
        // absorbs every Throwable.
        NotificationCenter.defaultCenter.postNotificationWith(null, "jp.co.belsabex.hubea.scenario.scheduler.start.monitoring.finished", null);

        BeaconScanner.getInstance().getClass();
        // Reset outside the class lock; the field is volatile, so the polling loop in
        // notifyScenario sees the change.
        ScenarioManager.updating = false;
    }

    /**
     * Registers a region for each wanted beacon, with the first action's setting picking the
     * layout. endIndex 1 gives a plain kind-1 region without flagged actions, else a kind-3 uuid
     * group region (id -10) plus a kind-5 member. endIndex 2 without flagged actions gives a plain
     * region; otherwise endIndex 2, 3 or 4 gives a kind-5 region attached to the announce region
     * (id -2), which is created on demand. Other endIndex values add nothing.
     */
    public static void applySchedule(ArrayList<ScenarioManager2.BeaconInfo> beaconInfoList)
    {
        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

        BeaconScanner localTouchScanner = BeaconScanner.getInstance();

        AbBeacon[] abBeacons = ScenarioManager2.getRecords();
        if (abBeacons.length != 0)
        {
            for (AbBeacon abBeacon : abBeacons) {
            }
        }
        // region of the announce beacons
        BeaconRegion announceRegion = localTouchScanner.findDeviceById(-2);

        int announceAdded = 0;

        for (ScenarioManager2.BeaconInfo beacon : beaconInfoList)
        {
            List actions = localScenarioManager2.getActionsForBeacon(beacon.id);

            // A beacon without actions is skipped.
            if ((actions == null) || (actions.size() == 0)) {
                continue;
            }
            // Only the first action is used to find the setting; the other actions matter only for
            // the mugenRanging check.
            AnnounceEntry setting = localScenarioManager2.getSettingForAction(((ActionInfo)actions.get(0)).actionId);

            // Regions are created with the dashed uuid form.
            String dashedUuid = UuidValue.insertDashes(beacon.uuid);

            int endIndex = setting.endIndex;
            if (endIndex == 1)
            {
                if (localScenarioManager2.countActionsWithFlag(beacon.id) == 0)
                {
                    BeaconRegion plainRegion = new BeaconRegion(dashedUuid, beacon.major, beacon.minor, beacon.id, setting.startIndex, new HashSet<Integer>(), 1, beacon.belsabexNotificationIndex);
                    localTouchScanner.addDevice(plainRegion);
                    continue;
                }
                BeaconRegion groupRegion = new BeaconRegion(dashedUuid, -1, -1, -10, setting.startIndex, new HashSet<Integer>(), 3, -1);
                localTouchScanner.addDevice(groupRegion);

                BeaconRegion memberRegion = new BeaconRegion(dashedUuid, beacon.major, beacon.minor, beacon.id, setting.startIndex, new ServiceIdSet(beacon), 5, beacon.belsabexNotificationIndex);

                localTouchScanner.addDevice(memberRegion);

                // The member is attached to the group once for each action with mugenRanging set;
                // with none set it stays registered but unattached.
                for (ActionInfo action : (List<ActionInfo>)actions)
                {
                    if (action.mugenRanging) {
                        groupRegion.attach(memberRegion);
                    }
                }
                continue;
            }
            if ((endIndex != 2) && (endIndex != 3) && (endIndex != 4)) {
                continue;
            }
            // Example: endIndex 2 with no flagged actions gives a plain kind-1 region, while
            // endIndex 3 with none still goes under the announce region.
            int flagCount = localScenarioManager2.countActionsWithFlag(beacon.id);
            if ((setting.endIndex == 2) && (flagCount == 0))
            {
                BeaconRegion plainRegion = new BeaconRegion(dashedUuid, beacon.major, beacon.minor, beacon.id, setting.startIndex, new HashSet<Integer>(), 1, beacon.belsabexNotificationIndex);
                localTouchScanner.addDevice(plainRegion);
                continue;
            }
            // The announce region is created at most once per call, with wildcard major and minor
            // and the start index of the first beacon that needs it.
            if (announceRegion == null)
            {
                announceRegion = new BeaconRegion("00000000-7062-1001-B000-001C4D8AA76C", -1, -1, -2, setting.startIndex, new HashSet<Integer>(), 3, -1);

                localTouchScanner.addDevice(announceRegion);

                String za = announceRegion.identity.identifier;
            }
            // The records region is built from all announce records and attached only the first
            // time a beacon goes under the announce region in this call.
            if (announceAdded == 0)
            {
                if (abBeacons.length > 0)
                {
                    BeaconRegion recordsRegion = BeaconRegion.fromBeacons(abBeacons);
                    localTouchScanner.addDevice(recordsRegion);
                    announceRegion.attach(recordsRegion);
                }
                announceAdded = 1;
            }

            BeaconRegion region = new BeaconRegion(dashedUuid, beacon.major, beacon.minor, beacon.id, setting.startIndex, new ItemIdSet(beacon), 5, beacon.belsabexNotificationIndex);

            localTouchScanner.addDevice(region);

            announceRegion.attach(region);
        }

        // When no beacon used the announce region this run but records exist, the old records
        // region (handle -3) is swapped out. Only when the announce region has a child of the new
        // region's kind is the child list rebuilt without that child and the new region
        // registered.
        if ((announceAdded == 0) && (abBeacons.length > 0))
        {
            BeaconRegion oldRecordsRegion = localTouchScanner.findDeviceByHandle(-3);
            if ((announceRegion != null) && (oldRecordsRegion != null)) {
                // The swap runs under the scanner's monitor, and the child lists are cleared under
                // the announce region's monitor.
                synchronized (localTouchScanner)
                {
                    localTouchScanner.removeDevice(oldRecordsRegion);

                    BeaconRegion[] children = announceRegion.getChildren();

                    BeaconRegion newRecordsRegion = BeaconRegion.fromBeacons(abBeacons);

                    BeaconRegion replacedChild = null;

                    for (BeaconRegion child : children)
                    {
                        if (child.kind == newRecordsRegion.kind)
                        {
                            replacedChild = child;
                            break;
                        }
                    }
                    if (replacedChild != null) {
                        synchronized (announceRegion)
                        {
                            announceRegion.children.clear();
                            announceRegion.groupMembers.clear();
                        }
                        for (BeaconRegion child : children) {
                            if (!child.equals(replacedChild)) {
                                announceRegion.attach(child);
                            }
                        }
                        localTouchScanner.addDevice(newRecordsRegion);
                    }
                }
            }
        }
        for (BeaconRegion device : BeaconScanner.getInstance().getDevices())
        {
            int kind = device.kind;
            if ((kind == 1) || (kind == 3))
            {
                for (BeaconRegion child : device.getChildren())
                {
                }
            }
        }
    }

    /**
     * Collects the version of each relevant loaded scenario, asks the server for the latest
     * versions and reloads every scenario whose version differs. Scenarios with status 3 or an end
     * date before now are skipped. A type-1 scenario below version 65536 counts only if it is a
     * configured flag scenario, is referenced by a JM1 beacon of a current type-3 setting, or is
     * named by an announce record. All other scenarios count.
     */
    public static void checkScenarioVersions(ScenarioManager manager)
    {
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();
        HashMap<Integer, Integer> localVersions = new HashMap<Integer, Integer>();

        // The scan runs under the ScenarioManager2 monitor; the network call below runs after that
        // monitor is released.
        synchronized(localScenarioManager2)
        {
            Timestamp now = new Timestamp();
            double nowSeconds = now.toAppleReferenceSeconds();
            ArrayList<Integer> jm1ScenarioIds = null;
            ArrayList<Integer> recordScenarioIds = null;

            for (ScenarioManager2.Scenario localScenario : localScenarioManager2.scenarios.values())
            {
                if ((localScenario.status == 3) || (localScenario.endDate.toAppleReferenceSeconds() < nowSeconds)) {
                    continue;
                }
                if ((localScenario.type == 1) && (localScenario.version < 65536))
                {
                    int[] flags = AppConfig.flags;
                    if ((flags != null) && (flags.length > 0))
                    {
                        for (int flag : flags)
                        {
                            if (flag == localScenario.scenarioId)
                            {
                                localVersions.put(Integer.valueOf(localScenario.scenarioId), Integer.valueOf(localScenario.version));
                                break;
                            }
                        }
                    }
                    // Both id lists are built lazily, at most once per call, and only when a
                    // type-1 scenario needs them.
                    if (jm1ScenarioIds == null)
                    {
                        jm1ScenarioIds = new ArrayList<Integer>();

                        for (ScenarioManager2.Scenario other : localScenarioManager2.scenarios.values())
                        {
                            if (other.type == 3)
                            {
                                ScenarioManager2.ScenarioSetting scenarioSetting = other.findSetting(now);
                                if (scenarioSetting != null)
                                {
                                    List<ScenarioManager2.Jm1Beacon> beaconList = scenarioSetting.jm1Beacons;
                                    if (beaconList != null) {
                                        for (ScenarioManager2.Jm1Beacon jm1Beacon : beaconList) {
                                            jm1ScenarioIds.add(Integer.valueOf(jm1Beacon.scenarioId));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!jm1ScenarioIds.contains(Integer.valueOf(localScenario.scenarioId)))
                    {
                        if (recordScenarioIds == null)
                        {
                            recordScenarioIds = new ArrayList<Integer>();
                            AbBeacon[] records = ScenarioManager2.getRecords();
                            if (records.length > 0)
                            {
                                for (AbBeacon record : records) {
                                    recordScenarioIds.add(Integer.valueOf(record.scenarioId));
                                }
                            }
                        }
                        if (!recordScenarioIds.contains(Integer.valueOf(localScenario.scenarioId)))
                        {
                            continue;
                        }
                    }
                }
                localVersions.put(Integer.valueOf(localScenario.scenarioId), Integer.valueOf(localScenario.version));
            }
        }

        if (localVersions.size() > 0)
        {
            HashMap<Integer, Integer> latestVersions = new HashMap<Integer, Integer>();

            int count = localVersions.size();

            // Keys are copied to an array so the request can list them by index.
            Integer[] scenarioIds = new Integer[count];
            localVersions.keySet().toArray(scenarioIds);

            localBeaconWebApi.getClass();
            int result;
            try
            {
                AccountManager localAccountManager = AccountManager.getInstance();

                String installId = localAccountManager.installId;
                String accessToken = localAccountManager.accessToken;

                if ((installId == null) || (accessToken == null))
                {
                    result = -1;
                }
                else
                {
                    JSONObject[] responses = new JSONObject[1];
                    JSONObject request = BeaconWebApi.buildBaseRequest();

                    if (count > 0)
                    {
                        JSONArray scenarioArray = new JSONArray();
                        for (int k = 0; k < count; k++)
                        {
                            int scenarioId = scenarioIds[k].intValue();

                            JSONObject scenarioJson = new JSONObject();
                            scenarioJson.put("scenarioId", scenarioId);
                            // Each id is sent with active set to 1.
                            scenarioJson.put("active", 1);

                            scenarioArray.put(scenarioJson);
                        }
                        request.put("scenarioIds", scenarioArray);
                    }

                    result = BeaconWebApi.sendPlain(BeaconWebApi.versionsUrl, installId, accessToken, request, responses);
                    if (result == 0)
                    {
                        JSONObject response = responses[0];

                        // Transport success still needs a result field. A missing one gives -10,
                        // -1 and -2 are kept, other negatives become -10, and positives stay as
                        // failures. Example: result -5 becomes -10, and 3 stays 3.
                        if (response.has("result")) {
                            result = response.getInt("result");
                        } else {
                            result = -10;
                        }
                        if (response.has("result") &&
                                (result != -1) && (result != -2) && (result < 0)) {
                            result = -10;
                        }
                        if (result == 0)
                        {
                            JSONArray latestArray = response.optJSONArray("latestVersions");
                            for (int k = 0; k < latestArray.length(); k++)
                            {
                                JSONObject latest = latestArray.getJSONObject(k);
                                // Entries flagged needAppUpdate only trigger notifyAppUpdateNeeded
                                // and are left out of the version map, so those scenarios are not
                                // reloaded.
                                if (latest.optInt("needAppUpdate") != 0) {
                                    localBeaconWebApi.notifyAppUpdateNeeded(latest.getInt("scenarioId"));
                                } else {
                                    latestVersions.put(Integer.valueOf(latest.getInt("scenarioId")), Integer.valueOf(latest.getInt("scenarioVersion")));
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception localException)
            {
                // Any exception, such as a response without latestVersions failing on length(),
                // ends as -10, and nothing is reloaded.
                result = -10;
            }
            finally
            {
                // Unsent logs are flushed whether or not the request succeeded.
                localBeaconWebApi.flushUnsentLogs();
            }

            if (result == 0)
            {
                for (Map.Entry<Integer, Integer> entry : latestVersions.entrySet())
                {
                    int scenarioId = entry.getKey().intValue();
                    // Only a differing version triggers a synchronous reload; equal versions and
                    // scenarios the server leaves out stay untouched.
                    if (localVersions.get(Integer.valueOf(scenarioId)).intValue() != entry.getValue().intValue())
                    {
                        localScenarioManager2.loadScenarioSync(scenarioId, 0);
                    }
                }
                latestVersions.clear();
            }
            localVersions.clear();
        }
    }

    /**
     * Loads every missing scenario of each watched type. A type whose id fetch fails stays watched
     * for the next refresh. A type whose missing scenarios all load is removed through the
     * iterator, so later refreshes skip it. With no watched types left, the method returns before
     * any request.
     */
    public static void prunePendingScenarios(ScenarioManager manager)
    {
        if (manager.watchedTypes.size() == 0) {
            return;
        }

        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

        Iterator<Integer> typeIterator = manager.watchedTypes.iterator();
        while (typeIterator.hasNext())
        {
            int type = typeIterator.next().intValue();

            int[][] scenarioIds = (int[][])Array.newInstance(Integer.TYPE, 1, 0);

            if (localBeaconWebApi.getScenarioIds(type, scenarioIds) != 0)
            {
                continue;
            }

            int failed = 0;

            // Scenarios already present are not reloaded, and any failed load keeps the type
            // watched.
            for (int scenarioId : scenarioIds[0])
            {
                if (!localScenarioManager2.hasScenario(scenarioId))
                {
                    if (localScenarioManager2.loadScenarioSync(scenarioId, 0) != 0) {
                        failed = 1;
                    }
                }
            }
            scenarioIds[0] = null;
            if (failed == 0) {
                typeIterator.remove();
            }

        }

    }

    /**
     * Fetches announce beacons. Only on result 0 does it replace the stored id list and records
     * and load missing scenarios; any failure leaves the stored data as it was. Every record from
     * one fetch shares the same fetch time, which updateScenarios uses for its one-hour check.
     */
    public static void refreshAnnounceBeacons(ScenarioManager manager)
    {
        ArrayList<AbBeacon> abBeaconList = new ArrayList<AbBeacon>();
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        int stateCode;
        try
        {
            AccountManager localAccountManager = AccountManager.getInstance();

            String installId = localAccountManager.installId;
            String accessToken = localAccountManager.accessToken;

            if ((installId == null) || (accessToken == null))
            {
                stateCode = -1;
            }
            else
            {
                JSONObject[] responses = new JSONObject[1];
                JSONObject request = BeaconWebApi.buildBaseRequest();

                stateCode = BeaconWebApi.sendPlain(BeaconWebApi.announceBeaconsUrl, installId, accessToken, request, responses);

                if (stateCode == 0)
                {
                    JSONObject response = responses[0];

                    if (response.has("result")) {
                        stateCode = response.getInt("result");
                    } else {
                        stateCode = -10;
                    }
                    // Same result normalization as in checkScenarioVersions: -1 and -2 are kept,
                    // other negatives become -10, and a missing result gives -10.
                    if (response.has("result") && (stateCode != -1) && (stateCode != -2) && (stateCode < 0)) {
                        stateCode = -10;
                    }
                    if (stateCode == 0)
                    {
                        ArrayList<AbBeacon> beaconList = new ArrayList<AbBeacon>();

                        Timestamp fetchTime = new Timestamp();
                        JSONArray beaconInfoList = response.optJSONArray("announceBeacons");

                        for (int beaconIndex = 0; beaconIndex < beaconInfoList.length(); beaconIndex++)
                        {
                            JSONObject tmpBeaconInfo = beaconInfoList.getJSONObject(beaconIndex);

                            int scenarioId = tmpBeaconInfo.optInt("scenarioId");
                            int major = tmpBeaconInfo.optInt("major");
                            int minor = tmpBeaconInfo.optInt("minor");
                            // mugenRanging is true only when the field is exactly 1; absent
                            // numeric fields read as 0 through optInt.
                            boolean mugenRanging = (tmpBeaconInfo.optInt("mugenRanging") == 1);
                            beaconList.add(new AbBeacon(scenarioId, major, minor, mugenRanging, fetchTime));
                        }
                        abBeaconList.addAll(beaconList);
                    }
                }
            }
        }
        catch (Exception beaconWebFeedBack)
        {
            stateCode = -10;
        }
        finally
        {
           localBeaconWebApi.flushUnsentLogs();
        }
        if (stateCode == 0)
        {
            ArrayList<Integer> scenarioIdList = new ArrayList<Integer>();
            for (AbBeacon beacon : abBeaconList)
            {
                scenarioIdList.add(Integer.valueOf(beacon.scenarioId));
            }
            AnnounceStore announceStore = AnnounceStore.getInstance();

            // Ids are joined with a trailing comma: scenario ids 12 and 34 are saved as 12,34, and
            // no records give an empty string.
            StringBuilder joinedIds = new StringBuilder();
            for (Integer scenarioId : scenarioIdList)
            {
                joinedIds.append(scenarioId);
                joinedIds.append(",");
            }
            // apply() writes the preference in the background; the records themselves are saved by
            // AnnounceStore.saveBeacons.
            announceStore.prefs.edit().putString("scenario_ids_announce_beacon", joinedIds.toString()).apply();
            AnnounceStore.getInstance().saveBeacons(abBeaconList);
            ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

            for (AbBeacon record : abBeaconList)
            {
                if (record != null)
                {
                    int scenarioId = record.scenarioId;
                    if (!localScenarioManager2.hasScenario(scenarioId)) {
                        localScenarioManager2.loadScenarioSync(scenarioId, 0);
                    }
                }
            }
        }
    }

    /**
     * Fetches the server's setting-to-scenario map with settingStatus 1, loads the scenario of
     * each setting not yet known, and makes the returned setting ids the new announcedIds. The map
     * is keyed by setting id, so a repeated setting id keeps its last scenario. Settings flagged
     * needAppUpdate are reported and left out entirely.
     */
    public static void syncSettings(ScenarioManager manager)
    {
        HashMap<Integer, Integer> scenarioBySetting = new HashMap<Integer, Integer>();
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        // Starts at -10, so a response without a result keeps the failure value and announcedIds
        // stays unchanged.
        int result = -10;
        try
        {
            AccountManager localAccountManager = AccountManager.getInstance();

            String installId = localAccountManager.installId;
            String accessToken = localAccountManager.accessToken;

            if ((installId == null) || (accessToken == null))
            {
                result = -1;
            }
            else
            {
                JSONObject[] responses = new JSONObject[1];
                JSONObject request = BeaconWebApi.buildBaseRequest();
                request.put("settingStatus", 1);

                int status = BeaconWebApi.sendPlain(BeaconWebApi.settingIdsUrl, installId, accessToken, request, responses);

                if (status != 0)
                {
                    result = status;
                }
                else
                {
                    JSONObject response = responses[0];

                    // without a result code the request counts as failed
                    if (response.has("result"))
                    {
                        int code = response.getInt("result");
                        // Same normalization as the other requests: -1 and -2 are kept, and other
                        // negatives become -10.
                        if ((code != -1) && (code != -2) && (code < 0)) {
                            code = -10;
                        }
                        if (code == 0)
                        {
                            JSONArray settingArray = response.optJSONArray("settings");
                            if (settingArray != null)
                            {
                                for (int i = 0; i < settingArray.length(); i++)
                                {
                                    JSONObject settingJson = settingArray.getJSONObject(i);
                                    if (settingJson.optInt("needAppUpdate") != 0)
                                    {
                                        localBeaconWebApi.notifyAppUpdateNeeded(settingJson.getInt("scenarioId"));
                                    }
                                    else
                                    {
                                        scenarioBySetting.put(Integer.valueOf(settingJson.getInt("settingId")), Integer.valueOf(settingJson.getInt("scenarioId")));
                                    }
                                }
                            }
                        }
                        result = code;
                    }
                }
            }
        }
        catch (Exception localException)
        {
            result = -10;
        }
        finally
        {
            localBeaconWebApi.flushUnsentLogs();
        }

        if (result == 0)
        {
            ArrayList<Integer> settingIdList = new ArrayList<Integer>();
            for (Map.Entry<Integer, Integer> entry : scenarioBySetting.entrySet())
            {
                int settingId = entry.getKey().intValue();
                int scenarioId = entry.getValue().intValue();
                settingIdList.add(Integer.valueOf(settingId));
                if (ScenarioManager2.getInstance().hasSetting(settingId)) {
                    continue;
                }
                ScenarioManager2.getInstance().loadScenarioSync(scenarioId, settingId);
            }
            if (settingIdList.size() > 0)
            {
                // announcedIds is reassigned to a new list, not refilled, so code still holding
                // the old reference keeps reading the previous ids; an empty result clears the
                // current list in place instead.
                announcedIds = new ArrayList<Integer>(settingIdList);
                settingIdList.clear();
            }
            else
            {
                announcedIds.clear();
            }
            announcedIds.toString();
        }
    }

    /**
     * The static started flag makes this run once across instances. Both threads start before any
     * Handler is built on their loopers.
     */
    public final synchronized void start()
    {
        if (ScenarioManager.started) {
            return;
        }
        ScenarioManager.started = true;
        this.touchThread.start();
        this.updateThread.start();

        Handler localHandler = new Handler(this.updateThread.getLooper());
        // ScenarioSaveTask is the first item on the update thread, ahead of the refresh posted by
        // scheduleSave below.
        localHandler.post(new ScenarioSaveTask());

        NotificationCenter localNotificationCenter = NotificationCenter.defaultCenter;

        // Handlers are given by name as strings, which must match the handler method names above.
        localNotificationCenter.addObserver(this, "onApplicationDidBecomeActiveNotification", "UIApplicationWillEnterForegroundNotification");
        localNotificationCenter.addObserver(this, "onApplicationDidEnterBackgroundNotification", "UIApplicationDidEnterBackgroundNotification");
        localNotificationCenter.addObserver(this, "onScenarioManagerSaveContextNotification", "HDKScenarioManagerSaveContextNotification");
        localNotificationCenter.addObserver(this, "onDeviceManagerLocationUpdateNotification", "jp.co.belsabex.hubea.device.location");
        localNotificationCenter.addObserver(this, "onDeviceManagerStatusChangedNotification", "jp.co.belsabex.hubea.device.status");

        // The first update runs on the calling thread with whatever data is already loaded; the
        // server refresh follows on the update thread.
        updateScenarios();

        // lastSaveTime is still 0.0 on the first start, so this call posts a refresh unless one is
        // already queued.
        scheduleSave(false);

        AppLifecycleManager localAppLifecycleManager = AppLifecycleManager.getInstance();

        localAppLifecycleManager.getClass();
        // Added as a lifecycle listener at most once, with the check made under the listeners
        // list's lock.
        synchronized (localAppLifecycleManager.listeners)
        {
            if (!localAppLifecycleManager.listeners.contains(this))
            {
                localAppLifecycleManager.listeners.add(this);
            }
        }
    }

    /**
     * Posts the full server refresh to the update thread unless one is already queued or running,
     * or the last one was posted less than 43200 seconds ago; force clears that timer first.
     */
    public final synchronized void scheduleSave(boolean force)
    {
        if (this.saving) {
            return;
        }
        if (force) {
            this.lastSaveTime = 0.0D;
        }
        Timestamp now = new Timestamp();
        double nowSeconds = now.toAppleReferenceSeconds();
        // refresh at most every 12 hours
        if (Math.abs(nowSeconds - this.lastSaveTime) < 43200.0D) {
            return;
        }
        // The time is recorded when the refresh is posted, not when it finishes.
        this.lastSaveTime = nowSeconds;
        Handler localHandler = new Handler(this.updateThread.getLooper());
        localHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                ScenarioManager outer = ScenarioManager.this;
                try
                {
                    // The save-context observer is removed for the whole refresh and re-added in
                    // finally, so that notification does not trigger updateScenarios while the
                    // refresh runs.
                    NotificationCenter.defaultCenter.removeObserver(ScenarioManager.getInstance(), "HDKScenarioManagerSaveContextNotification");
                    // Announce records come first, so the version check and the final update below
                    // see the fresh records.
                    ScenarioManager.refreshAnnounceBeacons(outer);

                    int[] flags = AppConfig.flags;
                    // Configured flag scenarios are loaded only when the network is reported
                    // available.
                    if ((flags != null) && (flags.length != 0) && HDKDeviceManager.networkAvailable)
                    {
                        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();
                        for (int scenarioId : AppConfig.flags)
                        {
                            if (!localScenarioManager2.hasScenario(scenarioId)) {
                                localScenarioManager2.loadScenarioSync(scenarioId, 0);
                            }
                        }
                    }

                    // The remaining steps run in a fixed order: watched types, settings (which
                    // fill announcedIds), version check, type-3 modes, zone refresh, and then the
                    // update that reads all of them.
                    ScenarioManager.prunePendingScenarios(outer);

                    ScenarioManager.syncSettings(outer);

                    ScenarioManager.checkScenarioVersions(outer);

                    ScenarioManager.stopScenarios(outer);

                    GeoPoint location = HDKDeviceManager.getInstance().getCurrentFix();

                    if (location != null)
                    {
                        HDKDeviceManager.getInstance().getClass();
                        if (!HDKDeviceManager.isFixAccurate(location))
                        {
                            GeoPoint cachedFix = HDKDeviceManager.getInstance().getCachedFix();

                            // an inaccurate fix is only used when it equals the cached one
                            if ((cachedFix == null) || (cachedFix.distanceTo(location) != 0.0D)) {
                                location = null;
                            }
                        }
                    }
                    // Without a usable fix the zone data stays as it is, and the update works with
                    // the cached zones.
                    if (location != null) {
                        ScenarioManager.refreshZone(outer, location);
                    } else {
                        HDKDeviceManager.getInstance().getClass();
                    }
                    outer.updateScenarios();
                }
                finally
                {
                    // Re-registration and the saving reset run even if a step throws; the reset
                    // takes this object's monitor, the same one that scheduleSave holds.
                    NotificationCenter.defaultCenter.addObserver(ScenarioManager.getInstance(), "onScenarioManagerSaveContextNotification", "HDKScenarioManagerSaveContextNotification");
                    synchronized (outer)
                    {
                        outer.saving = false;
                    }
                }
            }
        });
        // Set after post, yet still before the runnable's reset, since that reset waits for this
        // object's monitor, which this synchronized method holds until it returns.
        this.saving = true;
    }

    /**
     * Queues one zone refresh plus update on the update thread. While one is pending, later
     * locations are dropped, and the queued runnable uses the location it was given.
     */
    public final synchronized void scheduleZoneUpdate(final GeoPoint location)
    {

        if (this.zoneUpdatePending) {
            return;
        }
        Handler localHandler = new Handler(this.updateThread.getLooper());
        localHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                ScenarioManager outer = ScenarioManager.this;
                try
                {
                    ScenarioManager.refreshZone(outer, location);

                    outer.updateScenarios();
                }
                finally
                {
                    synchronized (outer)
                    {
                        outer.zoneUpdatePending = false;
                    }
                }
            }
        });

        // Ordered before the runnable's reset for the same monitor reason as saving in
        // scheduleSave.
        this.zoneUpdatePending = true;
    }

    /**
     * Fetches zone info for the location, saves it to zoneinfo.json, loads bounds and rects into
     * the zone cache, and loads scenarios for zone settings not yet known. It does nothing unless
     * AppConfig.debugMode is set and it runs on the update thread's looper; calls from any other
     * thread return at once.
     */
    public static void refreshZone(ScenarioManager manager, GeoPoint location)
    {
        if (!AppConfig.debugMode) {
            return;
        }
        if (manager.updateThread.getLooper() != Looper.myLooper()) {
            return;
        }
        ZoneInfoCache localZoneInfoCache = manager.locationStore;

        boolean zonesLoaded = false;

        if (location != null)
        {
            LatLngPair latLng = location.point;
            GeoBounds bounds = new GeoBounds();

            JSONArray rectArray = new JSONArray();
            JSONArray settingArray = new JSONArray();

            BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

            int status;
            if (!AppConfig.debugMode)
            {
                status = -7;
            }
            else
            {
                try
                {
                    AccountManager localAccountManager = AccountManager.getInstance();

                    String installId = localAccountManager.installId;

                    String accessToken = localAccountManager.accessToken;
                    if ((installId == null) || (accessToken == null))
                    {
                        status = -1;
                    }
                    else
                    {
                        JSONObject[] responses = new JSONObject[1];
                        JSONObject request = BeaconWebApi.buildBaseRequest();

                        JSONObject jsonLoc = new JSONObject();

                        jsonLoc.put("latitude", latLng.latitude);
                        jsonLoc.put("longitude", latLng.longitude);
                        jsonLoc.put("altitude", location.altitude);

                        request.put("location", jsonLoc);

                        // The request carries latitude, longitude and altitude under location.
                        status = BeaconWebApi.sendPlain(BeaconWebApi.zoneInfoUrl, installId, accessToken, request, responses);

                        if (status == 0)
                        {
                            JSONObject response = responses[0];
                            if (response.has("result")) {
                                status = response.getInt("result");
                            } else {
                                status = -10;
                            }
                            // A present non-zero result becomes the failure code: negatives turn
                            // into -10 and positives stay. Example: -4 gives -10, and 3 stays 3.
                            if (response.has("result") && (status != 0))
                            {
                                status = status < 0 ? -10 : status;
                            }
                            else
                            {
                                // Missing bound fields read as NaN through optDouble.
                                bounds.north = response.optDouble("north");
                                bounds.south = response.optDouble("south");
                                bounds.east = response.optDouble("east");
                                bounds.west = response.optDouble("west");

                                JSONArray rects = response.optJSONArray("rects");
                                if (rects != null)
                                {
                                    int length = rects.length();
                                    for (int i = 0; i < length; i++)
                                    {
                                        rectArray.put(rects.getJSONObject(i));
                                    }
                                }

                                JSONArray settings = response.optJSONArray("settings");
                                if (settings != null) {
                                    for (int i = 0; i < settings.length(); i++) {
                                        settingArray.put(settings.getJSONObject(i));
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception localException)
                {
                    status = -10;
                }
                finally
                {
                    localBeaconWebApi.flushUnsentLogs();
                }
            }

            if (status == 0)
            {
                try
                {
                    JSONObject zoneInfo = new JSONObject();
                    JSONObject zone = new JSONObject();
                    zone.put("north", bounds.north);
                    zone.put("south", bounds.south);
                    zone.put("east", bounds.east);
                    zone.put("west", bounds.west);
                    zoneInfo.putOpt("zone", zone);
                    zoneInfo.putOpt("rects", rectArray);
                    zoneInfo.putOpt("settings", settingArray);
                    String json = zoneInfo.toString();
                    // The file has AppConfig.appKey as its parent path and is overwritten on each
                    // successful fetch.
                    File file = new File(AppConfig.appKey, "zoneinfo.json");

                    FileOutputStream fos = new FileOutputStream(file);
                    try
                    {
                        fos.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    finally
                    {
                        fos.close();
                    }
                }
                catch (Exception localException2)
                {
                }

                // Reached even if the file write failed. The cache gets bounds and rects only; the
                // settings array goes to the file alone.
                localZoneInfoCache.loadZones(bounds, rectArray);
                zonesLoaded = true;
            }
        }

        if (zonesLoaded)
        {
            ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

            ZoneInfoCache zoneInfoCache = manager.locationStore;

            int[] zoneIds;

            synchronized(zoneInfoCache)
            {
                zoneIds = zoneInfoCache.scenarioIds;
            }
            if (zoneIds != null)
            {
                for (int settingId : zoneIds)
                {
                    // Each zone setting missing locally loads its scenario through the cache's
                    // setting-to-scenario mapping.
                    if (!localScenarioManager2.hasSetting(settingId))
                    {
                        localScenarioManager2.loadScenarioSync(manager.locationStore.getScenarioId(settingId), settingId);
                    }
                }
            }
        }
    }


    /**
     * Returns the index of the first entry that targetStr ends with, or -1 if none matches or
     * either argument is null; the entry is the suffix, not the target. Example: target ABCD1234
     * in [XYZ, 1234] gives 1.
     */
    public static int indexOfSuffix(String targetStr, List<String> targetList)
    {
        if ((targetList == null) || (targetStr == null)) {
            return -1;
        }
        int pos = -1;
        for (String matchingStr : targetList)
        {
            // pos is incremented before the test, so the first entry reports index 0.
            pos++;
            if (targetStr.endsWith(matchingStr)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Creates pendingUuids if it is missing; an existing list is kept with its entries.
     */
    @Override
    public final void onCommit()
    {
        if (pendingUuids == null) {
            pendingUuids = new ArrayList<String>();
        }
    }

    /**
     * Sets pendingUuids to null and clears pendingIds, but only when pendingUuids exists; after
     * this, touches need onCommit again.
     */
    @Override
    public final void onPause()
    {
        if (pendingUuids != null)
        {
            if (pendingUuids.size() != 0)
            {
                pendingUuids.clear();
            }
            pendingUuids = null;
            pendingIds.clear();
        }
    }

    /**
     * Handles a touched uuid. A uuid already matching a pending entry is ignored. Otherwise it is
     * recorded and a ProximityNotifyTask is queued on the touch thread, which removes the entry
     * when done. This requires pendingUuids to exist, that is, onCommit since the last onPause;
     * the toString call throws otherwise.
     */
    @Override
    public final void onUpdate(String uuid, String name)
    {
        int alreadyPending = 0;
        if (-1 != indexOfSuffix(uuid, pendingUuids)) {
            alreadyPending = 1;
        }
        pendingUuids.toString();
        if (alreadyPending != 0) {
            return;
        }
        pendingUuids.add(uuid);

        Handler localHandler = new Handler(this.touchThread.getLooper());
        ProximityNotifyTask task = new ProximityNotifyTask(this, uuid, name);
        localHandler.post(task);
    }

}
