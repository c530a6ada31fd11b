/*
 * Keeps an in-memory catalogue of beacon scenarios and answers lookups against it. The scenarios
 * are parsed from JSON files kept one per scenario id in the app's "scenarios" directory. Parsing
 * builds a tree Scenario → ScenarioSetting → Beacon → BeaconAction, plus translations, sounds and
 * jm1 entries; settings, beacons, actions and jm1 entries hold a reference back to their parent,
 * and any child that fails to parse makes the whole scenario fail. registerScenario flattens that
 * tree into id-keyed maps, which the query methods read under the instance lock, while
 * scenarioI18nIds, loaded from and saved to shared preferences, records which translation is
 * active for each setting and action. saveAndApply writes a new scenario file, reloads it through
 * loadScenarioFile, merges refreshed translation ids and starts sound pre-downloads;
 * loadScenarioSync blocks its caller until a load task on the shared thread pool reports a result.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import app.geo.RawData;
import app.geo.Timestamp;
import app.localdata.LocalDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScenarioManager2 extends ManagerBase {
	/**
	 * One time-bounded setting of a scenario, with its beacons and optional sounds, translations
	 * and jm1 entries. Any key missing or null in the JSON leaves the default shown here, so
	 * startDate and endDate always hold a bound, minDate or maxDate at the least.
	 */
	public static final class ScenarioSetting {
		public int settingId, status;
		public String name=null;
		public boolean nameTranslated=false;
		public String nameTranslateFrom=null;
		public String description=null;
		public boolean descriptionTranslated=false;
		public String descriptionTranslateFrom=null;
		public String descriptionUrl=null;
		public boolean descriptionUrlTranslated=false;
		public Timestamp startDate=ScenarioManager2.minDate, endDate=ScenarioManager2.maxDate;
		public String iconUri=null;
		public List<SettingTranslation> translations=null;
		/**
		 * Never empty on a setting returned by parse. The translations, sounds and jm1Beacons
		 * lists stay null rather than empty when their JSON array is missing or has no elements.
		 */
		public List<Beacon> beacons;
		public List<Sound> sounds=null;
		public List<Jm1Beacon> jm1Beacons=null;
		public Scenario scenario;

		/**
		 * The comparison is strict and at whole-second precision, so a setting whose start equals
		 * the current second does not count as started yet; isEnded below compares the end the
		 * same way.
		 */
		public final boolean isStarted(Timestamp now) {
			return this.startDate.toSeconds()<now.toSeconds();
		}

		/**
		 * Only start dates are compared. Equal starts give false in both directions, so each
		 * caller keeps whichever candidate it met first in list order.
		 */
		public final boolean isNewerThan(ScenarioSetting other) {
			return this.startDate.toSeconds()>other.startDate.toSeconds();
		}

		public final boolean isEnded(Timestamp now) {
			return this.endDate.toSeconds()<now.toSeconds();
		}

		/**
		 * Returns null, which drops the whole setting and with it the enclosing scenario, when
		 * beacons is missing or empty, when settingId or settingStatus is absent or not an int, or
		 * when any beacon, translation, sound or jm1 entry fails to parse. A JSONException
		 * anywhere in the body ends up in the same null.
		 */
		public static ScenarioSetting parse(Scenario scenario,JSONObject object) {
			try {
				if(!object.has("beacons")||object.isNull("beacons")) return null;
				ScenarioSetting setting = new ScenarioSetting();
				setting.settingId=object.getInt("settingId");
				setting.status=object.getInt("settingStatus");
				if(object.has("settingName")&&!object.isNull("settingName")) {
					setting.name=object.getString("settingName");
				}
				// A field counts as translated only when its Translate value is above 0 and its
				// TranslateFrom key is present too; a positive flag with no source leaves
				// nameTranslated false. The description block below follows the same pairing,
				// while the URL flag needs only its own value.
				if(object.has("settingNameTranslate")&&!object.isNull("settingNameTranslate")
						&&object.getInt("settingNameTranslate")>0&&object.has("settingNameTranslateFrom")
						&&!object.isNull("settingNameTranslateFrom")) {
					setting.nameTranslated=true;
					setting.nameTranslateFrom=object.getString("settingNameTranslateFrom");
				}
				if(object.has("settingDescription")&&!object.isNull("settingDescription")) {
					setting.description=object.getString("settingDescription");
				}
				if(object.has("settingDescriptionTranslate")&&!object.isNull("settingDescriptionTranslate")
						&&object.getInt("settingDescriptionTranslate")>0
						&&object.has("settingDescriptionTranslateFrom")
						&&!object.isNull("settingDescriptionTranslateFrom")) {
					setting.descriptionTranslated=true;
					setting.descriptionTranslateFrom=object.getString("settingDescriptionTranslateFrom");
				}
				if(object.has("settingDescriptionUrl")&&!object.isNull("settingDescriptionUrl")) {
					setting.descriptionUrl=object.getString("settingDescriptionUrl");
				}
				if(object.has("settingDescriptionUrlTranslate")&&!object.isNull("settingDescriptionUrlTranslate")
						&&object.getInt("settingDescriptionUrlTranslate")>0) {
					setting.descriptionUrlTranslated=true;
				}
				// An unparsable date keeps the default bound instead of failing the setting.
				// dateFormat is non-lenient, so an out-of-range field, such as a 13th month, also
				// counts as unparsable. Dividing by 1000 truncates the milliseconds to whole
				// seconds.
				if(object.has("settingStartDate")&&!object.isNull("settingStartDate")) {
					try{
						setting.startDate=Timestamp.fromSeconds(dateFormat.parse(object.getString("settingStartDate")).getTime()/1000L);
					}catch(ParseException e){
					}
				}
				if(object.has("settingEndDate")&&!object.isNull("settingEndDate")) {
					try{
						setting.endDate=Timestamp.fromSeconds(dateFormat.parse(object.getString("settingEndDate")).getTime()/1000L);
					}catch(ParseException e){
					}
				}
				if(object.has("settingIconUri")&&!object.isNull("settingIconUri")) {
					setting.iconUri=object.getString("settingIconUri");
				}
				// getJSONArray throws if beacons is present but not an array; the catch below
				// turns that into a null setting.
				JSONArray beaconArray = object.getJSONArray("beacons");
				if(beaconArray.length()==0) return null;
				ArrayList<Beacon> beaconList = new ArrayList<Beacon>();
				// Counter for the jm1 loop further down. It starts at 0 and nothing else changes
				// it before that loop.
				int i=0;
				for(int j=0;j<beaconArray.length();j++) {
					Beacon beacon = ScenarioManager2.Beacon.parse(setting,beaconArray.getJSONObject(j));
					if(beacon==null) {
						beaconList.clear();
						return null;
					}
					beaconList.add(beacon);
				}
				setting.beacons=Collections.unmodifiableList(beaconList);
				if(object.has("i18ns")&&!object.isNull("i18ns")) {
					JSONArray translationArray = object.getJSONArray("i18ns");
					if(translationArray.length()>0) {
						ArrayList<SettingTranslation> translationList = new ArrayList<SettingTranslation>();
						for(int j=0;j<translationArray.length();j++) {
							SettingTranslation translation = SettingTranslation.parse(translationArray.getJSONObject(j));
							if(translation==null) {
								translationList.clear();
								return null;
							}
							translationList.add(translation);
						}
						setting.translations=Collections.unmodifiableList(translationList);
					}
				}
				if(object.has("sounds")&&!object.isNull("sounds")) {
					JSONArray soundArray = object.getJSONArray("sounds");
					if(soundArray.length()>0) {
						ArrayList<Sound> soundList = new ArrayList<Sound>();
						for(int j=0;j<soundArray.length();j++) {
							// Each sound needs soundUri. Its index is its position in this array,
							// and that is the number the soundIndex of actions and translations
							// refers to in getActionSummary.
							JSONObject soundObject = soundArray.getJSONObject(j);
							Sound sound;
							try{
								sound=new Sound();
								sound.uri=soundObject.getString("soundUri");
								if(soundObject.has("mimeType")&&!soundObject.isNull("mimeType")) {
									sound.mimeType=soundObject.getString("mimeType");
								}
								sound.index=j;
							}catch(JSONException e){
								sound=null;
							}
							if(sound==null) {
								soundList.clear();
								return null;
							}
							soundList.add(sound);
						}
						setting.sounds=Collections.unmodifiableList(soundList);
					}
				}
				if(object.has("jm1s")&&!object.isNull("jm1s")) {
					JSONArray jm1Array = object.getJSONArray("jm1s");
					if(jm1Array.length()>0) {
						ArrayList<Jm1Beacon> jm1List = new ArrayList<Jm1Beacon>();
						// Every jm1 entry must parse. One bad entry returns null for the setting,
						// just as a bad beacon or sound does.
						for(;i<jm1Array.length();i++) {
							Jm1Beacon jm1Beacon = ScenarioManager2.Jm1Beacon.parse(setting,jm1Array.getJSONObject(i));
							if(jm1Beacon==null) {
								jm1List.clear();
								return null;
							}
							jm1List.add(jm1Beacon);
						}
						setting.jm1Beacons=Collections.unmodifiableList(jm1List);
					}
				}
				// The back reference is set last, after every child has parsed, so a rejected
				// setting never becomes reachable from the scenario.
				setting.scenario=scenario;
				return setting;
			}catch(JSONException e){
			}
			return null;
		}
	}
	/**
	 * Top-level parsed scenario. The initializer gives endDate the maxDate default before parse
	 * may overwrite it, and parse fills settings with at least one entry.
	 */
	public static final class Scenario {
		public int scenarioId, version, status, type;
		public Timestamp endDate;
		public List<ScenarioSetting> settings;
		{
			endDate=ScenarioManager2.maxDate;
			settings=null;
		}

		public final boolean isExpired(Timestamp now) {
			return this.endDate.toSeconds()<now.toSeconds();
		}

		/**
		 * Returns the first usable setting whose status is 1. Without one, it keeps the first
		 * usable setting and replaces it only with a later one that has started and starts later.
		 * Usable means a status other than 3 and not ended, inside a scenario that is itself not
		 * status 3 and not expired. Example at now=300: A(status 2, start 100) becomes found;
		 * B(status 2, start 200) has started and is newer, so B wins; C(status 2, start 400) has
		 * not started, so B stays. The first candidate is taken even if it has not started.
		 */
		public final ScenarioSetting findSetting(Timestamp now) {
			if(this.settings==null) return null;
			ScenarioSetting found = null;
			if(this.status!=3&&!this.isExpired(now)) {
				for(ScenarioSetting setting : this.settings) {
					int status=setting.status;
					if(status!=3&&!setting.isEnded(now)) {
						if(status==1) return setting;
						if(found!=null&&(!setting.isStarted(now)||!setting.isNewerThan(found))) continue;
						found=setting;
					}
				}
			}
			return found;
		}

		// Settings that are not active are only taken for scenario types 2 to 4, for announced or
		// flagged scenarios, or when the zone cache knows the setting.
		public final ScenarioSetting findActiveSetting(Timestamp now) {
			// Follows the same rules as findSetting, with one extra gate. A candidate without
			// status 1 is skipped when the scenario type is outside 2 to 4, the scenario is
			// neither announced nor flagged, and ZoneInfoCache maps the setting id to 0. The gate,
			// announced ids and flags are worked out once per call, before the loop over settings.
			if(this.settings==null) return null;
			ScenarioSetting found = null;
			if(this.status!=3&&!this.isExpired(now)) {
				int t=this.type;
				int flagged=0;
				int typeAllowed = t!=2&&t!=3&&t!=4 ? 0 : 1;
				// Announced ids are stored as one comma-separated string. Integer.decode also
				// accepts hex and octal prefixes, and any entry that is not a number throws
				// NumberFormatException out of this method.
				String announced = AnnounceStore.getInstance().prefs.getString("scenario_ids_announce_beacon",null);
				List<Integer> announcedIds;
				if(TextUtils.isEmpty(announced)) {
					announcedIds=new ArrayList<Integer>();
				} else {
					ArrayList<Integer> arrayList=new ArrayList<Integer>();
					String[] strings=announced.split(",");
					for(String s : strings) {
						arrayList.add(Integer.decode(s));
					}
					announcedIds=arrayList;
				}
				boolean isAnnounced=announcedIds.contains(this.scenarioId);
				// AppConfig.flags lists scenario ids. A null or empty array leaves flagged at 0.
				int[] flags = AppConfig.flags;
				if(flags!=null&&flags.length>0) {
					for(int flag : flags) {
						if(this.scenarioId==flag) {
							flagged=1;
							break;
						}
					}
				}
				for(ScenarioSetting setting : this.settings) {
					int status=setting.status;
					if(status!=3&&!setting.isEnded(now)) {
						if(status==1) return setting;
						// && binds tighter than ||, so a candidate is skipped either when the
						// whole type/announce/flag/zone gate holds, or when an earlier pick exists
						// and this one has not started or is not newer.
						if(typeAllowed==0&&!isAnnounced&&flagged==0&&ZoneInfoCache.getInstance().getScenarioId(setting.settingId)==0
								||found!=null&&(!setting.isStarted(now)||!setting.isNewerThan(found))) {
							continue;
						}
						found=setting;
					}
				}
			}
			return found;
		}

		/**
		 * Synchronized on the Scenario class, so parses run one at a time; the nested setting
		 * parses share the same dateFormat under that lock.
		 */
		public static synchronized Scenario parse(JSONObject object) {
			try{
				// A scenario needs a non-empty settings array plus int scenarioId,
				// scenarioVersion, scenarioStatus and scenarioType; otherwise parse returns null
				// and loadScenarioFile deletes the file.
				if(!object.has("settings")||object.isNull("settings")) return null;
				JSONArray settingArray = object.getJSONArray("settings");
				if(settingArray.length()==0) return null;
				Scenario scenario = new Scenario();
				scenario.scenarioId=object.getInt("scenarioId");
				scenario.version=object.getInt("scenarioVersion");
				scenario.status=object.getInt("scenarioStatus");
				scenario.type=object.getInt("scenarioType");
				if(object.has("scenarioStartDate")&&!object.isNull("scenarioStartDate")) {
					try{
						long startSeconds=dateFormat.parse(object.getString("scenarioStartDate")).getTime()/1000L;
					}catch(ParseException e){
					}
				}
				// As with settings, an unparsable end date keeps maxDate.
				if(object.has("scenarioEndDate")&&!object.isNull("scenarioEndDate")) {
					try{
						scenario.endDate=Timestamp.fromSeconds(dateFormat.parse(object.getString("scenarioEndDate")).getTime()/1000L);
					}catch(ParseException e){
					}
				}
				// All or nothing: one setting that fails to parse discards the ones already parsed
				// and returns null.
				ArrayList<ScenarioSetting> settingList = new ArrayList<ScenarioSetting>();
				for(int i=0;i<settingArray.length();i++) {
					ScenarioSetting setting = ScenarioManager2.ScenarioSetting.parse(scenario,settingArray.getJSONObject(i));
					if(setting==null) {
						settingList.clear();
						return null;
					}
					settingList.add(setting);
				}
				scenario.settings=Collections.unmodifiableList(settingList);
				Context context = AppConfig.context;
				ArrayList<String> texts = new ArrayList<String>();
				ArrayList<String> translateFroms = new ArrayList<String>();
				for(ScenarioSetting setting : scenario.settings) {
					if(setting.nameTranslated) {
						String name = setting.name;
						if(!TextUtils.isEmpty(name)&&!texts.contains(name)) {
							texts.add(name);
							translateFroms.add(setting.nameTranslateFrom);
						}
					}
					if(setting.descriptionTranslated) {
						String description = setting.description;
						if(!TextUtils.isEmpty(description)&&texts.contains(description)) {
							texts.add(description);
							translateFroms.add(setting.descriptionTranslateFrom);
						}
					}
					Iterator<Beacon> iterator=setting.beacons.iterator();
					while(iterator.hasNext()) {
						for(BeaconAction action : iterator.next().actions) {
							if(action.messageTranslated) {
								String message = action.message;
								if(!TextUtils.isEmpty(message)&&!texts.contains(message)) {
									texts.add(message);
									translateFroms.add(action.messageTranslateFrom);
								}
							}
						}
					}
				}
				return scenario;
			}catch(JSONException e){
			}
			return null;
		}
	}

	/**
	 * Per-locale replacement values for one action. soundIndex -1 and a null or empty uri or
	 * message make getActionSummary fall back to the action's own values.
	 */
	public static final class ActionTranslation {
		public int i18nId;
		public String uri=null;
		public String message=null;
		public int soundIndex=-1;
		public boolean uriDirectAccess=false;

		/**
		 * Only i18nId is required. When it is missing or not an int, parse returns null, and
		 * BeaconAction.parse then rejects the whole action.
		 */
		public static ActionTranslation parse(JSONObject object) {
			try {
				ActionTranslation translation = new ActionTranslation();
				translation.i18nId = object.getInt("i18nId");
				if(object.has("locale")&&!object.isNull("locale")) {
					object.getString("locale");
				}
				if(object.has("uri")&&!object.isNull("uri")) {
					translation.uri=object.getString("uri");
				}
				if(object.has("message")&&!object.isNull("message")) {
					translation.message=object.getString("message");
				}
				if(object.has("soundIndex")&&!object.isNull("soundIndex")) {
					translation.soundIndex=object.getInt("soundIndex");
				}
				if(object.has("uriDirectAccess")&&!object.isNull("uriDirectAccess")) {
					translation.uriDirectAccess=object.getInt("uriDirectAccess")>0;
				}
				return translation;
			}catch(JSONException e){
				return null;
			}
		}
	}

	/**
	 * One trigger rule of a beacon. Each key missing or null in the JSON keeps the default here:
	 * proximity and direction 1, major and minor -1, no time window (both 0), foreground,
	 * background, enterTimeout and uriInAppView true, and every other flag false.
	 */
	public static final class BeaconAction {
		public Beacon beacon;
		public int actionId;
		public int proximity=1;
		public int direction=1;
		public int major=-1;
		public int minor=-1;
		public int startTime=0;
		public int endTime=0;
		public int ignoreInterval=0;
		public boolean foreground=true;
		public boolean background=true;
		public boolean enterTimeout=true;
		public boolean legitimateness=false;
		public boolean monoFocusMode=false;
		public boolean mugenRanging=false;
		public boolean needServerProc=false;
		public boolean fireWithStandalone=false;
		public boolean recordLocalLog=false;
		public boolean needWebAuth=false;
		public boolean fireLogDelay=false;
		public boolean uriDirectAccess=false;
		public String uri=null;
		public boolean uriInAppView=true;
		public boolean withActivityAppView=false;
		public boolean uriSilent=false;
		public String message=null;
		public boolean messageTranslated=false;
		public String messageTranslateFrom=null;
		public int soundIndex=-1;
		public int soundPlayType=0;
		public List<ActionTranslation> translations=null;
		public int belsabexNotificationType=-1;
		public String fireTargets=null;
		public String ignoreTargets=null;
		public String belsabexNotificationDecryptUri=null;

		/**
		 * Only actionId is required. Each boolean arrives as an int and becomes true only when it
		 * is above 0, so 0 and negative values both read as false.
		 */
		public static BeaconAction parse(Beacon beacon, JSONObject object) {
			try {
				BeaconAction action = new BeaconAction();
				action.actionId=object.getInt("actionId");
				if(object.has("proximity")&&!object.isNull("proximity")) {
					action.proximity=object.getInt("proximity");
				}
				if(object.has("direction")&&!object.isNull("direction")) {
					action.direction=object.getInt("direction");
				}
				if(object.has("major")&&!object.isNull("major")) {
					action.major=object.getInt("major");
				}
				if(object.has("minor")&&!object.isNull("minor")) {
					action.minor=object.getInt("minor");
				}
				// The time window is taken only when both ends are present, so a lone startTime or
				// endTime leaves both at 0. A part that is not a number throws
				// NumberFormatException from parseTimeOfDay, which the JSONException catch does
				// not take.
				if(object.has("startTime")&&!object.isNull("startTime")&&object.has("endTime")
						&&!object.isNull("endTime")) {
					action.startTime=ScenarioManager2.parseTimeOfDay(object.getString("startTime"));
					action.endTime=ScenarioManager2.parseTimeOfDay(object.getString("endTime"));
				}
				if(object.has("ignoreInterval")&&!object.isNull("ignoreInterval")) {
					action.ignoreInterval=object.getInt("ignoreInterval");
				}
				int i=0;
				if(object.has("foreground")&&!object.isNull("foreground")) {
					action.foreground=object.getInt("foreground")>0;
				}
				if(object.has("background")&&!object.isNull("background")) {
					action.background=object.getInt("background")>0;
				}
				if(object.has("enterTimeout")&&!object.isNull("enterTimeout")) {
					action.enterTimeout=object.getInt("enterTimeout")>0;
				}
				if(object.has("legitimateness")&&!object.isNull("legitimateness")) {
					action.legitimateness=object.getInt("legitimateness")>0;
				}
				if(object.has("monoFocusMode")&&!object.isNull("monoFocusMode")) {
					action.monoFocusMode=object.getInt("monoFocusMode")>0;
				}
				if(object.has("mugenRanging")&&!object.isNull("mugenRanging")) {
					action.mugenRanging=object.getInt("mugenRanging")>0;
				}
				if(object.has("needServerProc")&&!object.isNull("needServerProc")) {
					action.needServerProc=object.getInt("needServerProc")>0;
				}
				if(object.has("fireWithStandalone")&&!object.isNull("fireWithStandalone")) {
					action.fireWithStandalone=object.getInt("fireWithStandalone")>0;
				}
				if(object.has("recordLocalLog")&&!object.isNull("recordLocalLog")) {
					action.recordLocalLog=object.getInt("recordLocalLog")>0;
				}
				if(object.has("needWebAuth")&&!object.isNull("needWebAuth")) {
					action.needWebAuth=object.getInt("needWebAuth")>0;
				}
				if(object.has("fireLogDelay")&&!object.isNull("fireLogDelay")) {
					action.fireLogDelay=object.getInt("fireLogDelay")>0;
				}
				if(object.has("uriDirectAccess")&&!object.isNull("uriDirectAccess")) {
					action.uriDirectAccess=object.getInt("uriDirectAccess")>0;
				}
				if(object.has("locale")&&!object.isNull("locale")) {
					object.getString("locale");
				}
				if(object.has("uri")&&!object.isNull("uri")) {
					action.uri=object.getString("uri");
				}
				if(object.has("uriInAppView")&&!object.isNull("uriInAppView")) {
					action.uriInAppView=object.getInt("uriInAppView")>0;
				}
				if(object.has("withActivityAppView")&&!object.isNull("withActivityAppView")) {
					action.withActivityAppView=object.getInt("withActivityAppView")>0;
				}
				if(object.has("uriSilent")&&!object.isNull("uriSilent")) {
					action.uriSilent=object.getInt("uriSilent")>0;
				}
				if(object.has("uriTranslate")&&!object.isNull("uriTranslate")) {
					object.getInt("uriTranslate");
				}
				if(object.has("message")&&!object.isNull("message")) {
					action.message=object.getString("message");
				}
				if(object.has("messageTranslate")&&!object.isNull("messageTranslate")
						&&object.getInt("messageTranslate")>0&&object.has("messageTranslateFrom")
						&&!object.isNull("messageTranslateFrom")) {
					action.messageTranslated=true;
					action.messageTranslateFrom=object.getString("messageTranslateFrom");
				}
				if(object.has("soundIndex")&&!object.isNull("soundIndex")) {
					action.soundIndex=object.getInt("soundIndex");
				}
				if(object.has("soundPlayType")&&!object.isNull("soundPlayType")) {
					action.soundPlayType=object.getInt("soundPlayType");
				}
				// Any translation without a usable i18nId rejects the whole action, which in turn
				// rejects its beacon, setting and scenario.
				if(object.has("i18ns")&&!object.isNull("i18ns")) {
					JSONArray translationArray = object.getJSONArray("i18ns");
					if(translationArray!=null&&translationArray.length()>0) {
						ArrayList<ActionTranslation> translationList = new ArrayList<ActionTranslation>();
						for(;i<translationArray.length();i++) {
							ActionTranslation translation = ActionTranslation.parse(translationArray.getJSONObject(i));
							if(translation==null) {
								translationList.clear();
								return null;
							}
							translationList.add(translation);
						}
						action.translations=Collections.unmodifiableList(translationList);
					}
				}
				if(object.has("belsabexNotificationType")&&!object.isNull("belsabexNotificationType")) {
					action.belsabexNotificationType=object.getInt("belsabexNotificationType");
				}
				if(object.has("fireTargets")&&!object.isNull("fireTargets")) {
					action.fireTargets=object.getString("fireTargets");
				}
				if(object.has("ignoreTargets")&&!object.isNull("ignoreTargets")) {
					action.ignoreTargets=object.getString("ignoreTargets");
				}
				if(object.has("belsabexNotificationDecryptUri")&&!object.isNull("belsabexNotificationDecryptUri")) {
					action.belsabexNotificationDecryptUri=object.getString("belsabexNotificationDecryptUri");
				}
				// The back reference lets getSettingForAction, syncI18nIds and getActionSummary
				// climb from an action to its setting.
				action.beacon=beacon;
				return action;
			}catch(JSONException e){
				return null;
			}
		}
	}

	/**
	 * A physical beacon inside a setting. major and minor stay -1 and uuid stays null when the
	 * JSON omits them.
	 */
	public static final class Beacon {
		public int beaconId;
		public List<BeaconAction> actions;
		public ScenarioSetting setting;
		public String uuid=null;
		public int major=-1;
		public int minor=-1;
		public boolean monoFocusMode=false;
		public boolean mugenRanging=false;
		public int belsabexNotificationIndex=-1;

		/**
		 * Needs a non-empty actions array and an int beaconId. Like the other parsers, it returns
		 * null when any action fails.
		 */
		public static Beacon parse(ScenarioSetting setting, JSONObject object) {
			try {
				if(!object.has("actions")||object.isNull("actions")) return null;
				JSONArray actionArray = object.getJSONArray("actions");
				if(actionArray.length()==0) return null;
				Beacon beacon = new Beacon();
				beacon.beaconId=object.getInt("beaconId");
				if(object.has("uuid")&&!object.isNull("uuid")) {
					beacon.uuid=object.getString("uuid");
				}
				if(object.has("major")&&!object.isNull("major")) {
					beacon.major=object.getInt("major");
				}
				if(object.has("minor")&&!object.isNull("minor")) {
					beacon.minor=object.getInt("minor");
				}
				if(object.has("monoFocusMode")&&!object.isNull("monoFocusMode")) {
					beacon.monoFocusMode=object.getInt("monoFocusMode")>0;
				}
				if(object.has("mugenRanging")&&!object.isNull("mugenRanging")) {
					beacon.mugenRanging=object.getInt("mugenRanging")>0;
				}
				if(object.has("belsabexNotificationIndex")&&!object.isNull("belsabexNotificationIndex")) {
					beacon.belsabexNotificationIndex=object.getInt("belsabexNotificationIndex");
				}
				ArrayList<BeaconAction> actionList = new ArrayList<BeaconAction>();
				for(int i=0;i<actionArray.length();i++) {
					BeaconAction action = ScenarioManager2.BeaconAction.parse(beacon,actionArray.getJSONObject(i));
					if(action==null) {
						actionList.clear();
						return null;
					}
					actionList.add(action);
				}
				beacon.actions=Collections.unmodifiableList(actionList);
				beacon.setting=setting;
				return beacon;
			}catch(JSONException e){
			}
			return null;
		}
	}
	/**
	 * Immutable copy of a beacon's identifying and mode fields, returned by getBeaconInfo and
	 * getBeaconsForSetting so that callers do not get the parsed Beacon.
	 */
	public static final class BeaconInfo {
		public final int id;
		public final String uuid;
		public final int major;
		public final int minor;
		public final boolean monoFocusMode;
		public final boolean mugenRanging;
		public final int belsabexNotificationIndex;
		public BeaconInfo(int id,String uuid,int major,int minor,boolean monoFocusMode,boolean mugenRanging,int belsabexNotificationIndex) {
			this.id=id;
			this.uuid=uuid;
			this.major=major;
			this.minor=minor;
			this.monoFocusMode=monoFocusMode;
			this.mugenRanging=mugenRanging;
			this.belsabexNotificationIndex=belsabexNotificationIndex;
		}
	}
	/**
	 * Result of findJm1Beacon. scenarioId is copied from the jm1 entry, so it is 0 when that entry
	 * had no scenarioId, while settingId comes from the owning setting.
	 */
	public static final class BeaconMatch {
		public final String uuid;
		public final int major;
		public final int minor;
		public final int scenarioId;
		public final int settingId;
		public BeaconMatch(String uuid,int major,int minor,int scenarioId,int settingId) {
			this.uuid=uuid;
			this.major=major;
			this.minor=minor;
			this.scenarioId=scenarioId;
			this.settingId=settingId;
		}
	}
	/**
	 * Localized replacements for a setting's texts and icon. getSetting passes them next to the
	 * base values, leaving null wherever the translation has no value.
	 */
	public static final class SettingTranslation {
		public int i18nId;
		public String name=null;
		public String description=null;
		public String descriptionUrl=null;
		public String iconUri=null;

		public static SettingTranslation parse(JSONObject object) {
			try {
				SettingTranslation translation = new SettingTranslation();
				translation.i18nId = object.getInt("i18nId");
				if(object.has("locale")&&!object.isNull("locale")) {
					object.getString("locale");
				}
				if(object.has("settingName")&&!object.isNull("settingName")) {
					translation.name=object.getString("settingName");
				}
				if(object.has("settingDescription")&&!object.isNull("settingDescription")) {
					translation.description=object.getString("settingDescription");
				}
				if(object.has("settingDescriptionUrl")&&!object.isNull("settingDescriptionUrl")) {
					translation.descriptionUrl=object.getString("settingDescriptionUrl");
				}
				if(object.has("settingIconUri")&&!object.isNull("settingIconUri")) {
					translation.iconUri=object.getString("settingIconUri");
				}
				return translation;
			}catch(JSONException e){
				return null;
			}
		}
	}
	/**
	 * uri is required, and index is the sound's position in the setting's sounds array.
	 */
	public static final class Sound {
		public String uri;
		public int index;
		public String mimeType=null;
	}
	public static final class Jm1Beacon {
		public String jm1ProductCode;
		public String uuid;
		public int major;
		public int minor;
		public ScenarioSetting setting;
		public int scenarioId=0;

		/**
		 * jm1ProductCode, uuid, major and minor are all required. A missing or mistyped key
		 * returns null, which rejects the setting.
		 */
		public static Jm1Beacon parse(ScenarioSetting setting, JSONObject object) {
			try{
				Jm1Beacon jm1Beacon = new Jm1Beacon();
				jm1Beacon.jm1ProductCode=object.getString("jm1ProductCode");
				jm1Beacon.uuid=object.getString("uuid");
				jm1Beacon.major=object.getInt("major");
				jm1Beacon.minor=object.getInt("minor");
				// Only the presence of the key is checked, so a scenarioId that is present but
				// null makes getInt throw, and parse returns null instead of keeping 0.
				if(object.has("scenarioId")) jm1Beacon.scenarioId=object.getInt("scenarioId");
				jm1Beacon.setting=setting;
				return jm1Beacon;
			}catch(JSONException e){
				return null;
			}
		}
	}
	/**
	 * In saveAndApply, id is the scenario id and result is 0 on success or -10 when writing the
	 * file failed; loadScenarioSync stores result in lastResult.
	 */
	public interface ResultListener {
		void onResult(int id,int result);
	}

	/**
	 * Created lazily by getInstance, whose constructor loads every stored scenario file.
	 */
	public static ScenarioManager2 instance;
	/**
	 * One shared, non-lenient formatter for every date in the scenario JSON. The parses in this
	 * class go through Scenario.parse, whose class lock keeps them from running concurrently.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Bounds given to settings and scenarios whose JSON has no usable start or end date. They are
	 * set once in the static initializer.
	 */
	public static final Timestamp minDate;
	public static final Timestamp maxDate;
	/**
	 * Two worker threads for the load tasks that loadScenarioSync submits.
	 */
	public static final ExecutorService threadPool;
	/**
	 * Written by the listener in loadScenarioSync just before it releases the semaphore. The
	 * release/acquire pair lets the waiting caller see the written value.
	 */
	public int lastResult;
	/**
	 * Flat indexes over every registered scenario, keyed by id. Entries with an id already present
	 * replace the earlier ones. They are read and written only inside synchronized(this) blocks.
	 */
	public final HashMap<Integer,Scenario> scenarios = new HashMap<Integer,Scenario>();
	public final HashMap<Integer,ScenarioSetting> settings = new HashMap<Integer,ScenarioSetting>();
	public final HashMap<Integer,SettingTranslation> settingTranslations = new HashMap<Integer,SettingTranslation>();
	public final HashMap<Integer,Beacon> beacons = new HashMap<Integer,Beacon>();
	public final HashMap<Integer,BeaconAction> actions = new HashMap<Integer,BeaconAction>();
	public final HashMap<Integer,ActionTranslation> actionTranslations = new HashMap<Integer,ActionTranslation>();
	/**
	 * One permit. loadScenarioSync takes it once to run requests one at a time, then waits on it a
	 * second time for the result.
	 */
	public final Semaphore semaphore = new Semaphore(1);
	/**
	 * Array of objects, each with settingId, an optional activeI18nId, and beacons→actions entries
	 * that carry actionId and an optional activeI18nId. It is the source of the active translation
	 * ids and is saved under "scenario_i18n_ids".
	 */
	public JSONArray scenarioI18nIds;
	static {
		// Non-lenient parsing makes out-of-range fields throw ParseException instead of rolling
		// over into the next month or year.
		dateFormat.setLenient(false);
		Timestamp min = null;
		try {
			min = Timestamp.fromSeconds(dateFormat.parse("2014-07-01 00:00:00").getTime() / 1000L);
		}catch(ParseException e){
		}
		minDate = min;
		Timestamp max = null;
		try {
			max = Timestamp.fromSeconds(dateFormat.parse("4000-01-01 00:00:00").getTime() / 1000L);
		}catch(ParseException e) {
		}
		maxDate = max;
		threadPool = Executors.newFixedThreadPool(2);
	}
	/**
	 * Loads every file in the scenarios directory, then restores the translation-id array from
	 * preferences. A stored value that is not valid JSON is removed and replaced by an empty
	 * array, so scenarioI18nIds is never null after construction.
	 */
	public ScenarioManager2() {
		Context context = AppConfig.context;
		int i=0;
		// Each file name is taken as a decimal scenario id; a name that is not a number throws
		// NumberFormatException out of the constructor.
		String[] fileNames = context.getDir("scenarios",0).list();
		if(fileNames.length>0) {
			int count = fileNames.length;
			for(;i<count;i++) {
				this.loadScenarioFile(Integer.parseInt(fileNames[i]));
			}
		}
		SharedPreferences prefs = AnnounceStore.getInstance().prefs;
		JSONArray ids=null;
		String json = prefs.getString("scenario_i18n_ids",null);
		if(json!=null) {
			try {
				ids = new JSONArray(json);
			}catch(JSONException e){
				prefs.edit().remove("scenario_i18n_ids").apply();
			}
		}
		this.scenarioI18nIds = ids;
		if(ids==null) {
			this.scenarioI18nIds = new JSONArray();
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls construct exactly one instance and load
	 * the files only once.
	 */
	public static synchronized ScenarioManager2 getInstance() {
		if(instance==null) instance=new ScenarioManager2();
		return instance;
	}

	/**
	 * Keyed by the id given to registerScenario, which for loaded files is the file name.
	 */
	public final boolean hasScenario(int scenarioId) {
		synchronized(this) {
			return this.scenarios.containsKey(scenarioId);
		}
	}

	public final boolean hasSetting(int settingId) {
		synchronized(this) {
			return this.settings.containsKey(settingId);
		}
	}

	// 0 when the action has no active translation, -1 when it is not found.
	public final int getActiveI18nIdForAction(int actionId) {
		// Walks the whole array, settings, then beacons, then actions, and returns for the first
		// actionId match. A matching action without activeI18nId gives 0, and a JSON error while
		// walking also gives -1.
		synchronized(this) {
			try {
				for(int i=0;i<this.scenarioI18nIds.length();i++) {
					JSONObject settingObject = this.scenarioI18nIds.getJSONObject(i);
					if(settingObject.has("beacons")&&!settingObject.isNull("beacons")) {
						JSONArray beaconArray = settingObject.getJSONArray("beacons");
						for(int j=0;j<beaconArray.length();j++) {
							JSONObject beaconObject = beaconArray.getJSONObject(j);
							if(beaconObject.has("actions")&&!beaconObject.isNull("actions")) {
								JSONArray actionArray = beaconObject.getJSONArray("actions");
								for(int k=0;k<actionArray.length();k++) {
									JSONObject actionObject = actionArray.getJSONObject(k);
									if(actionObject.getInt("actionId")==actionId) {
										if(actionObject.has("activeI18nId")&&!actionObject.isNull("activeI18nId")) {
											return actionObject.getInt("activeI18nId");
										}
										return 0;
									}
								}
							}
						}
					}
				}
				return -1;
			}catch(JSONException e){
				return -1;
			}
		}
	}

	// 0 when the setting has no active translation, -1 when it is not found.
	public final int getActiveI18nIdForSetting(int settingId) {
		// Returns for the first entry with a matching settingId. An entry without a settingId
		// throws JSONException and ends the search with -1, even if a later entry would have
		// matched.
		synchronized(this) {
			try{
				for(int i=0;i<this.scenarioI18nIds.length();i++) {
					JSONObject settingObject = this.scenarioI18nIds.getJSONObject(i);
					if(settingObject.getInt("settingId")==settingId) {
						if(!settingObject.has("activeI18nId")||settingObject.isNull("activeI18nId")) {
							return 0;
						}
						return settingObject.getInt("activeI18nId");
					}
				}
				return -1;
			}catch(JSONException e){
				return -1;
			}
		}
	}

	/**
	 * Only scenarios of type 3 are searched, each through its findActiveSetting. The first jm1
	 * entry with an equal product code wins, and scenarios are visited in HashMap order.
	 * productCode must not be null.
	 */
	public final BeaconMatch findJm1Beacon(String productCode) {
		synchronized(this) {
			Timestamp now = new Timestamp();
			for(Scenario scenario : this.scenarios.values()) {
				if(scenario.type != 3) continue;
				ScenarioSetting setting=scenario.findActiveSetting(now);
				if(setting==null) continue;
				List<Jm1Beacon> jm1Beacons = setting.jm1Beacons;
				if(jm1Beacons==null) continue;
				for(Jm1Beacon jm1Beacon : jm1Beacons) {
					if(productCode.equals(jm1Beacon.jm1ProductCode)) {
						return new BeaconMatch(jm1Beacon.uuid,jm1Beacon.major,jm1Beacon.minor,jm1Beacon.scenarioId,jm1Beacon.setting.settingId);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Replaces the in-memory copy of one scenario with the contents of its file. A missing file
	 * does nothing; an I/O or JSON error leaves the previous registration in place; content that
	 * parses to null deletes the file, and the previous registration also stays in place.
	 */
	public final void loadScenarioFile(int id) {
		File file = new File(AppConfig.context.getDir("scenarios",0),Integer.toString(id));
		if(!file.exists()) return;
		InputStream inputStream=null;
		try {
			inputStream=new BufferedInputStream(new FileInputStream(file));
			// The file is read in 256-byte chunks into memory, then decoded as UTF-8.
			ByteArrayOutputStream arrayOutputStream=new ByteArrayOutputStream();
			byte[] buffer=new byte[256];
			while(true) {
				int read=inputStream.read(buffer, 0, 256);
				if(read==-1) break;
				arrayOutputStream.write(buffer, 0, read);
			}
			try {
				inputStream.close();
			}catch(IOException e){
			}
			Scenario scenario = Scenario.parse(new JSONObject(new String(arrayOutputStream.toByteArray(), "UTF-8")));
			if(scenario==null) {
				file.delete();
				return;
			}
			// The old tree is unregistered first so that settings, beacons and actions dropped by
			// the new version leave the flat maps; registering alone would only overwrite the ids
			// that still exist.
			this.unregisterScenario(id);
			this.registerScenario(id,scenario);
		}catch(IOException|JSONException e){
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(IOException e) {
				}
			}
		}
	}

	/**
	 * Flattens the tree into the id maps. Ids are taken as globally unique, and any existing entry
	 * with the same id is overwritten.
	 */
	public final void registerScenario(int scenarioId, Scenario scenario) {
		synchronized(this) {
			this.scenarios.put(scenarioId, scenario);
			for(ScenarioSetting setting : scenario.settings) {
				this.settings.put(setting.settingId, setting);
				if(setting.translations != null) {
					for(SettingTranslation translation : setting.translations) {
						this.settingTranslations.put(translation.i18nId, translation);
					}
				}
				for(Beacon beacon : setting.beacons) {
					this.beacons.put(beacon.beaconId, beacon);
					for(BeaconAction action : beacon.actions) {
						this.actions.put(action.actionId, action);
						if(action.translations != null) {
							for(ActionTranslation translation : action.translations) {
								this.actionTranslations.put(translation.i18nId, translation);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes every id found in the currently registered tree. The scenarios entry is removed by
	 * the parsed scenarioId; for loaded files that equals the key only when the file name matches
	 * the scenarioId inside.
	 */
	public final void unregisterScenario(int scenarioId) {
		synchronized(this) {
			Scenario scenario = this.scenarios.get(scenarioId);
			if(scenario == null) return;
			this.scenarios.remove(scenario.scenarioId);
			for(ScenarioSetting setting : scenario.settings) {
				this.settings.remove(setting.settingId);
				if(setting.translations != null) {
					for(SettingTranslation translation : setting.translations) {
						this.settingTranslations.remove(translation.i18nId);
					}
				}
				for(Beacon beacon : setting.beacons) {
					this.beacons.remove(beacon.beaconId);
					for(BeaconAction action : beacon.actions) {
						this.actions.remove(action.actionId);
						if(action.translations != null) {
							for(ActionTranslation translation : action.translations) {
								this.actionTranslations.remove(translation.i18nId);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The ids come as a snapshot array in HashMap order, so later registrations do not affect a
	 * returned array.
	 */
	public final Integer[] getScenarioIds() {
		synchronized(this) {
			if(this.scenarios.size()==0) return new Integer[0];
			Integer[] intArray=new Integer[this.scenarios.size()];
			this.scenarios.keySet().toArray(intArray);
			return intArray;
		}
	}

	/**
	 * Packs the base texts and, when an active translation exists, the translated ones side by
	 * side into an AnnounceEntry, together with the owning scenario's id, type and end date. Null
	 * means the setting is unknown.
	 */
	public final AnnounceEntry getSetting(int settingId) {
		synchronized(this) {
			ScenarioSetting gotSetting=this.settings.get(settingId);
			if(gotSetting==null) return null;

			// Both 0 (none active) and -1 (not listed) leave translation null. The nested
			// synchronized call is allowed because Java monitors are reentrant.
			int i18nId=this.getActiveI18nIdForSetting(settingId);
			SettingTranslation translation;
			if(i18nId>0) {
				translation=this.settingTranslations.get(i18nId);
			} else translation=null;

			Scenario scenario=gotSetting.scenario;
			return new AnnounceEntry(gotSetting.settingId,gotSetting.name,translation!=null?translation.name:null,gotSetting.nameTranslated,gotSetting.description,translation!=null?translation.description:null,gotSetting.descriptionTranslated,gotSetting.descriptionUrl,translation!=null?translation.descriptionUrl:null,gotSetting.descriptionUrlTranslated,gotSetting.iconUri,translation!=null?translation.iconUri:null,gotSetting.startDate,gotSetting.endDate,scenario.scenarioId,scenario.type,scenario.endDate);
		}
	}

	/**
	 * Goes from the action up through its beacon to its setting, so the result describes the
	 * setting that owns the action.
	 */
	public final AnnounceEntry getSettingForAction(int actionId) {
		synchronized(this) {
			BeaconAction gotAction=this.actions.get(actionId);
			if(gotAction==null) return null;

			return this.getSetting(gotAction.beacon.setting.settingId);
		}
	}

	/**
	 * Collects every setting that has translations of its own or on any action, fetches their
	 * translation ids, and replaces the whole stored array with the answer, unlike saveAndApply,
	 * which merges. Nothing changes unless fetchSettings returns 0.
	 */
	public final void syncI18nIds() {
		ArrayList<Integer> settingIds = new ArrayList<Integer>();
		synchronized(this) {
			Collection<ScenarioSetting> set=this.settings.values();

			for(ScenarioSetting setting : set) {
				if(setting.translations != null && setting.translations.size() > 0) {
					settingIds.add(setting.settingId);
				}
			}
			for(BeaconAction action : this.actions.values()) {
				if(action.translations!=null&&action.translations.size()>0) {
					int settingId=action.beacon.setting.settingId;
					if(!settingIds.contains(settingId)) {
						settingIds.add(settingId);
					}
				}
			}
		}
		// The fetch runs outside the lock so lookups are not blocked during the request. The ids
		// were copied into a local list while the lock was held.
		JSONArray fetched = new JSONArray();
		if(BeaconWebApi.getInstance().fetchSettings(settingIds, fetched)==0) {
			synchronized(this) {
				this.scenarioI18nIds = fetched;
				AnnounceStore.getInstance().prefs.edit().putString("scenario_i18n_ids",fetched.toString()).apply();
			}
		}
		settingIds.clear();
	}

	/**
	 * Uses findSetting, which ignores the announce, flag and zone gate. 0 means the scenario is
	 * unknown or has no usable setting.
	 */
	public final int getFirstSettingId(int scenarioId) {
		synchronized(this) {
			Scenario scenario = this.scenarios.get(scenarioId);
			if(scenario!=null) {
				ScenarioSetting setting = scenario.findSetting(new Timestamp());
				if(setting!=null) {
					return setting.settingId;
				}
			}
			return 0;
		}
	}

	/**
	 * Copies the action's trigger fields into an ActionInfo; null for an unknown id.
	 */
	public final ActionInfo getActionData(int actionId) {
		synchronized(this) {
			BeaconAction action = this.actions.get(actionId);
			if(action!=null) {
				return new ActionInfo(action.actionId,action.proximity,action.direction,action.major,action.minor,action.startTime,action.endTime,action.ignoreInterval,action.background,action.foreground,action.enterTimeout,action.legitimateness,action.monoFocusMode,action.mugenRanging,action.needServerProc,action.fireWithStandalone,action.recordLocalLog,action.needWebAuth,action.fireLogDelay,action.uriDirectAccess,action.belsabexNotificationType,action.fireTargets,action.ignoreTargets,action.belsabexNotificationDecryptUri);
			}
			return null;
		}
	}

	// Values of the active translation win; empty ones fall back to the action's own values.
	public final ScenarioInfo getActionSummary(int actionId) {
		// Returns null for an unknown action. The result carries the i18nId that was looked up,
		// which can be 0 or -1 when no translation applied.
		synchronized(this) {
			BeaconAction action = this.actions.get(actionId);
			String soundUri = null;
			if(action == null) {
				return null;
			}
			boolean uriDirectAccess=action.uriDirectAccess;
			int i18nId=this.getActiveI18nIdForAction(actionId);
			ActionTranslation translation;
			String uri;
			int soundIndex;
			String msg;
			// A listed i18nId whose translation is not registered falls to the else branch, just
			// as 0 and -1 do.
			if(i18nId > 0 && (translation = this.actionTranslations.get(i18nId)) != null) {
				uri = translation.uri;
				msg = translation.message;
				soundIndex = translation.soundIndex;
				// uriDirectAccess follows the translation even when the translation's uri is empty
				// and the action's uri is used instead.
				uriDirectAccess = translation.uriDirectAccess;
			} else {
				msg = null;
				soundIndex = -1;
				uri = null;
			}
			if(TextUtils.isEmpty(uri)) {
				uri = action.uri;
			}
			// A translation message wins over the rest; next comes the cached translated text
			// (kind 3) if the action is marked translated, and last the action's own message.
			if(TextUtils.isEmpty(msg)) {
				if(action.messageTranslated) {
					msg = TranslationCache.getInstance().getCachedText(actionId,3);
				}
				if(TextUtils.isEmpty(msg)) {
					msg = action.message;
				}
			}
			// -1 means unset, so any translation index of 0 or more overrides the action's.
			// Example: translation -1 and action 2 with three sounds gives the uri of sounds[2];
			// with only two sounds, soundUri stays null.
			if(soundIndex==-1) {
				soundIndex=action.soundIndex;
			}
			ScenarioSetting setting = action.beacon.setting;
			if(soundIndex>=0) {
				List<Sound> sounds = setting.sounds;
				if(sounds != null && sounds.size()>soundIndex) {
					soundUri = setting.sounds.get(soundIndex).uri;
				}
			}
			return new ScenarioInfo(action.actionId, i18nId, uri, action.uriSilent, action.uriInAppView, action.withActivityAppView, msg, action.soundPlayType, soundUri, uriDirectAccess);
		}
	}

	/**
	 * Returns one ActionInfo per action, in the beacon's action order, or null for an unknown
	 * beacon.
	 */
	public final ArrayList<ActionInfo> getActionsForBeacon(int beaconId) {
		synchronized(this) {
			Beacon beacon = this.beacons.get(beaconId);
			if(beacon!=null) {
				ArrayList<ActionInfo> actionInfos=new ArrayList<ActionInfo>();

				Iterator<BeaconAction> iterator=beacon.actions.iterator();
				while(iterator.hasNext()) {
					actionInfos.add(this.getActionData(iterator.next().actionId));
				}
				return actionInfos;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns null for an unknown beacon id.
	 */
	public final BeaconInfo getBeaconInfo(int beaconId) {
		synchronized(this) {
			Beacon beacon = this.beacons.get(beaconId);

			if (beacon != null) {
				return new BeaconInfo(beaconId, beacon.uuid, beacon.major, beacon.minor, beacon.monoFocusMode, beacon.mugenRanging, beacon.belsabexNotificationIndex);
			}
			return null;
		}
	}

	/**
	 * Returns the setting's beacons as BeaconInfo copies in their parsed order, or null for an
	 * unknown setting.
	 */
	public final ArrayList<BeaconInfo> getBeaconsForSetting(int settingId) {
		synchronized(this) {
			ScenarioSetting setting = this.settings.get(settingId);

			if(setting != null) {
				ArrayList<BeaconInfo> beaconInfos = new ArrayList<BeaconInfo>();
				Iterator<Beacon> iterator=setting.beacons.iterator();

				Beacon beacon;

				while(iterator.hasNext()) {
					beacon=iterator.next();
					beaconInfos.add(new BeaconInfo(beacon.beaconId,beacon.uuid,beacon.major,beacon.minor,beacon.monoFocusMode,beacon.mugenRanging,beacon.belsabexNotificationIndex));
				}
				return beaconInfos;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the stored beacon records as an array, in the order AnnounceStore returns them.
	 */
	public static AbBeacon[] getRecords() {
		ArrayList<AbBeacon> beaconList = AnnounceStore.getInstance().getBeacons();
		return (AbBeacon[]) beaconList.toArray(new AbBeacon[0]);
	}

	/**
	 * Counts the beacon's actions whose mugenRanging flag is set. The beacons map is keyed by
	 * beaconId, so at most one beacon matches, and an unknown id gives 0.
	 */
	public final int countActionsWithFlag(int beaconId) {
		synchronized(this) {
			int count = 0;
			for(Beacon beacon : this.beacons.values()) {
				if(beaconId == beacon.beaconId) {
					List<ActionInfo> actionInfos=this.getActionsForBeacon(beaconId);

					if(actionInfos!=null) {
						Iterator<ActionInfo> iterator=actionInfos.iterator();

						ActionInfo actionInfo;
						while(iterator.hasNext()) {
							actionInfo=iterator.next();
							if(actionInfo.mugenRanging) {
								count++;
							}
						}
					}
				}
			}
			return count;
		}
	}

	// Blocks until the load task started on the thread pool reports its result.
	public final int loadScenarioSync(final int requestCode,final int scenarioId) {
		// Returns the code passed to the listener, or -10 if waiting is interrupted. A second
		// caller waits at the first acquire until the running call has released its permit.
		Semaphore lock = this.semaphore;
		try {
			// The first acquire takes the only permit. The second one below can only pass after
			// the listener calls release, so the caller sleeps until the task reports.
			lock.acquire();
			new Thread(new Runnable() {
				@Override
				public final void run() {
					ResultListener listener = new ResultListener() {
						@Override
						public final void onResult(int id,int code) {
							ScenarioManager2.this.lastResult = code;
							ScenarioManager2.this.semaphore.release();
						}
					};
					ScenarioLoadTask task = new ScenarioLoadTask(ScenarioManager2.this, scenarioId, listener, requestCode);
					ScenarioManager2.threadPool.submit(task);
				}
			}).start();
			lock.acquire();
			return this.lastResult;
		}catch(Exception e){
			return -10;
		} finally {
			// Gives back the permit taken by the second acquire, leaving one permit for the next
			// caller.
			lock.release();
		}
	}

	/**
	 * Collects setting ids, not scenario ids: for each live type-1 scenario, the first setting
	 * with status 1, if it has one.
	 */
	public final ArrayList<Integer> getActiveScenarioIds() {
		ArrayList<Integer> integers=new ArrayList<Integer>();
		synchronized(this) {
			Timestamp now=new Timestamp();

			Collection<Scenario> scenarioList=this.scenarios.values();
			for(Scenario scenario:scenarioList) {
				if(scenario.type==1&&scenario.status!=3&&!scenario.isExpired(now)) {
					for(ScenarioSetting setting:scenario.settings) {
						if(setting.status==1) {
							integers.add(setting.settingId);
							break;
						}
					}
				}
			}
			return integers;
		}
	}

	/**
	 * Returns the active setting id of the first scenario of that type that has one, visiting
	 * scenarios in HashMap order; 0 if none.
	 */
	public final int getScenarioIdForType(int type) {
		synchronized (this) {
			for (Scenario scenario : this.scenarios.values()) {
				if (type == scenario.type) {
					ScenarioSetting setting = scenario.findActiveSetting(new Timestamp());

					if (setting != null) {
						return setting.settingId;
					}
				}
			}
			return 0;
		}
	}

	/**
	 * For each live type-1 scenario, picks the started setting with the earliest start date. The
	 * scan stops at the first status-1 setting, though a pick made before it is still added.
	 * Example: starts 100 then 50, both started: 100 is taken first, found.isNewerThan(50) holds,
	 * so 50 replaces it.
	 */
	public final ArrayList<Integer> getStartableSettingIds() {
		ArrayList<Integer> integers = new ArrayList<Integer>();
		synchronized(this) {
			Timestamp now = new Timestamp();
			for(Scenario scenario:this.scenarios.values()) {
				if(scenario.type==1&&scenario.status!=3&&!scenario.isExpired(now)) {
					ScenarioSetting found=null;
					for(ScenarioSetting setting:scenario.settings) {
						if(setting.status==3||setting.isEnded(now)) continue;
						if(setting.status==1) break;
						if(setting.isStarted(now)&&(found==null||found.isNewerThan(setting))) {
							found=setting;
						}
					}
					if(found!=null) {
						integers.add(found.settingId);
					}
				}
			}
			return integers;
		}
	}

	// Prefers settings not in status 3, newest start date first.
	public final int getPreferredSettingId(int scenarioId) {
		// Returns 0 for an unknown scenario. Because parsed scenarios always hold at least one
		// setting, a known scenario always yields an id.
		synchronized(this) {
			Scenario scenario = scenarios.get(scenarioId);
			int settingId = 0;

			if (scenario != null) {
				ArrayList<ScenarioSetting> candidates=new ArrayList<ScenarioSetting>();
				Iterator<ScenarioSetting> settingIterator=scenario.settings.iterator();
				while (settingIterator.hasNext()) {
					ScenarioSetting setting = settingIterator.next();
					if (setting.status != 3) {
						candidates.add(setting);
					}
				}
				// With no setting outside status 3, every setting is status 3, so all of them
				// become candidates.
				if (candidates.size() == 0) {
					Iterator<ScenarioSetting> settings2 = scenario.settings.iterator();
					while (settings2.hasNext()) {
						ScenarioSetting setting = settings2.next();
						if (setting.status == 3) {
							candidates.add(setting);
						}
					}
				}
				if (candidates.size() != 0) {
					// StartDateComparator sorts newest first, so index 0 holds the latest start.
					// Ties keep list order because Collections.sort is stable.
					if (2 <= candidates.size()) {
						Collections.sort(candidates, new StartDateComparator());
					}
					settingId = candidates.get(0).settingId;
				}
			}
			return settingId;
		}
	}

	/**
	 * Rewrites the stored beacon list. Every record matching the position and scenario is replaced
	 * by a new one that keeps its mugen value and carries the new date, and the whole list is
	 * saved back.
	 */
	public static void updateRecordDate(int positionX, int positionY, Timestamp date, int scenarioId)
	{
		ArrayList beaconList = AnnounceStore.getInstance().getBeacons();
		ArrayList newList=new ArrayList();
		Iterator iterator=beaconList.iterator();

		while(iterator.hasNext()) {
			AbBeacon abBeacon=(AbBeacon)iterator.next();
			if(abBeacon.positionX==positionX&&abBeacon.positionY==positionY&&abBeacon.scenarioId==scenarioId) {
				abBeacon=new AbBeacon(scenarioId,positionX,positionY,abBeacon.mugen,date);
			}
			newList.add(abBeacon);
		}
		AnnounceStore.getInstance().saveBeacons(newList);
	}

	// Parses "HH:mm:ss" into seconds of the day; 0 for anything else.
	public static int parseTimeOfDay(String time) {
		// Only exactly three parts are converted. A part that is not a number throws
		// NumberFormatException to the caller.
		int seconds=0;
		if(time!=null&&time.length()>0) {
			String[] parts=time.split(":");
			if(parts!=null&&parts.length==3) {
				int hours=Integer.parseInt(parts[0]);
				// Example: "01:02:03" gives 2*60 + 1*3600 + 3 = 3723.
				seconds=Integer.parseInt(parts[1])*60+hours*3600+Integer.parseInt(parts[2]);
			}
		}
		return seconds;
	}

	/**
	 * Reads the Base64 value stored under the scenario id. If reading the preferences throws,
	 * encoded stays null and the method returns null.
	 */
	public static RawData loadUserData(Context context, int scenarioId)
	{
		String encoded = null;
		try {
			encoded=context.getSharedPreferences("SCENARIO_USER_DATA",0).getString(String.valueOf(scenarioId),"");
		}catch(Throwable thr){
		}
		if(encoded!=null) {
			byte[] bytes=Base64.decode(encoded, Base64.DEFAULT);
			int length=bytes.length;
			return new RawData(bytes,length);
		}
		return null;
	}

	// Stores the scenario file, reloads it, refreshes translation ids and pre-downloads sounds.
	public static void saveAndApply(ScenarioManager2 manager,JSONObject object,ResultListener callback)
	{
		// A missing scenarioId reads as 0 and becomes the file name. The callback always runs at
		// the end, with 0 after a successful write or -10 after a failed one.
		int scenarioId = object.optInt("scenarioId");
		Context context = AppConfig.context;
		File file = new File(context.getDir("scenarios",0),Integer.toString(scenarioId));
		OutputStream outputStream = null;
		int result;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			// The whole JSON object is written as the file content, which loadScenarioFile reads
			// back and parses.
			outputStream.write(object.toString().getBytes());
			outputStream.flush();
			result=0;
		}catch(IOException e){
			result=-10;
		} finally {
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch(IOException e) {
				}
			}
		}

		// Everything after the write runs only on success. Translation and download failures are
		// swallowed, so they never change the result reported to the callback.
		if(result == 0) {
			manager.loadScenarioFile(scenarioId);
			ArrayList<Integer> settingIds=new ArrayList<Integer>();

			synchronized(manager) {
				Scenario scenario=manager.scenarios.get(scenarioId);

				if(scenario!=null) {
					for(ScenarioSetting setting : scenario.settings) {
						// A setting needs its ids fetched when it has translations of its own or
						// any action with translations. The labelled break stops the search at the
						// first such action.
						boolean translated=false;
						if(setting.translations!=null&&setting.translations.size()>0) {
							translated=true;
						} else if(setting.beacons!=null) {
							search:
							for(Beacon beacon : setting.beacons) {
								if(beacon.actions==null) continue;
								for(BeaconAction action : beacon.actions) {
									if(action.translations!=null&&action.translations.size()>0&&!settingIds.contains(setting.settingId)) {
										translated=true;
										break search;
									}
								}
							}
						}
						if(translated) {
							settingIds.add(setting.settingId);
						}
					}
				}
			}
			if(settingIds.size()!=0) {
				JSONArray fetched=new JSONArray();
				// Nothing is merged unless the fetch returns 0 and at least one entry.
				if(BeaconWebApi.getInstance().fetchSettings(settingIds, fetched)==0&&fetched.length()>0) {
					synchronized(manager) {
						try {
							ArrayList<Integer> fetchedIds=new ArrayList<Integer>();
							for(int i=0;i<fetched.length();i++) {
								fetchedIds.add(fetched.getJSONObject(i).getInt("settingId"));
							}
							// Keep the stored entries of settings that were not fetched again.
							for(int i=0;i<manager.scenarioI18nIds.length();i++) {
								JSONObject entry=manager.scenarioI18nIds.getJSONObject(i);
								if(!fetchedIds.contains(entry.getInt("settingId"))) {
									fetched.put(entry);
								}
							}
							// Fetched entries replace older entries for the same settings, and the
							// kept older entries follow them.
							manager.scenarioI18nIds=fetched;
							AnnounceStore store=AnnounceStore.getInstance();
							JSONArray ids=manager.scenarioI18nIds;
							if(ids!=null) {
								store.prefs.edit().putString("scenario_i18n_ids",ids.toString()).apply();
							}
						}catch(JSONException e){
						}
					}
				}
				settingIds.clear();
			}
			// Runs even when no translation ids were fetched.
			try {
				TranslationCache.getInstance().saveTranslations(scenarioId);
			}catch(Exception e){
			}
			try {
				JSONArray settingArray=object.optJSONArray("settings");
				if(settingArray != null) {
					int settingCount=settingArray.length();
					for(int i=0;i<settingCount;i++) {
						JSONObject settingObject=settingArray.optJSONObject(i);
						if(settingObject != null) {
							JSONArray soundArray=settingObject.optJSONArray("sounds");
							if(soundArray!=null) {
								int soundCount=soundArray.length();
								for(int j=0;j<soundCount;j++) {
									JSONObject soundObject=soundArray.optJSONObject(j);
									// Only sounds flagged preDownload whose resolved URL uses http
									// or https are requested from ResourceStore; other schemes are
									// skipped.
									if(soundObject!=null&&soundObject.optInt("preDownload", 0)!=0) {
										String url = LocalDataManager.resolveUrl(scenarioId,soundObject.optString("soundUri",null));
										if(url != null&&url.length()>0) {
											Uri uri = Uri.parse(url);
											if("http".equals(uri.getScheme())||"https".equals(uri.getScheme())) {
												ResourceStore.getInstance().loadResource(2,url);
											}
										}
									}
								}
							}
						}
					}
				}
			} catch(Exception e){
			}
		}
		// Reports the write result, so a scenario that failed to parse, and whose file
		// loadScenarioFile deleted, still reports 0.
		callback.onResult(scenarioId,result);
	}
}
