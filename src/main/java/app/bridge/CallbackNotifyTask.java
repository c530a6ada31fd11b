/*
 * Resolves the scenario id, stored in the settingId field, to its preferred setting id and, if
 * that is non-zero, calls notifyScenario with addToPending true and the beacon data held on the
 * callback.
 */
package app.bridge;

public final class CallbackNotifyTask implements Runnable
{
    public final ProximityCallback callback;
    public final int settingId;

    @Override
    public final void run()
    {
        int settingId = ScenarioManager2.getInstance().getPreferredSettingId(this.settingId);

        ProximityCallback cb = callback;
        cb.getClass();

        if (0 != settingId)
            cb.outer.manager.notifyScenario(true, settingId, cb.uuid, cb.major, cb.minor, cb.notification);
    }

    public CallbackNotifyTask(ProximityCallback callback, int scenarioId)
    {
        this.callback = callback;
        this.settingId = scenarioId;
    }
}
