/*
 * Fetches notification preferences for every loaded scenario and stores them as a JSON object
 * keyed by scenario id, both in the preference store's file and in memory. It then refreshes i18n
 * ids and translations. FireScript does one script call: it loads the scenario's user data into
 * the request, calls BeaconWebApi.fireScript, and saves updated user data on success. It always
 * adds its result to a shared list and counts down a shared latch, so a caller waiting on the
 * latch can read one result per task.
 */
package app.bridge;

import java.io.File;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import app.beacon3.MessageOptions;
import app.geo.Timestamp;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import app.beacon3.BeaconEvent;
import app.geo.UuidValue;
import app.util.EventTypeMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScenarioSaveTask
    implements Runnable
{
    @Override
    public final void run()
    {
        ScenarioPreferenceStore localScenarioPreferenceStore = ScenarioPreferenceStore.getInstance();

        Integer[] scenarioIds = ScenarioManager2.getInstance().getScenarioIds();

        JSONArray preferences = new JSONArray();
        // preferences is filled by the call; any non-zero code skips the store update, and the
        // refresh at the end still runs.
        int fixApiCode = BeaconWebApi.getInstance().getScenarioPreferences(scenarioIds, preferences);

        if (fixApiCode == 0)
        {
            synchronized (localScenarioPreferenceStore)
            {
                try
                {
                    JSONObject preferenceMap = new JSONObject();
                    int i = 0;
                    while (i < preferences.length())
                    {
                        JSONObject scenarioJson = preferences.getJSONObject(i);

                        int scenarioId = scenarioJson.getInt("scenarioId");
                        int notificationBit = scenarioJson.getInt("notification");

                        // Example: an entry with scenarioId 12 and notification 1 becomes key "12"
                        // with value 1; a repeated id keeps the last value.
                        preferenceMap.put(Integer.toString(scenarioId), notificationBit);


                        i++;
                    }


                    // The file and the in-memory data change only after the whole array has
                    // parsed, so a JSONException leaves both as they were.
                    String text = preferenceMap.toString();

                    HubeaAppManager.writeFileText(text, (File) localScenarioPreferenceStore.file);

                    localScenarioPreferenceStore.data = preferenceMap;
                }
                catch (JSONException localJSONException) {}
            }
        }
        ScenarioManager2.getInstance().syncI18nIds();
        TranslationCache.getInstance().refreshTranslations();

    }

    public static final class FireScript implements Runnable {
        public final MessageOptions request;
        public final BeaconWebApi engine;
        public final int scenarioId;
        public final ScenarioInfo scenarioInfo;
        public final Map options;
        public final List results;
        public final CountDownLatch doneLatch;

        public FireScript(BeaconWebApi engine, MessageOptions request,
                              int userData, ScenarioInfo scenarioInfo,
                              HashMap otherApps, ArrayList results,
                              CountDownLatch doneLatch) {
            this.engine = engine;
            this.request = request;
            this.scenarioId = userData;
            this.scenarioInfo = scenarioInfo;
            this.options = otherApps;
            this.results = results;
            this.doneLatch = doneLatch;
        }

        @Override
        public void run() {
            // The value -10 is kept when anything throws before fireScript returns.
            int result = -10;
            try {
                String eventOrigin = (String) request.attributes.get("eventOrigin");

                // Load per-scenario user data
                request.userData =
                    ScenarioManager2.getInstance().loadUserData(AppConfig.context, scenarioId).data;

                AccountManager acctMgr = AccountManager.getInstance();
                BeaconEvent event = request.event;

                Timestamp timestamp = request.timestamp;
                Date date;
                synchronized (timestamp) {
                    date = new Date(timestamp.millis);
                }

                result = BeaconWebApi.fireScript(engine,
                    acctMgr.installId,
                    acctMgr.accessToken,
                    request.flags,
                    scenarioInfo.activeI18nId,
                    getUuid(event),
                    event.major, event.minor,
                    EventTypeMapper.toEventType(event.proximity),
                    request.targetCount,
                    event.accuracy, event.rssi,
                    request.enabled, date,
                    request.name, request.userData,
                    request.priority, request.extraBytes,
                    options, eventOrigin);

                // Save updated user data back
                if (result == 0) {
                    // On result 0 the options map is applied to the request before its user data
                    // is saved under the scenario id.
                    request.applyOptions(options);
                    saveUserData(request.userData);
                }
            } catch (Exception e) {
                // Failures keep the last result
            } finally {
                // Runs on every path, so each task adds exactly one result and releases the latch
                // once, even after an exception.
                results.add(result);
                doneLatch.countDown();
            }
        }

        /**
         * The uuid goes into the request without dashes.
         */
        private String getUuid(BeaconEvent event) {
            return UuidValue.stripDashes(event.uuid.toString());
        }

        /**
         * Saves a Base64 copy under key scenarioId in the private "SCENARIO_USER_DATA" preferences.
         * Base64.DEFAULT wraps lines. apply() writes in the background, and errors
         * are ignored.
         */
        private void saveUserData(byte[] data) {
            Context ctx = AppConfig.context;
            // The data is copied before encoding; a null array throws here, outside the try, and
            // run's catch then keeps result 0.
            byte[] clone = new byte[data.length];
            System.arraycopy(data, 0, clone, 0, clone.length);
            String encoded = new String(Base64.encode(clone, Base64.DEFAULT), StandardCharsets.UTF_8);
            try {
                SharedPreferences.Editor editor =
                    ctx.getSharedPreferences("SCENARIO_USER_DATA", 0).edit();
                editor.putString(String.valueOf(scenarioId), encoded);
                editor.apply();
            } catch (Throwable t) {
                // Ignore storage flush failures
            }
        }
    }
}
