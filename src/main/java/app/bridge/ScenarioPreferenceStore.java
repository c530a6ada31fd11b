/*
 * Keeps per-scenario notification modes in one JSONObject keyed by the scenario id as a string. It
 * is loaded once from "scenario_preference.json" and written back whole whenever a value changes.
 * Callers lock on the instance around every read or write of data.
 */
package app.bridge;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// シナリオ設定情報
public final class ScenarioPreferenceStore
{
	public static ScenarioPreferenceStore instance;
	
	// 設定データ（JSONObject）
	public Object data;
	// 設定ファイル（File）
	public Object file;
	
	public ScenarioPreferenceStore()
	{
		data = null;
		// The file sits in the directory named by AppConfig.appKey.
		file = new File(AppConfig.appKey, "scenario_preference.json");
	}
	
	
	/**
	 * Synchronized, so only one instance is created; a missing, empty or unparsable file yields an
	 * empty object.
	 */
	public static synchronized ScenarioPreferenceStore getInstance()
	{
		if (instance == null) {
			instance = new ScenarioPreferenceStore();
			
			String prefsText = HubeaAppManager.readFileText((File) instance.file);
			if (!TextUtils.isEmpty(prefsText)) {
				try {
					instance.data = new JSONObject(prefsText);
				} catch (JSONException e) {
				}
			}
			if (instance.data == null) {
				instance.data = new JSONObject();
			}
		}
		return instance;
	}
	
	// サーバ上に設定されているＩＤごとの設定値を読み込む
	public void syncNotification(int scenarioId)
	{
		Integer[] ids = new Integer[1];
		ids[0] = Integer.valueOf(scenarioId);

		// サーバから設定を読み込む
		JSONArray entries = new JSONArray();
		BeaconWebApi api = BeaconWebApi.getInstance();
		// Fills entries in place; only status 0 updates local data.
		int status = api.getScenarioPreferences(ids, entries);
		
		// ローカルの設定情報を更新する
		if (status == 0) {
			synchronized (this) {
				// 設定を読み出して更新する
				if (entries.length() > 0) {
					try {
						JSONObject entry = entries.getJSONObject(0);
						int notification = entry.getInt("notification");
						
						// The -100 default makes an absent key differ from any server value.
						int oldValue = ((JSONObject) data).optInt(Integer.toString(scenarioId), -100);
						if (oldValue != notification) {
							((JSONObject) data).put(Integer.toString(scenarioId), notification);
							HubeaAppManager.writeFileText(((JSONObject) data).toString(), (File) file);
						}
					} catch (JSONException ex) {
					}
				}
			}
		}
	}
}
