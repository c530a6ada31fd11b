package app.bridge;

import android.os.Handler;

import app.beacon3.BeaconAction;

/**
 * Receives the result of ScenarioLoadTask. Only result equal to 0 posts a notification to the
 * touch thread. The pending uuid is removed either way, so the beacon can be handled again.
 */
public final class ProximityCallback implements ScenarioManager2.ResultListener
{
    public String uuid;
    public int major;
    public int minor;
    public BeaconAction.BeaconTarget notification;

    public final ProximityNotifyTask outer;


    public ProximityCallback(ProximityNotifyTask task)
    {
        this.outer = task;
    }

    @Override
    public final void onResult(int scenarioId, int result)
    {
        if (result == 0)
        {
            Handler handler = new Handler(this.outer.manager.touchThread.getLooper());
            handler.post(new CallbackNotifyTask(this, scenarioId));
        }


        if (ScenarioManager.pendingUuids != null)
        {
            int i = ScenarioManager.indexOfSuffix(this.outer.uuid, ScenarioManager.pendingUuids);
            if (-1 != i) {
                ScenarioManager.pendingUuids.remove(i);
            }
        }
        String desLog = this.outer.uuid;
    }
}
