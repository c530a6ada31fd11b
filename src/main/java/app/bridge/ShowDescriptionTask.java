/*
 * Loads a scenario setting off the main thread and then reports the outcome. doInBackground calls
 * ScenarioManager2.loadScenarioSync on a worker thread and stores the ids in fields.
 * onPostExecute, which AsyncTask runs afterwards on the main thread, sends {"result": n} as a JSON
 * string to the callback and, when n is 0, posts the service-description event with scenarioId and
 * settingId.
 */
package app.bridge;

import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.HubeaJsBridge.Callback;
import app.geo.NotificationCenter;

public final class ShowDescriptionTask extends AsyncTask {
    public final Callback callback;
    public final Object extra;
    /**
     * Set only in doInBackground; AsyncTask makes those writes visible in onPostExecute, so the
     * callback reads the right id.
     */
    public int requestId;
    public int scenarioId;
    public int settingId;

    public ShowDescriptionTask(Callback callback, Object extra) {
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public final Object doInBackground(Object[] args) {
        // args holds Integers scenarioId, settingId and requestId in that order; requestId is only
        // set here. execute() hands over an Object[], so the elements are copied into an Integer[].
        Integer[] params = java.util.Arrays.copyOf(args, args.length, Integer[].class);
        this.scenarioId = params[0];
        this.settingId = params[1];
        this.requestId = params[2];
        ScenarioManager2 manager = ScenarioManager2.getInstance();
        Integer result = manager.loadScenarioSync(this.scenarioId, this.settingId);
        return result;
    }

    @Override
    public final void onPostExecute(Object value) {
        Integer result = (Integer) value;
        Callback cb = this.callback;
        if (cb != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("result", result);
            } catch (JSONException ignored) {
            }
            // Unlike the other bridge replies, this payload is a string, for example
            // "{\"result\":0}".
            cb.onResult(this.requestId, payload.toString(), true, this.extra);
        }

        int resultValue = result.intValue();
        // Only a result of 0 posts the event, and only after the callback has run.
        if (resultValue == 0) {
            NotificationCenter center = NotificationCenter.defaultCenter;
            int sId = this.scenarioId;
            int sgId = this.settingId;
            int pagerIndex = ScenarioDetailFragment.pagerId;
            Bundle extras = new Bundle();
            extras.putInt("scenarioId", sId);
            extras.putInt("settingId", sgId);
            String name = "jp.co.belsabex.hubea.event.show.service_description";
            center.postNotification(extras, name);
        }
    }
}
