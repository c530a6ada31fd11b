/*
 * Runnable that makes sure a scenario is available and reports a status, together with the request
 * code, to the optional listener. A positive id that the manager already has a setting for reports
 * 0 at once. Otherwise the scenario is fetched through BeaconWebApi.getScenario: a non-zero result
 * is passed through, an empty reply reports -16, and the reply's "scenario" object goes to
 * ScenarioManager2.saveAndApply. Any exception reports -10.
 */
package app.bridge;

import app.geo.NotificationCenter;

import org.json.JSONObject;

public final class ScenarioLoadTask implements Runnable {
    public final ScenarioManager2 owner;
    public final int scenarioId;
    public final ScenarioManager2.ResultListener callback;
    public final int requestCode;

    public ScenarioLoadTask(ScenarioManager2 owner, int scenarioId, ScenarioManager2.ResultListener callback, int requestCode) {
        this.owner = owner;
        this.scenarioId = scenarioId;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        ScenarioManager2.ResultListener listener = this.callback;
        int code = this.requestCode;
        ScenarioManager2 manager = this.owner;
        int id = this.scenarioId;

        try {
            // An id of zero or less always goes to the server, even if a setting exists for it.
            if (id <= 0 || !manager.hasSetting(id)) {
                JSONObject response;
                int result;
                if ((result = BeaconWebApi.getInstance().getScenario(code, id, response = new JSONObject())) != 0) {
                    if (listener != null) {
                        listener.onResult(code, result);
                    }
                } else if (response.length() == 0) {
                    if (listener != null) {
                        listener.onResult(code, -16);
                    }
                } else {
                    // getJSONObject throws when the reply lacks "scenario", and that lands in the
                    // catch below as -10.
                    ScenarioManager2.saveAndApply(manager, response.getJSONObject("scenario"), new ScenarioManager2.ResultListener() {
                        @Override
                        public final void onResult(int resultCode, int status) {
                            ScenarioManager2.ResultListener outer = ScenarioLoadTask.this.callback;
                            if (outer != null) {
                                // Any negative save status collapses to -10 and anything else to
                                // 0; the save-context notification is then posted whether or not a
                                // listener is set.
                                outer.onResult(resultCode, status < 0 ? -10 : 0);
                            }

                            NotificationCenter.defaultCenter.postNotificationWith(null, "HDKScenarioManagerSaveContextNotification", null);
                        }
                    });
                }
            } else {
                if (listener != null) {
                    listener.onResult(code, 0);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onResult(code, -10);
            }
        }

    }
}
