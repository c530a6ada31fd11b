/*
 * Caches machine translations of scenario texts on disk, one JSON file per scenario inside a
 * per-language folder, plus an in-memory map of parsed files. refreshTranslations follows the
 * device language. It then calls saveTranslations for each scenario that has a setting name,
 * description or beacon action message marked as translated from another language, but only when
 * that scenario's file is absent or more than seven days old. saveTranslations groups those texts
 * by source language, sends each group to BeaconWebApi and writes the result. getCachedText maps a
 * setting or action id to its scenario, loads that file through the map and returns the matching
 * text.
 */
package app.bridge;

import android.text.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslationCache {
    /**
     * Holds the folder <AppConfig.appKey>/auto_translate/<languageCode>. It stays null when the
     * device language was empty at construction, and then saveTranslations and the refresh loop do
     * nothing and getCachedText returns null.
     */
    public File cacheDir = null;
    
    /**
     * The target language of every cached file. Each text's source language is compared with it
     * ignoring case, so texts already in this language are skipped.
     */
    public String languageCode = null;
    
    /**
     * Maps a scenario id (a boxed Integer) to the parsed JSONObject of its cache file.
     * getCachedText fills it lazily and refreshTranslations empties it.
     */
    public final HashMap objectCache = new HashMap();
    
    /**
     * Guards objectCache and the joint swap of languageCode and cacheDir in refreshTranslations;
     * other reads of those two fields take no lock.
     */
    public final Object lock = new Object();

    public TranslationCache() {
        // An empty language leaves languageCode and cacheDir null. refreshTranslations only
        // switches language when languageCode is already set, so such an instance stays without a
        // folder.
        String lang = HDKDeviceManager.getInstance().language;
        if (TextUtils.isEmpty(lang))
            return;

        languageCode = lang;
        cacheDir = new File(new File(AppConfig.appKey, "auto_translate"), languageCode);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public static TranslationCache instance = null;

    /**
     * Lazy singleton; the method is synchronized so that concurrent first calls build only one
     * instance.
     */
    public synchronized static TranslationCache getInstance() {
        if (instance == null) {
            instance = new TranslationCache();
        }
        return instance;
    }

    public final void refreshTranslations() {
    	synchronized (lock) {
    		// Dropping the parsed files forces getCachedText to reread them from disk, so text
    		// from a previous language folder is not served after the switch below.
    		objectCache.clear();
    	}

    	String newLanguage = HDKDeviceManager.getInstance().language;
    	synchronized (lock) {
    		// A null languageCode is never replaced here. A new language gets its own folder,
    		// created on demand, and the old folders stay in place.
    		if ((languageCode != null) && (!languageCode.equalsIgnoreCase(newLanguage))) {
    	        languageCode = newLanguage;
    	        cacheDir = new File(new File(AppConfig.appKey, "auto_translate"), languageCode);
    	        if (!cacheDir.exists()) {
    	            cacheDir.mkdirs();
    	        }    					
    		}
    	}
    	
        // Each field is read once into a local, so the scan below keeps one language and folder
        // even if another refresh changes the fields meanwhile.
        String lang = languageCode;
        File dir = cacheDir;
        if (!TextUtils.isEmpty(lang) && (dir != null)) {
        	ScenarioManager2 manager = ScenarioManager2.getInstance();
        	Integer[] scenarioIds = manager.getScenarioIds();
        	// Seven days in milliseconds is 604,800,000, which fits in int arithmetic; a file last
        	// modified before this point is rebuilt.
        	long expiredTime = new Date().getTime() - (7 * 24 * 60 * 60 * 1000);
        	for (int scenarioId : scenarioIds) {
        		ScenarioManager2.Scenario scenario = (ScenarioManager2.Scenario) manager.scenarios.get(scenarioId);
        		// Becomes true as soon as one text qualifies: its translated flag is set, its
        		// source language and text are both non-empty, and the source language differs
        		// from lang ignoring case. saveTranslations applies the same test when it collects
        		// texts.
        		boolean needsTranslate = false;
        		if ((scenario != null) && (scenario.settings != null)) {
        			for (ScenarioManager2.ScenarioSetting setting : scenario.settings) {
        				if (setting.nameTranslated &&
        					!TextUtils.isEmpty(setting.nameTranslateFrom) &&
        					!TextUtils.isEmpty(setting.name) &&
        					!setting. nameTranslateFrom.equalsIgnoreCase(lang)) {
        					needsTranslate = true;
        					break;
        				}
        				if (setting.descriptionTranslated &&
        					!TextUtils.isEmpty(setting.descriptionTranslateFrom) &&
        					!TextUtils.isEmpty(setting.description) &&
        					!setting. descriptionTranslateFrom.equalsIgnoreCase(lang)) {
        					needsTranslate = true;
        					break;
        				}
        				if (setting.beacons != null) {
        					for (ScenarioManager2.Beacon beacon : setting.beacons) {
        						if (beacon.actions != null) {
        							for (ScenarioManager2.BeaconAction action : beacon.actions) {
        								if (action.messageTranslated &&
        									!TextUtils.isEmpty(action.messageTranslateFrom) &&
        									!TextUtils.isEmpty(action.message) &&
        									!action.messageTranslateFrom.equalsIgnoreCase(lang)) {
        									needsTranslate = true;
        									break;
        								}
        							}
        							// This leaves the beacon loop once an action has qualified;
        							// the settings loop keeps running, but the flag stays true.
        							if (needsTranslate)
        								break;
        						}
        					}
        				}
        			}
        		}
        		if (needsTranslate) {
        			// Cache files are named by the decimal scenario id, e.g. scenario 42 is stored
        			// as <dir>/42.
        			File testFile = new File(dir, Integer.toString(scenarioId));
        			if (!testFile.exists() ||
        				(testFile.lastModified() < expiredTime)) {
        				try {
        					// Any exception is swallowed, so one failing scenario does not stop
        					// the loop over the rest.
        					saveTranslations(scenarioId);
        				} catch (Exception e) {
        				}
        			}
        		}
        	}
        }
    }

    public final void saveTranslations(int scenarioId) {
        // Returns without writing when there is no language or folder. The file is only written
        // after every language group has been translated successfully.
        String lang = languageCode;
        File dir = cacheDir;
        if (TextUtils.isEmpty(lang) || (dir == null))
            return;

        // Collect the texts to translate, grouped by their source language
        JSONObject rootObject = new JSONObject();
        // The resulting shape is {sourceLang: [{id, type, text}, ...]}. Type 1 is a setting name,
        // 2 a setting description and 3 an action message; setting entries carry settingId and
        // action entries carry actionId.
        ScenarioManager2.Scenario scenario = (ScenarioManager2.Scenario) ScenarioManager2.getInstance().scenarios.get(scenarioId);
        if (scenario != null) {
            List<ScenarioManager2.ScenarioSetting> settings = scenario.settings;
            if (settings != null) {
                // A JSONException stops the collection loop, but the groups already built are
                // still translated and written below.
                try {
                    for (ScenarioManager2.ScenarioSetting setting : settings) {
                        if (setting.nameTranslated &&
                            !TextUtils.isEmpty(setting.nameTranslateFrom) &&
                            !TextUtils.isEmpty(setting.name) &&
                            !setting.nameTranslateFrom.equalsIgnoreCase(lang)) {
                            // The group array is created on the first use of a source language.
                            // E.g. two English names and one Japanese message give the key en with
                            // 2 entries and the key ja with 1 entry.
                            JSONArray objectArray = rootObject.optJSONArray(setting.nameTranslateFrom);
                            if (objectArray == null) {
                                objectArray = new JSONArray();
                                rootObject.put(setting.nameTranslateFrom, objectArray);
                            }
                            objectArray.put(new JSONObject().put("id", setting.settingId).put("type", 1).put("text", setting.name));
                        }
                        if (setting.descriptionTranslated &&
                            !TextUtils.isEmpty(setting.descriptionTranslateFrom) &&
                            !TextUtils.isEmpty(setting.description) &&
                            !setting.descriptionTranslateFrom.equalsIgnoreCase(lang)) {
                            JSONArray objectArray = rootObject.optJSONArray(setting.descriptionTranslateFrom);
                            if (objectArray == null) {
                                objectArray = new JSONArray();
                                rootObject.put(setting.descriptionTranslateFrom, objectArray);
                            }
                            objectArray.put(new JSONObject().put("id", setting.settingId).put("type", 2).put("text", setting.description));
                        }
                        if (setting.beacons != null) {
                            for (ScenarioManager2.Beacon beacon : setting.beacons) {
                                if (beacon.actions != null) {
                                    for (ScenarioManager2.BeaconAction action : beacon.actions) {
                                        if (action.messageTranslated &&
                                            !TextUtils.isEmpty(action.messageTranslateFrom) &&
                                            !TextUtils.isEmpty(action.message) &&
                                            !action.messageTranslateFrom.equalsIgnoreCase(lang)) {
                                            JSONArray objectArray = rootObject.optJSONArray(action.messageTranslateFrom);
                                            if (objectArray == null) {
                                                objectArray = new JSONArray();
                                                rootObject.put(action.messageTranslateFrom, objectArray);
                                            }
                                            objectArray.put(new JSONObject().put("id", action.actionId).put("type", 3).put("text", action.message));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        // An empty object means nothing qualified or the scenario is unknown, so no request is
        // made and no file is written.
        if (rootObject.length() <= 0)
            rootObject = null;

        if (rootObject != null) {
            try {
                // Makes one translateTexts call per source language, from langKey into lang, which
                // fills textsDst index for index with textsSrc.
                for (Iterator i = rootObject.keys(); i.hasNext(); ) {
                    String langKey = (String) i.next();
                    JSONArray objectArray = rootObject.getJSONArray(langKey);
                    int n = objectArray.length();
                    String[] textsSrc = new String[n];
                    for (int j = 0; j < n; j++) {
                        JSONObject translationSource = objectArray.getJSONObject(j);
                        textsSrc[j] = translationSource.getString("text");
                    }
                    String[] textsDst = new String[n];
                    final int result = BeaconWebApi.getInstance().translateTexts(langKey, lang, textsSrc, textsDst);
                    // Any non-zero result abandons the whole scenario, including groups already
                    // translated, and writes no file. A later refreshTranslations tries again,
                    // because the file is still missing or old.
                    if (result != 0)
                        return;
                    for (int j = 0; j < n; j++) {
                        JSONObject translationSource = objectArray.getJSONObject(j);
                        // The source text is replaced in place, so the saved file holds only
                        // translated text keyed by id and type.
                        translationSource.put("text", textsDst[j]);
                    }
                }
                // objectCache is not touched here; a scenario already parsed there keeps its old
                // entries until refreshTranslations clears the map.
                HubeaAppManager.writeFileText(rootObject.toString(), new File(dir, Integer.toString(scenarioId)));
            } catch (JSONException e) {
            }
        }
    }

    public final String getCachedText(int id, int type) {
        String lang = languageCode;
        File dir = cacheDir;
        if (TextUtils.isEmpty(lang) || (dir == null))
            return null;

        ScenarioManager2 manager = ScenarioManager2.getInstance();
        // Stays 0 for an unknown type, or for an id missing from the manager's maps, and the
        // lookup then reads the file named 0.
        int scenarioId = 0;
        switch (type) {
        case 1:
        case 2:
        	// Locks the ScenarioManager2 instance while walking from the id up to its owning
        	// scenario.
        	synchronized (manager) {
        		ScenarioManager2.ScenarioSetting scenarioSetting = (ScenarioManager2.ScenarioSetting) manager.settings.get(id);
        		if (scenarioSetting != null)
        			scenarioId = scenarioSetting.scenario.scenarioId;
        	}
        	break;
        case 3:
        	synchronized (manager) {
        		ScenarioManager2.BeaconAction action = (ScenarioManager2.BeaconAction) manager.actions.get(id);
        		if (action != null)
        			scenarioId = action.beacon.setting.scenario.scenarioId;
        	}
        	break;
        }

        JSONObject rootObject;
        synchronized (lock) {
        	// A cache hit skips the disk. On a miss the file is read and parsed, and only a
        	// successful parse is stored, so a missing or broken file is read again on every call.
        	rootObject = (JSONObject) objectCache.get(scenarioId);
        }
        if (rootObject == null) {
        	String fileContents = HubeaAppManager.readFileText(new File(dir, Integer.toString(scenarioId)));
        	if (!TextUtils.isEmpty(fileContents)) {
        		try {
                    rootObject = new JSONObject(fileContents);
                    synchronized (lock) {
                    	objectCache.put(scenarioId, rootObject);
                    }
        		} catch (JSONException e) {
        		}
        	}
        }
        if (rootObject == null)
        	return null;

    	// A malformed group or entry ends the search, and the method returns null.
    	try {
            // Searches linearly across every language group for the first entry whose type and id
            // both match. E.g. type 3 with id 17 skips all name and description entries.
            for (Iterator i = rootObject.keys(); i.hasNext(); ) {
                String langKey = (String) i.next();
                JSONArray objectArray = rootObject.getJSONArray(langKey);
                if (objectArray != null) {
	                for (int n = 0; n < objectArray.length(); n++) {
	                	JSONObject object = objectArray.getJSONObject(n);
	                	if (object.getInt("type") != type)
	                		continue;
	                	if (object.getInt("id") != id)
	                		continue;
	                	// optString falls back to null when the entry has no text key.
	                	return object.optString("text", null);
	                }
              	}
            }
    	} catch (JSONException e) {
    	}
    	
    	return null;
    }
}
