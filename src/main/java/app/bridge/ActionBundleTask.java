/*
 * Handles one incoming command bundle, acting only on the first of three keys it finds, checked in
 * order. "url" opens a web page, "fireScenario" hands scenario JSON objects to the scenario
 * player, and "emulateBeacon" turns JSON objects into beacon rules for the beacon scheduler. Any
 * exception, such as malformed JSON, ends the run silently.
 */
package app.bridge;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionBundleTask implements Runnable {
    public final Bundle bundle;
    public final HubeaAppManager owner;

    public ActionBundleTask(HubeaAppManager owner, Bundle bundle) {
        this.owner = owner;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        try {
            String url = this.bundle.getString("url");
            if (url != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("actionType", 1);
                bundle.putBoolean("uriCanJumpAlways", true);
                bundle.putBoolean("uriInAppView", true);
                bundle.putString("uri", url);
                bundle.putInt("scenarioId", 0);
                bundle.putInt("settingId", 0);
                // With no activity started yet, the page is offered through a notification;
                // otherwise a BundleTask for it is posted to the scenario player's URL thread.
                if (HubeaAppManager.noActivitiesStarted()) {
                    HubeaAppManager.showNotification(bundle, "Web", "jp.co.belsabex.hubea.action.OPEN_URL");
                } else {
                    ScenarioPlayer sp = ScenarioPlayer.getInstance();
                    new Handler(sp.urlThread.getLooper()).post(new BundleTask(sp, bundle));
                }
            } else {
                String scenarioJson = this.bundle.getString("fireScenario");
                if (scenarioJson != null) {
                    JSONArray array = new JSONArray(scenarioJson);
                    // Objects are handled in array order, so if a later element is not a JSON
                    // object, the ones before it have already been played.
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject json = array.getJSONObject(j);
                        ScenarioPlayer.getInstance().handleScenarioJson(json);
                    }
                } else {
                    String beaconJson = this.bundle.getString("emulateBeacon");
                    if (beaconJson != null) {
                        JSONArray ruleArray = new JSONArray(beaconJson);
                        ArrayList rules = new ArrayList(ruleArray.length());
                        for (int j = 0; j < ruleArray.length(); j++) {
                            JSONObject ruleJson = ruleArray.getJSONObject(j);
                            BeaconRule rule = new BeaconRule();
                            rule.parseJson(ruleJson);
                            rules.add(rule);
                        }
                        // Every rule is parsed before the single enqueue call, so one bad element
                        // means none are enqueued. Clearing the list afterwards leaves the
                        // scheduler's pending list untouched, because enqueue adds each rule to
                        // that list one by one.
                        BeaconScheduler.getInstance().enqueue(rules);
                        rules.clear();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
