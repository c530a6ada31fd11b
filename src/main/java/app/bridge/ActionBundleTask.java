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

    /**
     * Only the first key present is acted on, checked in this order: "url", "fireScenario",
     * "emulateBeacon".
     */
    @Override
    public void run() {
        try {
            String str = this.bundle.getString("url");
            if (str != null) {
                // Builds an open-URL action with scenario and setting ids of zero.
                Bundle bundle = new Bundle();
                bundle.putInt("actionType", 1);
                bundle.putBoolean("uriCanJumpAlways", true);
                bundle.putBoolean("uriInAppView", true);
                bundle.putString("uri", str);
                bundle.putInt("scenarioId", 0);
                bundle.putInt("settingId", 0);
                // When no activity has started, the URL is shown as a notification instead of
                // being opened on the url thread.
                if (HubeaAppManager.noActivitiesStarted()) {
                    HubeaAppManager.showNotification(bundle, "Web", "jp.co.belsabex.hubea.action.OPEN_URL");
                } else {
                    ScenarioPlayer sp = ScenarioPlayer.getInstance();
                    new Handler(sp.urlThread.getLooper()).post(new BundleTask(sp, bundle));
                }
            } else {
                String str2 = this.bundle.getString("fireScenario");
                if (str2 != null) {
                    JSONArray array = new JSONArray(str2);
                    // Each array element goes to the scenario player separately. A bad element
                    // stops the rest.
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject json = array.getJSONObject(j);
                        ScenarioPlayer.getInstance().handleScenarioJson(json);
                    }
                } else {
                    String str3 = this.bundle.getString("emulateBeacon");
                    if (str3 != null) {
                        JSONArray array2 = new JSONArray(str3);
                        ArrayList rules = new ArrayList(array2.length());
                        for (int j2 = 0; j2 < array2.length(); j2++) {
                            JSONObject json2 = array2.getJSONObject(j2);
                            BeaconRule rule = new BeaconRule();
                            rule.parseJson(json2);
                            rules.add(rule);
                        }
                        // enqueue copies the rules into its own pending list, so clearing this
                        // list afterwards leaves the queue intact.
                        BeaconScheduler.getInstance().enqueue(rules);
                        rules.clear();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
