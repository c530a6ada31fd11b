package app.bridge;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches notification preferences for all loaded scenarios and stores them as a map from scenario
 * id text to notification value. The file is written before the in-memory data, both under the
 * store lock. A malformed entry stops before either changes. Translations are refreshed whatever
 * the API returned.
 */
public final class ScenarioSaveTask
    implements Runnable
{
    @Override
    public final void run()
    {
        ScenarioPreferenceStore localScenarioPreferenceStore = ScenarioPreferenceStore.getInstance();

        Integer[] scenarioIds = ScenarioManager2.getInstance().getScenarioIds();

        JSONArray preferences = new JSONArray();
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

                        preferenceMap.put(Integer.toString(scenarioId), notificationBit);


                        i++;
                    }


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
}
