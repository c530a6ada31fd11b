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
import java.util.Collection;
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
     * Always true, so the enabled guard in updateScenarios never returns early.
     */
    public final boolean enabled = true;
    public final HandlerThread updateThread;
    public boolean saving;
    /**
     * Re-entry guard for updateScenarios. notifyScenario polls it before starting its own update.
     */
    public static volatile boolean updating;
    /**
     * Static, so start() does its work once per process even if a second instance were built.
     */
    public static boolean started;
    /**
     * True while a zone refresh is queued or running. Further zone requests are dropped, location
     * included, until it clears.
     */
    public boolean zoneUpdatePending;
    /**
     * Seconds on the Apple reference clock when the last refresh was posted. A value of 0 lets the
     * next scheduleSave run at once.
     */
    public double lastSaveTime;
    /**
     * Setting ids added by notifyScenario for touched beacons. They stay until onPause clears
     * them.
     */
    public static ArrayList<Integer> pendingIds;
    /**
     * Setting ids found for scenario types 2, 3 and 4 by the last updateScenarios run.
     */
    public static ArrayList<Integer> activeIds;
    /**
     * Setting ids from the last successful syncSettings. They become candidates in updateScenarios
     * unless listed in excludedIds.
     */
    public static ArrayList<Integer> announcedIds;
    public static ArrayList<Integer> excludedIds;
    /**
     * Null until onCommit and again after onPause. It holds uuids whose touch is still being
     * processed, so repeated touches of one beacon are ignored.
     */
    public static ArrayList<String> pendingUuids;
    public ZoneInfoCache locationStore;
    /**
     * Scenario types whose ids still need loading. prunePendingScenarios drops a type once every
     * id of it has loaded.
     */
    public ArrayList<Integer> watchedTypes;
    /**
     * The first location update always requests zone info, whatever the cache holds.
     */
    public boolean firstUpdate;
    public final HandlerThread touchThread;

    public ScenarioManager()
    {
        this.zoneUpdatePending = false;
        this.saving = false;
        this.lastSaveTime = 0.0;
        this.firstUpdate = true;
        // Both threads are only started in start(). HandlerThread.getLooper returns null before
        // that, so posting to them earlier fails.
        this.touchThread = new HandlerThread("jp.co.belsabex.hubea.hdk.scenarioscheduler.jm1touch");
        this.updateThread = new HandlerThread("jp.co.belsabex.hubea.hdk.scenarioscheduler.update");
    }


    public static ScenarioManager instance = null;

    /**
     * The static id lists are created only on the first call. Until then they are null, and later
     * calls never replace them.
     */
    public static synchronized ScenarioManager getInstance()
    {
        if(instance == null)
        {
            instance = new ScenarioManager();
            instance.locationStore = ZoneInfoCache.getInstance();
            instance.watchedTypes = new ArrayList<Integer>();

            // Types 2 and 3 are the ones prunePendingScenarios loads from the server.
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
     * Compares int values one by one. A null list counts as containing nothing, which
     * updateScenarios relies on when there are no announced ids.
     */
    public static boolean containsId(int paramInt, ArrayList<Integer> paramArrayList)
    {
        if (paramArrayList == null) {
            return false;
        }
        Iterator localIterator = paramArrayList.iterator();
        boolean ret = false;
        while (localIterator.hasNext()) {
            if (((Integer)localIterator.next()).intValue() == paramInt)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // Applies the mode of every loaded scenario of type 3
    public static void stopScenarios(ScenarioManager paramScenarioManager)
    {
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();
        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();
        // Builds an int[1][0]. getScenarioIds puts the id array into slot 0, and a non-zero return
        // means nothing was fetched.
        int[][] arrayOfInt = (int[][])Array.newInstance(Integer.TYPE, 1, 0);
        if (localBeaconWebApi.getScenarioIds(3, arrayOfInt) != 0) {
            return;
        }

        for (int fixCode : arrayOfInt[0])
        {
            if (localScenarioManager2.hasScenario(fixCode))
            {
                int settingId = localScenarioManager2.getPreferredSettingId(fixCode);

                // 0 means the scenario has no preferred setting.
                if (settingId != 0)
                {
                    AppLifecycleManager.getInstance().setMode(settingId);
                }
            }
        }
        arrayOfInt[0] = null;
    }

    private void onApplicationDidBecomeActiveNotification(Object paramObject1, Object paramObject2)
    {
        scheduleSave(false);
    }

    private void onApplicationDidEnterBackgroundNotification(Object paramObject1, Object paramObject2)
    {
        scheduleSave(false);
    }

    private void onScenarioManagerSaveContextNotification(Object paramObject1, Object paramObject2)
    {
        updateScenarios();
    }

    /**
     * Requests new zone info once the device is farther than half the cached radius from the
     * cached center. Example: radius 1000, center at distance 600, so 600 > 500 and a refresh is
     * scheduled.
     */
    public void onDeviceManagerLocationUpdateNotification(Object paramObject1, Object paramObject2)

    {
        if (paramObject1 == null) {
            return;
        }
        GeoPoint location = (GeoPoint)paramObject1;
        if (firstUpdate)
        {
            firstUpdate = false;
            scheduleZoneUpdate(location);
            return;
        }
        ZoneInfoCache localZoneInfoCache = ZoneInfoCache.getInstance();
        GeoPoint locationForUpdate = null;

        // The center is cloned under the cache lock so the distance can be computed after the lock
        // is released.
        synchronized (localZoneInfoCache)
        {
            if (localZoneInfoCache.center != null) {
                locationForUpdate = localZoneInfoCache.center.clone();
            }
        }
        // No center cached yet, so any location triggers a zone refresh.
        if (locationForUpdate == null)
        {
            scheduleZoneUpdate(location);
            return;
        }
        double d1 = location.distanceTo(locationForUpdate);

        ZoneInfoCache localZoneInfoCache2 = ZoneInfoCache.getInstance();
        double radius;

        synchronized(localZoneInfoCache2)
        {
            radius = localZoneInfoCache2.distance;
        }

        double d2 = radius / 2.0D;
        if (d1 > d2) {
            scheduleZoneUpdate(location);
        }
    }

    /**
     * Only an Integer status equal to 4 reacts. It queues a translation refresh on the update
     * thread.
     */
    public void onDeviceManagerStatusChangedNotification(Object status, Object data)

    {
        if ((status != null) && ((status instanceof Integer)) && (4 == ((Integer)status).intValue()))
        {
            Handler handler = new Handler(updateThread.getLooper());
            handler.post(new ScheduleRefreshTask());

        }
    }

    /**
     * Starts ranging on the registered regions matching the touched uuid, major and minor, then
     * queues a BeaconActionTask for each. With paramBoolean true, a setting not yet pending or
     * active is added to pendingIds and updateScenarios runs first, so the regions of that setting
     * exist. Every exception is swallowed, so the caller never sees a failure.
     */
    public final void notifyScenario(boolean paramBoolean, int settingId, String uuid, int major, int minor, BeaconAction.BeaconTarget target)
    {
        try
        {
            // A null target throws here and ends the call through the catch below.
            target.toString();
            List beacons = ScenarioManager2.getInstance().getBeaconsForSetting(settingId);
            // Settings without beacons do nothing, not even the pending bookkeeping.
            if ((beacons == null) || (beacons.size() == 0)) {
                return;
            }
            if (paramBoolean)
            {
                boolean known;
                synchronized (ScenarioManager.activeIds)
                {
                    known = containsId(settingId, ScenarioManager.pendingIds) || containsId(settingId, ScenarioManager.activeIds);
                }
                if (!known)
                {
                    synchronized (ScenarioManager.pendingIds)
                    {
                        ScenarioManager.pendingIds.add(Integer.valueOf(settingId));
                    }
                    // wait for a running update to finish before starting a new one
                    while (true == ScenarioManager.updating)
                    {
                        Thread.sleep(100L);
                    }
                    // Runs the update on the calling thread, which is the touch thread for
                    // proximity tasks. The loop above waits in 100 ms steps as long as another
                    // update holds the flag.
                    updateScenarios();
                }
            }
            // The incoming uuid may lack dashes. insertDashes comes before UUID.fromString, and a
            // malformed value throws into the catch.
            UUID proximityUuid = UUID.fromString(UuidValue.insertDashes(uuid));
            ArrayList<Region> regions = new ArrayList<Region>();
            for (ScenarioManager2.BeaconInfo beaconInfo : (List<ScenarioManager2.BeaconInfo>)beacons)
            {
                // A null uuid, or a major or minor of -1, matches anything. The uuid is compared
                // by suffix, so a dashed stored uuid can match an undashed one.
                if ((beaconInfo.uuid != null) && (!beaconInfo.uuid.endsWith(uuid))) {
                    continue;
                }
                if ((beaconInfo.major != -1) && (beaconInfo.major != major)) {
                    continue;
                }
                if ((beaconInfo.minor != -1) && (beaconInfo.minor != minor)) {
                    continue;
                }
                // Only beacons that already have a registered region take part.
                BeaconRegion device = BeaconScanner.getInstance().findDeviceById(beaconInfo.id);
                if (device != null) {
                    regions.add(device.identity);
                }
            }
            if (regions.size() > 0)
            {
                // A synthetic reading with proximity 1 and accuracy 0 is built from the touched
                // identifiers. Its uuid, major and minor then form one Immediate beacon per
                // region.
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
                    BeaconRegion device = localTouchScanner.findDevice(region, new boolean[1]);
                    if (device != null)
                    {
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
     * Recomputes the monitored regions. First the beacons of the type 2, 3 and 4 settings. Then
     * candidate settings from flags, pending and announced ids, nearby zones and stale announce
     * records. Then a menu order: announce setting, recently active records, other candidates.
     * Finally unwanted devices are dropped and new ones handed to applySchedule. Any Throwable is
     * swallowed, but the finished notification is still posted and the flag reset.
     */
    public final void updateScenarios()
    {
        if (!this.enabled) {
            return;
        }

        // A call during a running update returns at once and is not queued.
        synchronized (ScenarioManager.class)
        {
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

            ArrayList<ScenarioManager2.BeaconInfo> localArrayList1 = new ArrayList<ScenarioManager2.BeaconInfo>();
            ArrayList<Integer> localArrayList2 = new ArrayList<Integer>();
            ArrayList<Integer> localArrayList3 = new ArrayList<Integer>();
            ArrayList<Integer> menuIntList = new ArrayList<Integer>();
            // Scanned in the order 2, 3, 4. An id of 0 or less means no scenario of that type.
            int[] arrayOfInt = new int[3];

            arrayOfInt[0] = 2;
            arrayOfInt[1] = 3;
            arrayOfInt[2] = 4;

            for (int i = 0; i < arrayOfInt.length; i++)
            {
                int type = arrayOfInt[i];
                int j = localScenarioManager2.getScenarioIdForType(type);
                if (j > 0)
                {
                    localArrayList2.add(Integer.valueOf(j));
                    if (type == 3) {
                        // A type 3 setting also sets the app mode.
                        AppLifecycleManager.getInstance().setMode(j);
                    }
                }
            }

            if (localArrayList2.size() > 0)
            {
                Iterator<Integer> localIterator2 = localArrayList2.iterator();
                while (localIterator2.hasNext())
                {
                    int i1 = localIterator2.next().intValue();

                    List localList = localScenarioManager2.getBeaconsForSetting(i1);
                    if (localList != null)
                    {
                        Iterator localIterator4 = localList.iterator();
                        while (localIterator4.hasNext())
                        {
                            ScenarioManager2.BeaconInfo localBeaconInfo = (ScenarioManager2.BeaconInfo)localIterator4.next();
                            // Beacons without a uuid cannot be monitored and are left out.
                            if (localBeaconInfo.uuid != null) {
                                localArrayList1.add(localBeaconInfo);
                            }
                        }
                    }
                }
                localIterator2 = localArrayList2.iterator();
                while (localIterator2.hasNext())
                {
                    int i = localIterator2.next().intValue();
                    // localArrayList3 collects the startIndex of each chosen setting. A zone
                    // setting is skipped later when its getScenarioId value is already in this
                    // list.
                    localArrayList3.add(Integer.valueOf(localScenarioManager2.getSetting(i).startIndex));
                }

                // The list object is refilled in place under its own lock with this run's ids.
                synchronized (ScenarioManager.activeIds)
                {
                    ScenarioManager.activeIds.clear();
                    ScenarioManager.activeIds.addAll(localArrayList2);
                }
                // From here on localArrayList2 holds the candidate settings, so the type ids must
                // not remain in it.
                localArrayList2.clear();
            }
            // Each flag is used as a scenario id. Its first setting becomes a candidate unless it
            // is already announced.
            int[] flags = AppConfig.flags;
            if ((flags != null) && (flags.length > 0)) {
                for (int flag : flags)
                {
                    int settingId = localScenarioManager2.getFirstSettingId(flag);
                    if ((settingId != 0) && (!ScenarioManager.announcedIds.contains(Integer.valueOf(settingId)))) {
                        localArrayList2.add(Integer.valueOf(settingId));
                    }
                }
            }

            // Pending ids, plus the active scenario ids when anything is announced. An id becomes
            // a candidate when it is announced but not excluded, or when it is pending.
            ArrayList<Integer> localArrayList5 = new ArrayList<Integer>();
            localArrayList5.addAll(ScenarioManager.pendingIds);

            ArrayList<Integer> localArrayList6 = null;
            // With no announced ids localArrayList6 stays null, which containsId treats as empty,
            // so only pending ids pass.
            if (ScenarioManager.announcedIds.size() > 0)
            {
                if (ScenarioManager.excludedIds.size() > 0)
                {
                    ArrayList<Integer> localArrayList11 = new ArrayList<Integer>(ScenarioManager.announcedIds);
                    ArrayList<Integer> localArrayList12 = new ArrayList<Integer>(ScenarioManager.excludedIds);
                    ArrayList<Integer> localArrayList13 = new ArrayList<Integer>();
                    Iterator<Integer> localIterator5 = localArrayList11.iterator();
                    while (localIterator5.hasNext())
                    {
                        int k = localIterator5.next().intValue();
                        if (!containsId(k, localArrayList12)) {
                            localArrayList13.add(Integer.valueOf(k));
                        }
                    }
                    localArrayList6 = new ArrayList<Integer>(localArrayList13);
                    localArrayList13.clear();
                }
                else
                {
                    localArrayList6 = new ArrayList<Integer>(ScenarioManager.announcedIds);
                }
                localArrayList5.addAll(localScenarioManager2.getActiveScenarioIds());
            }

            Iterator<Integer> localIterator6 = localArrayList5.iterator();
            while (localIterator6.hasNext())
            {
                int i = localIterator6.next().intValue();
                if (containsId(i, localArrayList6)) {
                    localArrayList2.add(Integer.valueOf(i));
                } else if (containsId(i, ScenarioManager.pendingIds)) {
                    localArrayList2.add(Integer.valueOf(i));
                }
            }
            // getSetting must return a setting for every candidate. Otherwise the resulting
            // exception ends the whole run through the catch.
            localIterator6 = localArrayList2.iterator();
            while (localIterator6.hasNext())
            {
                int i = localIterator6.next().intValue();
                int j = localScenarioManager2.getSetting(i).startIndex;
                localArrayList3.add(Integer.valueOf(j));
            }

            int announcedSettingId;
            // The announce held by the scanner is consumed once. It is cleared so the next run
            // does not reapply it, and its scenario is loaded synchronously if missing.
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
            // Zone settings are only considered if they appear in this startable list.
            ArrayList localArrayList7 = localScenarioManager2.getStartableSettingIds();

            GeoPoint localLocation = HDKDeviceManager.getInstance().getCurrentFix();

            int[] arrayOfInt1;

            ZoneInfoCache localZoneInfoCache = this.locationStore;
            synchronized (localZoneInfoCache)
            {
                arrayOfInt1 = localZoneInfoCache.scenarioIds;
            }

            // Zone candidates need both cached zone ids and a current location.
            if ((arrayOfInt1 != null) && (localLocation != null))
            {

                ArrayList localArrayList9 = new ArrayList();

                localZoneInfoCache = this.locationStore;
                int[] coors;

                synchronized (localZoneInfoCache)
                {
                    coors = localZoneInfoCache.scenarioIds;
                }

                ArrayList<Integer> intArrayList = new ArrayList<Integer>();

                for(int k = 0;k < coors.length;k ++)
                {
                    intArrayList.add(Integer.valueOf(coors[k]));
                }

                for (Integer settingId : intArrayList)
                {
                    int j = this.locationStore.getScenarioId(settingId.intValue());
                    // Adding the scenario's start value after a match keeps a second zone setting
                    // of the same scenario out.
                    if ((!containsId(j, localArrayList3)) && (containsId(settingId.intValue(), localArrayList7)))
                    {
                        // The distance is the minimum over the setting's zone rects. With no rects
                        // it stays Double.MAX_VALUE.
                        double d = Double.MAX_VALUE;
                        Iterator coorIterator = this.locationStore.getZoneRects(settingId.intValue()).iterator();
                        while (coorIterator.hasNext())
                        {
                            GeoBounds curBound = (GeoBounds)coorIterator.next();

                            d = Math.min(d, localLocation.distanceToBounds(curBound));
                        }
                        JSONObject curSetting = new JSONObject();
                        curSetting.put("distance", d);
                        curSetting.putOpt("settingId", settingId);
                        localArrayList9.add(curSetting);

                        localArrayList3.add(Integer.valueOf(j));
                    }
                }

                // Zone settings are appended to the candidates in the order DistanceComparator
                // gives on their distance key.
                Collections.sort(localArrayList9, new DistanceComparator());

                Iterator localIterator9 = localArrayList9.iterator();
                while (localIterator9.hasNext())
                {
                    JSONObject curSetting = (JSONObject)localIterator9.next();

                    Integer settingInt = (Integer)curSetting.opt("settingId");
                    localArrayList2.add(settingInt);
                }
                localArrayList9.clear();
            }
            localArrayList3.clear();

            Timestamp t9 = new Timestamp();

            for (AbBeacon curBeacon : ScenarioManager2.getRecords())
            {
                Timestamp beaconDate = curBeacon.scenario;
                // The one-hour window, 3600 seconds, is used for the record date and both
                // closest-distance checks.
                double seconds = 3600L;
                boolean isBeaconActive = beaconDate.plusSeconds(seconds).compare(t9) == 1;

                int curSettingId = localScenarioManager2.getPreferredSettingId(curBeacon.scenarioId);

                if (curSettingId > 0)
                {
                    // a beacon detected within the last hour keeps the setting active
                    Iterator iterator13 = ((List)localScenarioManager2.getBeaconsForSetting(curSettingId)).iterator();
                    while (iterator13.hasNext())
                    {
                        ScenarioManager2.BeaconInfo beaconInfo = (ScenarioManager2.BeaconInfo)iterator13.next();

                        Timestamp na = BeaconActionManager.getInstance().closestDistanceForMajor(beaconInfo.id);

                        if (na.plusSeconds(seconds).compare(t9) == 1)
                        {
                            isBeaconActive = true;
                            break;
                        }
                    }
                    if (!isBeaconActive)
                    {
                        Timestamp na = BeaconActionManager.getInstance().closestDistanceFor(curBeacon.positionX, curBeacon.positionY);
                        if (na.plusSeconds(seconds).compare(t9) == 1) {
                            isBeaconActive = true;
                        }
                    }

                    // Result unused.
                    localScenarioManager2.getSetting(curSettingId);
                    if (true == isBeaconActive)
                    {
                        // A recently active setting joins the menu in record order. An inactive
                        // one only becomes a candidate, placed after the others.
                        if (!containsId(curSettingId, menuIntList)) {
                            menuIntList.add(Integer.valueOf(curSettingId));
                        }
                    }
                    else if ((!containsId(curSettingId, menuIntList)) && (!containsId(curSettingId, localArrayList2)))
                    {
                        localArrayList2.add(Integer.valueOf(curSettingId));
                    }
                }
            }
            // The announce setting goes to the front of the menu, ahead of the recently active
            // records.
            if ((announcedSettingId != 0) && (!containsId(announcedSettingId, menuIntList))) {
                menuIntList.add(0, Integer.valueOf(announcedSettingId));
            }

            // Remaining candidates follow in collection order. Duplicates are skipped, so each
            // setting appears once.
            Iterator<Integer> iterator12 = localArrayList2.iterator();
            while (iterator12.hasNext())
            {
                Integer settingId = iterator12.next();
                if (!containsId(settingId.intValue(), menuIntList)) {
                    menuIntList.add(settingId);
                }
            }
            Iterator<Integer> localIterator10 = menuIntList.iterator();
            while (localIterator10.hasNext())
            {
                int k = localIterator10.next().intValue();
                List menuSettingList = localScenarioManager2.getBeaconsForSetting(k);
                // The first beacon's uuid decides for the whole list. Once it is non-empty, every
                // beacon of the setting is added.
                if ((menuSettingList != null) && (menuSettingList.size() > 0) && (((ScenarioManager2.BeaconInfo)menuSettingList.get(0)).uuid != null) && (((ScenarioManager2.BeaconInfo)menuSettingList.get(0)).uuid.length() > 0))
                {
                    Iterator iterator14 = menuSettingList.iterator();
                    while (iterator14.hasNext())
                    {
                        ScenarioManager2.BeaconInfo beaconInfo = (ScenarioManager2.BeaconInfo)iterator14.next();

                        localArrayList1.add(beaconInfo);
                    }
                }
            }


            // Kinds 3 and 6 are always kept. Kinds 5 and 1 are kept only when their groupId
            // matches a wanted beacon id. Everything else is removed from the scanner.
            for (BeaconRegion localManagedBeacon : BeaconScanner.getInstance().getDevices())
            {
                int k = 0;
                int i2 = localManagedBeacon.kind;
                if ((i2 == 3) || (i2 == 6))
                {
                    k = 1;
                }
                else if ((i2 == 5) || (i2 == 1))
                {
                    Iterator<ScenarioManager2.BeaconInfo> iterator17 = localArrayList1.iterator();
                    while (iterator17.hasNext())
                    {
                        ScenarioManager2.BeaconInfo beaconInfo = iterator17.next();
                        if (localManagedBeacon.groupId == beaconInfo.id)
                        {
                            // Removing the matched beacon means applySchedule does not add it a
                            // second time. The break right after the remove keeps the iterator
                            // from being used again, avoiding a ConcurrentModificationException.
                            localArrayList1.remove(beaconInfo);
                            k = 1;
                            break;
                        }
                    }
                }
                if (k == 0)
                {
                    String identifier = localManagedBeacon.identity.identifier;
                    BeaconScanner.getInstance().removeDevice(localManagedBeacon);
                }
            }
            applySchedule(localArrayList1);
        }
        catch (Throwable localThrowable)
        {
        }
        // Posted on failure too, so listeners always learn the run ended.
        NotificationCenter.defaultCenter.postNotificationWith(null, "jp.co.belsabex.hubea.scenario.scheduler.start.monitoring.finished", null);

        BeaconScanner.getInstance().getClass();
        // Reset only after the notification, so a waiting notifyScenario resumes after listeners
        // were told.
        ScenarioManager.updating = false;
    }

    /**
     * Adds a region for each beacon according to its setting's endIndex. Value 1 gives a plain
     * kind 1 region, or, with flagged actions, a kind 3 group region plus a kind 5 child. Value 2
     * without flagged actions gives a plain kind 1 region. Values 2, 3 and 4 otherwise give a kind
     * 5 region attached under the shared announce region (id -2). Other values are skipped.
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
        BeaconRegion bdtHelper = localTouchScanner.findDeviceById(-2);

        int announceAdded = 0;

        for (ScenarioManager2.BeaconInfo beacon : beaconInfoList)
        {
            List actions = localScenarioManager2.getActionsForBeacon(beacon.id);

            // A beacon without actions is skipped.
            if ((actions == null) || (actions.size() == 0)) {
                continue;
            }
            AnnounceEntry setting = localScenarioManager2.getSettingForAction(((ActionInfo)actions.get(0)).actionId);

            String str2 = UuidValue.insertDashes(beacon.uuid);

            int hSize = setting.endIndex;
            if (hSize == 1)
            {
                if (localScenarioManager2.countActionsWithFlag(beacon.id) == 0)
                {
                    BeaconRegion bean = new BeaconRegion(str2, beacon.major, beacon.minor, beacon.id, setting.startIndex, new HashSet<Integer>(), 1, beacon.belsabexNotificationIndex);
                    localTouchScanner.addDevice(bean);
                    continue;
                }
                // Group region with -1 major and minor and id -10. The child below is attached
                // once for each linked action.
                BeaconRegion groupRegion = new BeaconRegion(str2, -1, -1, -10, setting.startIndex, new HashSet<Integer>(), 3, -1);
                localTouchScanner.addDevice(groupRegion);

                BeaconRegion localManagedBeacon2 = new BeaconRegion(str2, beacon.major, beacon.minor, beacon.id, setting.startIndex, new ServiceIdSet(beacon), 5, beacon.belsabexNotificationIndex);

                localTouchScanner.addDevice(localManagedBeacon2);

                for (ActionInfo action : (List<ActionInfo>)actions)
                {
                    if (action.mugenRanging) {
                        groupRegion.attach(localManagedBeacon2);
                    }
                }
                continue;
            }
            if ((hSize != 2) && (hSize != 3) && (hSize != 4)) {
                continue;
            }
            int flagCount = localScenarioManager2.countActionsWithFlag(beacon.id);
            if ((setting.endIndex == 2) && (flagCount == 0))
            {
                BeaconRegion localManagedBeacon1 = new BeaconRegion(str2, beacon.major, beacon.minor, beacon.id, setting.startIndex, new HashSet<Integer>(), 1, beacon.belsabexNotificationIndex);
                localTouchScanner.addDevice(localManagedBeacon1);
                continue;
            }
            // The announce region is created on first need if the scanner has none, and then
            // reused for the rest of the loop.
            if (bdtHelper == null)
            {
                bdtHelper = new BeaconRegion("00000000-7062-1001-B000-001C4D8AA76C", -1, -1, -2, setting.startIndex, new HashSet<Integer>(), 3, -1);

                localTouchScanner.addDevice(bdtHelper);

                String za = bdtHelper.identity.identifier;
            }
            // The region built from announce records is attached at most once per call, and only
            // when records exist.
            if (announceAdded == 0)
            {
                if (abBeacons.length > 0)
                {
                    BeaconRegion jm1BdtHelper = BeaconRegion.fromBeacons(abBeacons);
                    localTouchScanner.addDevice(jm1BdtHelper);
                    bdtHelper.attach(jm1BdtHelper);
                }
                announceAdded = 1;
            }

            BeaconRegion bean = new BeaconRegion(str2, beacon.major, beacon.minor, beacon.id, setting.startIndex, new ItemIdSet(beacon), 5, beacon.belsabexNotificationIndex);

            localTouchScanner.addDevice(bean);

            bdtHelper.attach(bean);
        }

        // Runs only when no beacon needed the announce region this call but records exist. It
        // replaces the device with handle -3 by a fresh records region and rebuilds the children
        // of the announce region without the first old child of the same kind.
        if ((announceAdded == 0) && (abBeacons.length > 0))
        {
            BeaconRegion localManagedBeacon5 = localTouchScanner.findDeviceByHandle(-3);
            if ((bdtHelper != null) && (localManagedBeacon5 != null)) {
                synchronized (localTouchScanner)
                {
                    localTouchScanner.removeDevice(localManagedBeacon5);

                    // Children are read before the lists are cleared so that all but the replaced
                    // one can be attached again.
                    BeaconRegion[] childRegion = bdtHelper.getChildren();

                    BeaconRegion bean = BeaconRegion.fromBeacons(abBeacons);

                    BeaconRegion targetBean = null;

                    for (BeaconRegion managedBeacon7 : childRegion)
                    {
                        if (managedBeacon7.kind == bean.kind)
                        {
                            targetBean = managedBeacon7;
                            break;
                        }
                    }
                    // If no child matches, the device removed above is not replaced.
                    if (targetBean != null) {
                        synchronized (bdtHelper)
                        {
                            bdtHelper.children.clear();
                            bdtHelper.groupMembers.clear();
                        }
                        for (BeaconRegion child : childRegion) {
                            if (!child.equals(targetBean)) {
                                bdtHelper.attach(child);
                            }
                        }
                        localTouchScanner.addDevice(bean);
                    }
                }
            }
        }
        for (BeaconRegion localManagedBeacon6 : BeaconScanner.getInstance().getDevices())
        {
            int i8 = localManagedBeacon6.kind;
            if ((i8 == 1) || (i8 == 3))
            {
                for (BeaconRegion localManagedBeacon8 : localManagedBeacon6.getChildren())
                {
                }
            }
        }
    }

    /**
     * Collects local versions of scenarios that are not status 3 and not past their end date, asks
     * the server for the latest ones, and reloads every scenario whose version differs. A type 1
     * scenario below version 65536 is only included when it is in the flags, referenced by a
     * current type 3 setting's JM1 beacons, or named by an announce record.
     */
    public static void checkScenarioVersions(ScenarioManager paramScenarioManager)
    {
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();
        HashMap<Integer, Integer> local4 = new HashMap<Integer, Integer>();

        // The scan of the scenarios map holds the ScenarioManager2 lock. The request below runs
        // after the lock is released.
        synchronized(localScenarioManager2)
        {
            Timestamp t5 = new Timestamp();
            double d1 = t5.toAppleReferenceSeconds();
            ArrayList<Integer> local1 = null;
            ArrayList<Integer> local2 = null;

            for (ScenarioManager2.Scenario localScenario : (Collection<ScenarioManager2.Scenario>)localScenarioManager2.scenarios.values())
            {
                if ((localScenario.status == 3) || (localScenario.endDate.toAppleReferenceSeconds() < d1)) {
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
                                // An id found in the flags is recorded here, so it stays in the
                                // request even when the checks below skip it.
                                local4.put(Integer.valueOf(localScenario.scenarioId), Integer.valueOf(localScenario.version));
                                break;
                            }
                        }
                    }
                    // Built lazily, at most once per call, and only if some type 1 scenario needs
                    // it.
                    if (local1 == null)
                    {
                        local1 = new ArrayList<Integer>();

                        for (ScenarioManager2.Scenario other : (Collection<ScenarioManager2.Scenario>)localScenarioManager2.scenarios.values())
                        {
                            if (other.type == 3)
                            {
                                ScenarioManager2.ScenarioSetting scenarioSetting = other.findSetting(t5);
                                if (scenarioSetting != null)
                                {
                                    List<ScenarioManager2.Jm1Beacon> beaconList = scenarioSetting.jm1Beacons;
                                    if (beaconList != null) {
                                        for (ScenarioManager2.Jm1Beacon jm1Beacon : beaconList) {
                                            local1.add(Integer.valueOf(jm1Beacon.scenarioId));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!local1.contains(Integer.valueOf(localScenario.scenarioId)))
                    {
                        if (local2 == null)
                        {
                            local2 = new ArrayList<Integer>();
                            AbBeacon[] records = ScenarioManager2.getRecords();
                            if (records.length > 0)
                            {
                                for (AbBeacon record : records) {
                                    local2.add(Integer.valueOf(record.scenarioId));
                                }
                            }
                        }
                        if (!local2.contains(Integer.valueOf(localScenario.scenarioId)))
                        {
                            continue;
                        }
                    }
                }
                local4.put(Integer.valueOf(localScenario.scenarioId), Integer.valueOf(localScenario.version));
            }
        }

        if (local4.size() > 0)
        {
            HashMap<Integer, Integer> local5 = new HashMap<Integer, Integer>();

            int i = local4.size();

            Integer[] localObject4 = new Integer[i];
            local4.keySet().toArray(localObject4);

            localBeaconWebApi.getClass();
            int j;
            try
            {
                AccountManager localAccountManager = AccountManager.getInstance();

                String str3 = localAccountManager.installId;
                String str4 = localAccountManager.accessToken;

                // Without install id or access token no request is sent, and the result is -1.
                if ((str3 == null) || (str4 == null))
                {
                    j = -1;
                }
                else
                {
                    JSONObject[] responses = new JSONObject[1];
                    JSONObject localObject5 = BeaconWebApi.buildBaseRequest();

                    if (i > 0)
                    {
                        JSONArray localJSONArray3 = new JSONArray();
                        for (int k = 0; k < i; k++)
                        {
                            int scenarioId = localObject4[k].intValue();

                            JSONObject localJSONObject4 = new JSONObject();
                            localJSONObject4.put("scenarioId", scenarioId);
                            localJSONObject4.put("active", 1);

                            localJSONArray3.put(localJSONObject4);
                        }
                        localObject5.put("scenarioIds", localJSONArray3);
                    }

                    j = BeaconWebApi.sendPlain(BeaconWebApi.versionsUrl, str3, str4, localObject5, responses);
                    if (j == 0)
                    {
                        JSONObject localJSONObject5 = responses[0];

                        if (localJSONObject5.has("result")) {
                            j = localJSONObject5.getInt("result");
                        } else {
                            j = -10;
                        }
                        // Result normalisation: missing becomes -10, -1 and -2 are kept, other
                        // negatives become -10. Positive codes pass through but count as failure,
                        // since only 0 continues.
                        if (localJSONObject5.has("result") &&
                                (j != -1) && (j != -2) && (j < 0)) {
                            j = -10;
                        }
                        if (j == 0)
                        {
                            // A missing latestVersions array throws inside the try and becomes
                            // -10.
                            JSONArray localJSONArray4 = localJSONObject5.optJSONArray("latestVersions");
                            for (int k = 0; k < localJSONArray4.length(); k++)
                            {
                                JSONObject localJSONObject6 = localJSONArray4.getJSONObject(k);
                                // Scenarios that need an app update are marked and not reloaded.
                                if (localJSONObject6.optInt("needAppUpdate") != 0) {
                                    localBeaconWebApi.notifyAppUpdateNeeded(localJSONObject6.getInt("scenarioId"));
                                } else {
                                    local5.put(Integer.valueOf(localJSONObject6.getInt("scenarioId")), Integer.valueOf(localJSONObject6.getInt("scenarioVersion")));
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception localException)
            {
                j = -10;
            }
            finally
            {
                // Unsent logs are flushed on every path, failures included.
                localBeaconWebApi.flushUnsentLogs();
            }

            if (j == 0)
            {
                for (Map.Entry<Integer, Integer> entry : local5.entrySet())
                {
                    int scenarioId = entry.getKey().intValue();
                    if (local4.get(Integer.valueOf(scenarioId)).intValue() != entry.getValue().intValue())
                    {
                        // A version change in either direction triggers a reload.
                        localScenarioManager2.loadScenarioSync(scenarioId, 0);
                    }
                }
                local5.clear();
            }
            local4.clear();
        }
    }

    /**
     * For each watched type, fetches the scenario ids and loads the missing ones. A type is
     * dropped only when the fetch succeeded and every load returned 0. Otherwise it is retried on
     * the next refresh.
     */
    public static void prunePendingScenarios(ScenarioManager paramScenarioManager)
    {
        if (paramScenarioManager.watchedTypes.size() == 0) {
            return;
        }

        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

        Iterator<Integer> localIterator = paramScenarioManager.watchedTypes.iterator();
        while (localIterator.hasNext())
        {
            int i = localIterator.next().intValue();

            int[][] arrayOfInt = (int[][])Array.newInstance(Integer.TYPE, 1, 0);

            if (localBeaconWebApi.getScenarioIds(i, arrayOfInt) != 0)
            {
                continue;
            }

            int j = 0;

            for (int menuIndex : arrayOfInt[0])
            {
                if (!localScenarioManager2.hasScenario(menuIndex))
                {
                    if (localScenarioManager2.loadScenarioSync(menuIndex, 0) != 0) {
                        j = 1;
                    }
                }
            }
            arrayOfInt[0] = null;
            if (j == 0) {
                // Iterator.remove is the only removal allowed during this iteration.
                localIterator.remove();
            }

        }

    }

    /**
     * Fetches the announce beacons, stores their scenario ids, saves the records and loads missing
     * scenarios. On any failure the stored list stays untouched.
     */
    public static void refreshAnnounceBeacons(ScenarioManager paramScenarioManager)
    {
        ArrayList<AbBeacon> abBeaconList = new ArrayList<AbBeacon>();
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        int stateCode;
        try
        {
            AccountManager localAccountManager = AccountManager.getInstance();

            String str1 = localAccountManager.installId;
            String str2 = localAccountManager.accessToken;

            if ((str1 == null) || (str2 == null))
            {
                stateCode = -1;
            }
            else
            {
                JSONObject[] responses = new JSONObject[1];
                JSONObject localJSONObject1 = BeaconWebApi.buildBaseRequest();

                stateCode = BeaconWebApi.sendPlain(BeaconWebApi.announceBeaconsUrl, str1, str2, localJSONObject1, responses);

                if (stateCode == 0)
                {
                    JSONObject resultCheck = responses[0];

                    if (resultCheck.has("result")) {
                        stateCode = resultCheck.getInt("result");
                    } else {
                        stateCode = -10;
                    }
                    if (resultCheck.has("result") && (stateCode != -1) && (stateCode != -2) && (stateCode < 0)) {
                        stateCode = -10;
                    }
                    if (stateCode == 0)
                    {
                        ArrayList<AbBeacon> beaconList = new ArrayList<AbBeacon>();

                        // All records of one fetch share this timestamp.
                        Timestamp t10 = new Timestamp();
                        // A missing announceBeacons array throws inside the try and becomes -10.
                        JSONArray beaconInfoList = resultCheck.optJSONArray("announceBeacons");

                        for (int beaconIndex = 0; beaconIndex < beaconInfoList.length(); beaconIndex++)
                        {
                            JSONObject tmpBeaconInfo = beaconInfoList.getJSONObject(beaconIndex);

                            // Missing fields read as 0. mugenRanging is true only for exactly 1.
                            int scenarioId = tmpBeaconInfo.optInt("scenarioId");
                            int major = tmpBeaconInfo.optInt("major");
                            int minor = tmpBeaconInfo.optInt("minor");
                            boolean mugenRanging = (tmpBeaconInfo.optInt("mugenRanging") == 1);
                            beaconList.add(new AbBeacon(scenarioId, major, minor, mugenRanging, t10));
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

            // Every id is followed by a comma, trailing one included. Ids 12 and 34 give "12,34,".
            StringBuilder str = new StringBuilder();
            for (Integer scenarioId : scenarioIdList)
            {
                str.append(scenarioId);
                str.append(",");
            }
            announceStore.prefs.edit().putString("scenario_ids_announce_beacon", str.toString()).apply();
            AnnounceStore.getInstance().saveBeacons(abBeaconList);
            ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

            for (AbBeacon nextThing : abBeaconList)
            {
                if (nextThing != null)
                {
                    int scenarioId = nextThing.scenarioId;
                    if (!localScenarioManager2.hasScenario(scenarioId)) {
                        localScenarioManager2.loadScenarioSync(scenarioId, 0);
                    }
                }
            }
        }
    }

    /**
     * Fetches setting to scenario pairs, loads scenarios for settings not yet held, and replaces
     * announcedIds. On failure announcedIds keeps its previous value.
     */
    public static void syncSettings(ScenarioManager paramScenarioManager)
    {
        HashMap<Integer, Integer> localHashMap = new HashMap<Integer, Integer>();
        BeaconWebApi localBeaconWebApi = BeaconWebApi.getInstance();

        // Stays -10 when the response has no result.
        int result = -10;
        try
        {
            AccountManager localAccountManager = AccountManager.getInstance();

            String str1 = localAccountManager.installId;
            String str2 = localAccountManager.accessToken;

            if ((str1 == null) || (str2 == null))
            {
                result = -1;
            }
            else
            {
                JSONObject[] responses = new JSONObject[1];
                JSONObject localJSONObject2 = BeaconWebApi.buildBaseRequest();
                localJSONObject2.put("settingStatus", 1);

                int status = BeaconWebApi.sendPlain(BeaconWebApi.settingIdsUrl, str1, str2, localJSONObject2, responses);

                if (status != 0)
                {
                    result = status;
                }
                else
                {
                    JSONObject localJSONObject3 = responses[0];

                    // without a result code the request counts as failed
                    if (localJSONObject3.has("result"))
                    {
                        int code = localJSONObject3.getInt("result");
                        // Positive codes are kept and also count as failure, since only 0 is
                        // accepted below.
                        if ((code != -1) && (code != -2) && (code < 0)) {
                            code = -10;
                        }
                        if (code == 0)
                        {
                            JSONArray scenarioList = localJSONObject3.optJSONArray("settings");
                            if (scenarioList != null)
                            {
                                for (int i = 0; i < scenarioList.length(); i++)
                                {
                                    JSONObject localJSONObject4 = scenarioList.getJSONObject(i);
                                    if (localJSONObject4.optInt("needAppUpdate") != 0)
                                    {
                                        localBeaconWebApi.notifyAppUpdateNeeded(localJSONObject4.getInt("scenarioId"));
                                    }
                                    else
                                    {
                                        localHashMap.put(Integer.valueOf(localJSONObject4.getInt("settingId")), Integer.valueOf(localJSONObject4.getInt("scenarioId")));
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
            for (Map.Entry<Integer, Integer> entry : localHashMap.entrySet())
            {
                int settingId = entry.getKey().intValue();
                int j1 = entry.getValue().intValue();
                settingIdList.add(Integer.valueOf(settingId));
                if (ScenarioManager2.getInstance().hasSetting(settingId)) {
                    continue;
                }
                ScenarioManager2.getInstance().loadScenarioSync(j1, settingId);
            }
            if (settingIdList.size() > 0)
            {
                // A successful response with no settings empties announcedIds.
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
     * Order matters. The threads start before any Handler uses their loopers. ScenarioSaveTask is
     * posted first, so it runs ahead of the refresh posted by scheduleSave on the same looper.
     * updateScenarios runs synchronously on the caller's thread.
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
        localHandler.post(new ScenarioSaveTask());

        NotificationCenter localNotificationCenter = NotificationCenter.defaultCenter;

        // Each second argument matches a handler method name of this class.
        localNotificationCenter.addObserver(this, "onApplicationDidBecomeActiveNotification", "UIApplicationWillEnterForegroundNotification");
        localNotificationCenter.addObserver(this, "onApplicationDidEnterBackgroundNotification", "UIApplicationDidEnterBackgroundNotification");
        localNotificationCenter.addObserver(this, "onScenarioManagerSaveContextNotification", "HDKScenarioManagerSaveContextNotification");
        localNotificationCenter.addObserver(this, "onDeviceManagerLocationUpdateNotification", "jp.co.belsabex.hubea.device.location");
        localNotificationCenter.addObserver(this, "onDeviceManagerStatusChangedNotification", "jp.co.belsabex.hubea.device.status");

        updateScenarios();

        scheduleSave(false);

        AppLifecycleManager localAppLifecycleManager = AppLifecycleManager.getInstance();

        localAppLifecycleManager.getClass();
        // The listener is added at most once.
        synchronized (localAppLifecycleManager.listeners)
        {
            if (!localAppLifecycleManager.listeners.contains(this))
            {
                localAppLifecycleManager.listeners.add(this);
            }
        }
    }

    /**
     * Queues at most one server refresh, at most once per 43200 seconds (12 hours) since the last
     * one. Passing true resets the clock and forces it. Example: last run at 1000, a call at 44000
     * differs by 43000 and returns; a call at 44300 runs.
     */
    public final synchronized void scheduleSave(boolean paramBoolean)
    {
        if (this.saving) {
            return;
        }
        if (paramBoolean) {
            this.lastSaveTime = 0.0D;
        }
        Timestamp curT = new Timestamp();
        double timeStamp_1 = curT.toAppleReferenceSeconds();
        // refresh at most every 12 hours
        if (Math.abs(timeStamp_1 - this.lastSaveTime) < 43200.0D) {
            return;
        }
        // Recorded when posting, not when done, so a refresh that fails still counts.
        this.lastSaveTime = timeStamp_1;
        Handler localHandler = new Handler(this.updateThread.getLooper());
        localHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                ScenarioManager outer = ScenarioManager.this;
                try
                {
                    // The save-context observer is removed for the duration of the refresh so its
                    // notification cannot start updateScenarios midway. The finally block adds it
                    // back.
                    NotificationCenter.defaultCenter.removeObserver(ScenarioManager.getInstance(), "HDKScenarioManagerSaveContextNotification");
                    ScenarioManager.refreshAnnounceBeacons(outer);

                    int[] flags = AppConfig.flags;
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

                    // Runs after announce beacons and flag scenarios are loaded. syncSettings then
                    // updates announcedIds before updateScenarios reads them.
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
                            GeoPoint firstFix = HDKDeviceManager.getInstance().getCachedFix();

                            // an inaccurate fix is only used when it equals the cached one
                            if ((firstFix == null) || (firstFix.distanceTo(location) != 0.0D)) {
                                location = null;
                            }
                        }
                    }
                    if (location != null) {
                        ScenarioManager.refreshZone(outer, location);
                    } else {
                        HDKDeviceManager.getInstance().getClass();
                    }
                    outer.updateScenarios();
                }
                finally
                {
                    NotificationCenter.defaultCenter.addObserver(ScenarioManager.getInstance(), "onScenarioManagerSaveContextNotification", "HDKScenarioManagerSaveContextNotification");
                    synchronized (outer)
                    {
                        outer.saving = false;
                    }
                }
            }
        });
        this.saving = true;
    }

    /**
     * Only one zone refresh can be queued. The location of a dropped request is lost.
     */
    public final synchronized void scheduleZoneUpdate(final GeoPoint paramLocation)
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
                    ScenarioManager.refreshZone(outer, paramLocation);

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

        this.zoneUpdatePending = true;
    }

    /**
     * Returns without effect unless AppConfig.debugMode is set and the caller is on the update
     * thread. Other threads are ignored silently.
     */
    public static void refreshZone(ScenarioManager paramScenarioManager, GeoPoint paramLocation)
    {
        if (!AppConfig.debugMode) {
            return;
        }
        if (paramScenarioManager.updateThread.getLooper() != Looper.myLooper()) {
            return;
        }
        ZoneInfoCache localZoneInfoCache = paramScenarioManager.locationStore;

        boolean zonesLoaded = false;

        if (paramLocation != null)
        {
            LatLngPair latLng = paramLocation.point;
            GeoBounds localGeoBounds = new GeoBounds();

            JSONArray localJSONArray1 = new JSONArray();
            JSONArray localJSONArray2 = new JSONArray();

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

                    String str1 = localAccountManager.installId;

                    String str2 = localAccountManager.accessToken;
                    if ((str1 == null) || (str2 == null))
                    {
                        status = -1;
                    }
                    else
                    {
                        JSONObject[] responses = new JSONObject[1];
                        JSONObject localJSONObject = BeaconWebApi.buildBaseRequest();

                        JSONObject jsonLoc = new JSONObject();

                        jsonLoc.put("latitude", latLng.latitude);
                        jsonLoc.put("longitude", latLng.longitude);
                        jsonLoc.put("altitude", paramLocation.altitude);

                        localJSONObject.put("location", jsonLoc);

                        status = BeaconWebApi.sendPlain(BeaconWebApi.zoneInfoUrl, str1, str2, localJSONObject, responses);

                        if (status == 0)
                        {
                            JSONObject localObject4 = responses[0];
                            if (localObject4.has("result")) {
                                status = localObject4.getInt("result");
                            } else {
                                // Without a result the bounds are still parsed below, but status
                                // stays -10 and they are not used.
                                status = -10;
                            }
                            if (localObject4.has("result") && (status != 0))
                            {
                                status = status < 0 ? -10 : status;
                            }
                            else
                            {
                                // A missing bound reads as NaN.
                                localGeoBounds.north = localObject4.optDouble("north");
                                localGeoBounds.south = localObject4.optDouble("south");
                                localGeoBounds.east = localObject4.optDouble("east");
                                localGeoBounds.west = localObject4.optDouble("west");

                                JSONArray rects = localObject4.optJSONArray("rects");
                                if (rects != null)
                                {
                                    int length = rects.length();
                                    for (int i = 0; i < length; i++)
                                    {
                                        localJSONArray1.put(rects.getJSONObject(i));
                                    }
                                }

                                JSONArray beaconParams = localObject4.optJSONArray("settings");
                                if (beaconParams != null) {
                                    for (int i = 0; i < beaconParams.length(); i++) {
                                        localJSONArray2.put(beaconParams.getJSONObject(i));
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
                    JSONObject localJSONObject = new JSONObject();
                    JSONObject singZone = new JSONObject();
                    singZone.put("north", localGeoBounds.north);
                    singZone.put("south", localGeoBounds.south);
                    singZone.put("east", localGeoBounds.east);
                    singZone.put("west", localGeoBounds.west);
                    localJSONObject.putOpt("zone", singZone);
                    localJSONObject.putOpt("rects", localJSONArray1);
                    localJSONObject.putOpt("settings", localJSONArray2);
                    String str2 = localJSONObject.toString();
                    // Written to zoneinfo.json in the AppConfig.appKey directory. Write errors are
                    // ignored.
                    File file = new File(AppConfig.appKey, "zoneinfo.json");

                    FileOutputStream fos = new FileOutputStream(file);
                    try
                    {
                        byte[] arrayOfByte2 = str2.getBytes(StandardCharsets.UTF_8);
                        fos.write(arrayOfByte2);
                    }
                    finally
                    {
                        fos.close();
                    }
                }
                catch (Exception localException2)
                {
                }

                // The cache is loaded even when writing the file failed.
                localZoneInfoCache.loadZones(localGeoBounds, localJSONArray1);
                zonesLoaded = true;
            }
        }

        if (zonesLoaded)
        {
            ScenarioManager2 localScenarioManager2 = ScenarioManager2.getInstance();

            ZoneInfoCache zoneInfoCache = paramScenarioManager.locationStore;

            int[] arrayOfInt2;

            synchronized(zoneInfoCache)
            {
                arrayOfInt2 = zoneInfoCache.scenarioIds;
            }
            if (arrayOfInt2 != null)
            {
                for (int settingId : arrayOfInt2)
                {
                    if (!localScenarioManager2.hasSetting(settingId))
                    {
                        // Loads each zone setting not yet held, by its scenario id.
                        localScenarioManager2.loadScenarioSync(paramScenarioManager.locationStore.getScenarioId(settingId), settingId);
                    }
                }
            }
        }
    }


    /**
     * Returns the index of the first entry that is a suffix of targetStr, or -1. Example: "ab123"
     * with ["x", "123"] gives 1. An empty entry matches any string.
     */
    public static int indexOfSuffix(String targetStr, List<String> targetList)
    {
        if ((targetList == null) || (targetStr == null)) {
            return -1;
        }
        int pos = -1;
        for (String matchingStr : targetList)
        {
            pos++;
            if (targetStr.endsWith(matchingStr)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Creates the pending uuid list if none exists. onUpdate needs it.
     */
    @Override
    public final void onCommit()
    {
        if (pendingUuids == null) {
            pendingUuids = new ArrayList<String>();
        }
    }

    @Override
    public final void onPause()
    {
        // pendingIds is cleared only when pendingUuids exists.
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
     * Expects onCommit to have run, since pendingUuids is null otherwise. A uuid is ignored when a
     * pending entry is its suffix. Otherwise it is marked pending and handled on the touch thread.
     */
    @Override
    public final void onUpdate(String paramString1, String paramString2)
    {
        int i = 0;
        if (-1 != indexOfSuffix(paramString1, pendingUuids)) {
            i = 1;
        }
        pendingUuids.toString();
        if (i != 0) {
            return;
        }
        pendingUuids.add(paramString1);

        Handler localHandler = new Handler(this.touchThread.getLooper());
        ProximityNotifyTask task = new ProximityNotifyTask(this, paramString1, paramString2);
        localHandler.post(task);
    }

}
