/*
 * Handles one touched uuid. It looks up the uuid's JM1 beacon and notifies that beacon's setting
 * without queuing it as pending. For a linked scenario it then notifies again with the scenario's
 * preferred setting, first loading the scenario on ScenarioManager2.threadPool when it is absent.
 * The pending uuid is removed when run ends, except on the background-load path, where
 * ProximityCallback removes it.
 */
package app.bridge;

import app.beacon3.BeaconAction;

// Runs on the touch thread after a JM1 beacon was touched
public final class ProximityNotifyTask implements Runnable
{
    public final ScenarioManager manager;

    public final String uuid;
    public final String name;

    @Override
    public final void run()
    {
        try
        {
            // A null match leaves uuid null, so nothing is notified, yet the pending uuid is still
            // removed at the end.
            ScenarioManager2.BeaconMatch beaconMatch = ScenarioManager2.getInstance().findJm1Beacon(this.uuid);
            String uuid = null;

            int scenarioId = 0;
            int settingId = 0;
            int major = 0;
            int minor = 0;

            if (beaconMatch != null)
            {
                uuid = beaconMatch.uuid;
                major = beaconMatch.major;
                minor = beaconMatch.minor;

                scenarioId = beaconMatch.scenarioId;
                settingId = beaconMatch.settingId;
            }

            if (uuid != null)
            {
                BeaconAction.BeaconTarget target = new BeaconAction.BeaconTarget(BeaconAction.Kind.JM1, this.name);
                // The first notification uses the match's own setting id and never adds it to
                // pendingIds.
                manager.notifyScenario(false, settingId, uuid, major, minor, target);

                if (scenarioId != 0)
                {
                    ScenarioManager2 manager2 = ScenarioManager2.getInstance();

                    settingId = manager2.getPreferredSettingId(scenarioId);
                    if (!manager2.hasScenario(scenarioId))
                    {
                    // load the scenario in background; the callback notifies and clears the pending uuid
                    ProximityCallback callback = new ProximityCallback(this);
                    callback.uuid = uuid;
                    callback.major = major;
                    callback.minor = minor;
                    callback.notification = target;
                    ScenarioLoadTask task = new ScenarioLoadTask(manager2, settingId, callback, scenarioId);
                    ScenarioManager2.threadPool.submit(task);
                    // Returning skips the removal below; ProximityCallback.onResult removes the
                    // uuid whatever the load result is.
                    return;
                    }
                    else
                    {
                        settingId = ScenarioManager2.getInstance().getPreferredSettingId(scenarioId);
                        if (0 != settingId)
                        {
                            manager.notifyScenario(true, settingId, uuid, major, minor, target);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // remove the uuid from the pending list
        if (ScenarioManager.pendingUuids != null)
        {
            // Any exception also falls through to this removal, so a failed task does not keep the
            // beacon blocked for later touches.
            int i = ScenarioManager.indexOfSuffix(this.uuid, ScenarioManager.pendingUuids);
            if (-1 != i)
            {
                ScenarioManager.pendingUuids.remove(i);
            }
        }
    }

    public ProximityNotifyTask(ScenarioManager manager, String uuid, String name)
    {
        this.manager = manager;
        this.uuid = uuid;
        this.name = name;
    }
}
