/*
 * Runs beacon-triggered scenario actions. dispatchAction queues an ActionUploadTask on a shared
 * executor, then posts URL work to urlThread and sound work to soundThread. The URL runnable
 * either fills placeholders or appends beacon parameters to the URL. In the foreground it then
 * posts an urljump notification, which the singleton's observer turns into openUri, or a toast; in
 * the background it posts a status bar notification whose tap reopens the launcher with the same
 * bundle. handleScenarioJson loads a scenario, matches its beacons and actions against the JSON,
 * and feeds each match to dispatchAction. Both threads are started and the observer registered
 * only in getInstance, so getInstance must run before dispatchAction posts to the threads'
 * loopers.
 */
package app.bridge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.hubea.ioskit.UIApplication;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import org.json.JSONObject;

import app.beacon3.BeaconAction;
import app.beacon3.BeaconEvent;
import app.beacon3.BeaconManager;
import app.beacon3.MessageOptions;
import app.geo.GeoPoint;
import app.geo.NotificationCenter;
import app.geo.RawData;
import app.geo.TaggedValues;
import app.geo.Timestamp;
import app.geo.UuidValue;
import app.localdata.LocalDataManager;

/** Runs the URL and sound actions of scenarios. */
public final class ScenarioPlayer extends ManagerBase {
	/** Thread that opens URLs and posts notifications. */
	public final HandlerThread urlThread = new HandlerThread("jp.co.belsabex.hubea.hdk.scenarioplayer.url");

	/** Thread that plays sounds. */
	public final HandlerThread soundThread = new HandlerThread("jp.co.belsabex.hubea.hdk.scenarioplayer.sound");


	/**
	 * Set once by getInstance, which also starts the two handler threads and registers this object
	 * as the urljump observer.
	 */
	public static ScenarioPlayer instance;


	/** Parses the URL into an intent that is resolved by its data and filters, not by a named component. */
	private static Intent parseUriIntent(final String uri) throws URISyntaxException {
		// With URI_INTENT_SCHEME both "intent:" URLs and plain URLs are accepted; a malformed
		// string throws URISyntaxException to the caller.
		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		// Clearing component and selector means an activity is chosen only by action, data and
		// categories, so a URL cannot name a specific class to start.
		intent.setComponent(null);
		intent.setSelector(null);
		// setFlags replaces every flag parsed from the URL with NEW_TASK alone, which
		// startActivity needs when called on a non-activity context such as AppConfig.context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}


	/** Returns whether the URL described by the bundle may be opened now. */
	public static boolean isUriJumpAllowed(final Bundle bundle) {
		// When this flag is set, neither the server check nor the installed-app lookup runs.
		if (bundle.getBoolean("uriCanJumpAlways")) return true;


		// Missing keys read as 0 or null; together these identify the action for the server check.
		int		actionId		= bundle.getInt("actionId");
		int		activeI18nId	= bundle.getInt("activeI18nId");
		String	uuid			= bundle.getString("uuid");
		int		major			= bundle.getInt("major");
		int		minor			= bundle.getInt("minor");
		int		proximity		= bundle.getInt("proximity");
		int		direction		= bundle.getInt("direction");
		int		actionType		= bundle.getInt("actionType");

		// ask the server whether the action is still enabled
		boolean[] limit = { true };
		BeaconWebApi.getInstance();
		int ret = BeaconWebApi.isActionEnabled(
			actionId, activeI18nId, uuid, major, minor, proximity, direction, actionType, limit
		);

		// limit starts true, so only a successful call (0) that clears limit[0] blocks the jump;
		// any non-zero return lets the URL through.
		if (0 == ret && !limit[0]) return false;



		// an external app must exist to handle the URL
		if (!bundle.getBoolean("uriInAppView")) {
			try {
				// A URISyntaxException is swallowed here, so a malformed URL counts as allowed and
				// then does nothing in openUri.
				Intent intent = parseUriIntent(bundle.getString("uri"));


				// No installed activity matches: the user sees a toast with the setting name
				// formatted into the string resource, and the jump is refused.
				if (0 == AppConfig.context.getPackageManager().queryIntentActivities(intent, 0).size()) {
					String msgFormat = AppConfig.context.getString(R.string.sp_not_found_app);
					// An absent setting name formats as an empty prefix rather than "null".
					String prefixString = bundle.getString("settingName", "");
					String message = String.format(msgFormat, prefixString);
					Toast.makeText(AppConfig.context, message, Toast.LENGTH_LONG).show();
					return false;
				}
			} catch (URISyntaxException e) {
			}
		}

		return true;
	}

	/**
	 * Lazily creates the singleton; because the threads and the observer are set up only here,
	 * callers should obtain the player through this method.
	 */
	public static ScenarioPlayer getInstance() {
		if (null == instance) {
			instance = new ScenarioPlayer();
			instance.urlThread.start();
			instance.soundThread.start();


			// The observer method is found by its name string, so renaming
			// onShouldUrlJumpNotification silently breaks URL jumps posted under this notification
			// name.
			NotificationCenter.defaultCenter.addObserver(
				instance,
				"onShouldUrlJumpNotification",
				"jp.co.belsabex.hubea.devkit.scenariop_player.urljump"
			);
		}


		return (instance);
	}



	/** Called by name through NotificationCenter. */
	@SuppressWarnings("unused")
	private void onShouldUrlJumpNotification(final Object sender, final Object object) {
		// The object is the bundle built in dispatchAction's foreground path; anything other than
		// a Bundle throws ClassCastException.
		openUri((Bundle)object);
	}

	/** Opens the URL of the bundle in the in-app browser or an external app. */
	public static void openUri(final Bundle bundle) {
		String uri = bundle.getString("uri");


		// In-app view hands the URL and whole bundle to the browser activity; otherwise the URL is
		// started as an external intent.
		if (bundle.getBoolean("uriInAppView")) {
			HUIBrowserActivity.showBrowser(uri, bundle);

		} else {

			try {
				Intent intent = parseUriIntent(uri);


				// Both a missing handler and a bad URL are swallowed, so a failed open ends with
				// no message.
				AppConfig.context.startActivity(intent);
			} catch (ActivityNotFoundException e) {

			} catch (URISyntaxException e) {

			}
		}
	}






	/** Uploads the action and runs its URL and sound parts. */
	public final void dispatchAction(
		final ActionInfo info,
		final UuidValue uuid, final int major, final int minor, final int proximity,
		final MessageOptions options) {

		BeaconRule rule = null;
		if (null != options.attributes) {
			// When present, the attribute must be a BeaconRule; its target's active flag later
			// forces the urljump path and suppresses sound.
			rule = (BeaconRule)options.attributes.get("virtualBeacon");
		}


		int actionId = info.actionId;

		uuid.toString();
		HubeaAppManager.noActivitiesStarted();

		// announce.startIndex serves as the scenario id throughout: pending-update check, bundle
		// scenarioId, preference key and sound grouping.
		final AnnounceEntry announce = ScenarioManager2.getInstance().getSettingForAction(info.actionId);
		BeaconWebApi webApi = BeaconWebApi.getInstance();
		boolean blocked;
		// pendingAppUpdateIds is guarded by pendingLock; an action whose scenario awaits an app
		// update is dropped before any upload, URL or sound.
		synchronized (webApi.pendingLock) {
			blocked = webApi.pendingAppUpdateIds.contains(announce.startIndex);
		}
		if (blocked) return;


		String url = null;
		// Empty strings count as absent so they never override the stored URL, message or token.
		if (null != options.uri && 0 < options.uri.length()) url = options.uri;

		// Boxed so that null means no override of the stored silent flag.
		Boolean silent = options.uriSilent;


		String message = null;
		if (null != options.message && 0 < options.message.length()) message = options.message;

		String token = null;
		if (null != options.name && 0 < options.name.length()) token = options.name;

		// Defaults to 1 and changes only when the attribute is a BeaconAction.Kind; the value 2
		// later adds the touched device id and forces the urljump path.
		int actionFactor = 1;
		String uuidServiceNotification = null;
		if (null != options.attributes) {
			Object objActionFactor = options.attributes.get("actionFactor");


			if (null != objActionFactor && objActionFactor instanceof BeaconAction.Kind) {
				actionFactor = ((BeaconAction.Kind)objActionFactor).value;
			}


			Object objServiceNotificationUUID = options.attributes.get("serviceUuid");
			if (null != objServiceNotificationUUID && objServiceNotificationUUID instanceof String) {
				uuidServiceNotification = (String)objServiceNotificationUUID;
			}
		}

		// -1 means no notification type, and the upload then omits the field; priority is used
		// only when extra bytes are present.
		int notificationType = -1;
		RawData customData = null;
		if (null != options.extraBytes) {
			notificationType = options.priority;
			customData = new RawData(options.extraBytes, options.extraBytes.length);
		}

		// queue the upload of the action
		HubeaAppManager.getInstance();
		UuidValue uploadUuid = new UuidValue();
		uploadUuid.uuid = null;
		// A new UuidValue is built from the string form, so the upload task does not hold the
		// caller's object.
		uploadUuid.uuid = UUID.fromString(uuid.toString());
		ActionUploadTask uploadTask = new ActionUploadTask(
			info.actionId,
			uploadUuid,
			major, minor, proximity,
			token, message, url,
			actionFactor,
			notificationType,
			customData,
			info.silent
		);
		// Submitted before any URL or sound check, so the upload runs even when both of those
		// later return early.
		HubeaAppManager.executor.submit(uploadTask);


		// The overrides below are written into this summary, which both runnables then read.
		final ScenarioInfo utableInfo = ScenarioManager2.getInstance().getActionSummary(info.actionId);


		// the options override the stored values
		if (null != url)	utableInfo.url				= url;
		if (null != silent)	utableInfo.silent			= silent;
		if (null != message)utableInfo.message			= message;

		// An empty URL skips the whole URL branch; the sound branch below still runs.
		boolean isValidUri = (null != utableInfo.url && 0 < utableInfo.url.length());



		if (isValidUri) {
			final boolean withoutNotification = options.withoutNotification;
			final boolean withoutToast = options.withoutToast;


			boolean isA = false;
			if (null != rule && null != rule.target) isA = rule.target.active;
			final Boolean isActive = isA;
			// the token goes into the URL only when the action asks for it
			final String urlToken = (null == token || !info.appendToken) ? null : token;


			// Final copies so the runnable can capture them.
			final int currentActionFactor = actionFactor;
			final String serviceUuid = uuidServiceNotification;


			new Handler(urlThread.getLooper()).post(new Runnable() {
				@Override
				public void run() {
					String url = utableInfo.url;


					boolean isValidURI = (url.startsWith("http:") || url.startsWith("https:"));


					if (false == isValidURI) {
						// other schemes get their placeholders filled in
						url = url.replace("{UUID}", uuid.toString());
						url = url.replace("{MAJOR}", Integer.toString(major));
						url = url.replace("{MINOR}", Integer.toString(minor));
						url = url.replace("{LANG}", HDKDeviceManager.getInstance().language);

					} else {

						// Example: major 1, minor 2, proximity 3, language "en" gives
						// "uuid=<uuid>&major=1&minor=2&proximity=3&lang=en", then "&token=..." if
						// a token was kept.
						String parameterString = String.format(
							"uuid=%s&major=%d&minor=%d&proximity=%d&lang=%s",
							uuid.toString(), major, minor, proximity, HDKDeviceManager.getInstance().language
						);

						if (!TextUtils.isEmpty(urlToken)) {
							try {
								// URLEncoder turns spaces into "+"; UTF-8 is a charset every Java
								// runtime must support.
								String encodeToken = URLEncoder.encode(urlToken, "UTF-8");

								if (!TextUtils.isEmpty(encodeToken)) {
									parameterString += String.format("&token=%s", encodeToken);
								}
							} catch (UnsupportedEncodingException e) {
							}
						}

						if (utableInfo.fragmentMode) {
							// the parameters go into the fragment, after the former query and fragment
							if (!TextUtils.isEmpty(parameterString)) {
								StringBuilder urlCache = new StringBuilder();

								Uri uri = Uri.parse(url);
								String host = uri.getHost();
								String auth = uri.getEncodedUserInfo();
								String path = uri.getEncodedPath();
								int port = uri.getPort();



								String fragment = uri.getEncodedQuery();
								String fragPath = uri.getEncodedFragment();



								String scheme = uri.getScheme();
								urlCache.append(scheme).append("://");
								if (null != auth) {
									urlCache.append(auth).append("@");
								}
								urlCache.append(host);
								// getPort returns -1 when the URL has no explicit port, so only an
								// explicit port is written back.
								if (0 <= port) urlCache.append(":").append(port);


								urlCache.append(path).append("#");

								if (null != fragment) {
									urlCache.append(fragment).append("&");
									if (null != fragPath) urlCache.append(fragPath).append("&");
								} else if (null != fragPath) {
									urlCache.append(fragPath).append("&");
								}


								urlCache.append(parameterString);


								url = urlCache.toString();
							}

						} else {
							// the parameters go into the query
							if (!TextUtils.isEmpty(parameterString)) {
								Uri uri = Uri.parse(url);



								String srcExpression;
								String desExpression;
								String param = uri.getEncodedQuery();

								if (!TextUtils.isEmpty(param)) {
									srcExpression = "?" + param;
									desExpression = srcExpression + "&" + parameterString;
									url = url.replace(srcExpression, desExpression);


								} else {
									String queryExpression = "?" + parameterString;



									// a new query goes before the fragment
									String fragment = uri.getEncodedFragment();
									if (TextUtils.isEmpty(fragment)) {
										url = url + queryExpression;
									} else {
										srcExpression = "#" + fragment;
										desExpression = queryExpression + srcExpression;
										url = url.replace(srcExpression, desExpression);
									}
								}
							}
						}
					}



					// The bundle carries everything isUriJumpAllowed, openUri, the browser and the
					// launcher intent read; the uuid is stored without dashes.
					Bundle bundle = new Bundle();
					bundle.putString("uri", url);
					bundle.putBoolean("uriInAppView", utableInfo.uriInAppView);
					bundle.putBoolean("withActivityAppView", utableInfo.withActivityAppView);
					bundle.putInt("scenarioId", announce.startIndex);
					bundle.putString("settingName", announce.titleText);
					bundle.putInt("settingId", announce.beaconNumber);
					bundle.putInt("actionId", info.actionId);
					bundle.putInt("activeI18nId", utableInfo.activeI18nId);
					bundle.putString("uuid", UuidValue.stripDashes(uuid.toString()));
					bundle.putInt("major", major);
					bundle.putInt("minor", minor);
					bundle.putInt("proximity", proximity);
					bundle.putInt("direction", info.direction);



					// Type 1 marks the URL action for the server check; the sound check uses 2.
					bundle.putInt("actionType", 1);

					if (!TextUtils.isEmpty(serviceUuid)) {
						bundle.putString("serviceUuid", serviceUuid);
					}



					TaggedValues taggedValues = null;


					// Only actionFactor 2 adds the touched device id, and only when one is set and
					// non-empty.
					if (2 == currentActionFactor) {
						String deviceId = BeaconManager.getInstance().touchedDeviceId;
						if (null != deviceId) deviceId = new String(deviceId);
						if (!TextUtils.isEmpty(deviceId)) {
							bundle.putString("touchedDeviceId", deviceId);
						}
					}

					// noActivitiesStarted returning false means an activity is running, so this is
					// the foreground branch.
					if (!HubeaAppManager.noActivitiesStarted()) {
						// in the foreground
						if (!ScenarioPlayer.isUriJumpAllowed(bundle)) return;


						// An active virtual beacon or factor 2 hands the bundle to the urljump
						// observer, which opens the URL at once; this path shows no toast and
						// writes no log.
						if (isActive || 2 == currentActionFactor) {
							// let the observer open the URL
							String title = AppConfig.context.getResources().getString(R.string.view);
							TaggedValues jumpValues = new TaggedValues();
							jumpValues.tag = "jp.co.belsabex.hubea.devkit.scenariop_player.urljump";
							jumpValues.first = title;
							jumpValues.second = bundle;
							NotificationCenter center = NotificationCenter.defaultCenter;
							synchronized (center) {
								String notificationName = jumpValues.tag;
								center.postNotificationWith(jumpValues.first, notificationName, jumpValues.second);
								return;
							}
						}


						// If the in-app browser is already shown it loads the URL directly;
						// otherwise the toast carries urljump values so the user can open the URL
						// from it.
						if (utableInfo.uriInAppView && HUIBrowserActivity.active) {
							HUIBrowserActivity.showBrowser(url, bundle);
						} else {
							String title = AppConfig.context.getResources().getString(R.string.view);
							taggedValues = new TaggedValues();
							taggedValues.tag = "jp.co.belsabex.hubea.devkit.scenariop_player.urljump";
							taggedValues.first = title;
							taggedValues.second = bundle;
						}


						// A toast that carries jump values is posted even when withoutToast is
						// set, so withoutToast only takes effect when the browser was already
						// showing.
						if (!withoutToast || null != taggedValues) {
							synchronized (NotificationToast.class) {
								// Makes sure the NotificationToast instance exists before the
								// toast notification is posted.
								if (null == NotificationToast.instance) {
									NotificationToast.instance = new NotificationToast();
								}
							}



							NotificationCenter.defaultCenter.postNotificationWith(
								utableInfo.message,
								"jp.co.belsabex.hubea.devkit.notification_window_toast",
								taggedValues
							);
						}


						// Only logged actions write a local log entry.
						if (!info.logged) return;

					} else {
						// in the background the user gets a status bar notification
						if (withoutNotification) return;


						ScenarioPreferenceStore store = ScenarioPreferenceStore.getInstance();
						int reactionType;
						synchronized (store) {
							// Per-scenario reaction read from preferences under the scenario id as
							// a string; a missing key gives 0, which means a normal notification.
							reactionType = ((JSONObject)store.data).optInt(Integer.toString(announce.startIndex), 0);
						}


						// Reaction 3 starts the deferred service on its own thread and still posts
						// the notification.
						if (3 == reactionType) {
							Thread actionThread = new Thread(new DeferredServiceStart(announce));
							actionThread.start();
						}


						// Reaction 2 suppresses the notification and the log.
						if (2 == reactionType) return;


						// Truncated current millis serve as the notification id and the
						// PendingIntent request code, so each notification gets its own intent;
						// two in the same millisecond would replace each other.
						int notificationId = (int)System.currentTimeMillis();

						boolean isSilent = (1 == reactionType);

						// Reaction 1 or the action's silent flag mutes the notification.
						boolean muteFlag = isSilent || utableInfo.silent;
						NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AppConfig.context);
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppConfig.context, "hubea_notification_channel");
						notificationBuilder.setSmallIcon(2131230871);
						notificationBuilder.setContentText(utableInfo.message);


						if ("hubea".equals(AppConfig.serverHost))
						{
							notificationBuilder.setContentTitle(announce.titleText);
							notificationBuilder.setSubText(AppConfig.context.getString(R.string.app_name));
						}
						else
						{
							notificationBuilder.setContentTitle(AppConfig.context.getString(R.string.app_name));
						}



						long time = new Date().getTime();
						notificationBuilder.setWhen(time);
						notificationBuilder.setTicker(utableInfo.message);

						int defaultsFlag;
						// 0 drops the default sound, vibration and lights; DEFAULT_ALL enables all
						// three.
						if (muteFlag) defaultsFlag = 0;
						else defaultsFlag = Notification.DEFAULT_ALL;


						// setDefaults also sets the lights flag when default lights are on, so it
						// is never set when muted.
						notificationBuilder.setDefaults(defaultsFlag);


						// tapping the notification opens the URL through the launcher activity
						try {
							// The launcher class is found at runtime; if it is missing, the
							// notification is still posted without a tap action.
							Class<?> launcherClass = Class.forName(HubeaAppManager.getLauncherActivityName());
							Intent launchIntent = new Intent(AppConfig.context, launcherClass)
								.setAction("jp.co.belsabex.hubea.action.OPEN_URL")
								.putExtra("jp.co.belsabex.hubea.extra.NOTIFICATION_ID", notificationId)
								.putExtra("jp.co.belsabex.hubea.extra.USER_INFO", bundle);

							notificationBuilder.setContentIntent(PendingIntent.getActivity(
								AppConfig.context,notificationId,
								launchIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));
						} catch (ClassNotFoundException e) {
						}


						notificationManager.notify(notificationId, notificationBuilder.build());

						if (!info.logged) return;
					}




					// The log uses the cached fix; the time is in seconds since the epoch.
					GeoPoint gp = HDKDeviceManager.getInstance().getCachedFix();


					LocalDataManager localDataMgr = LocalDataManager.getInstance(AppConfig.context);
					localDataMgr.insertLog(
						utableInfo.actionId,
						uuid.toString(), major, minor,
						System.currentTimeMillis() / 1000L,
						gp.latitude,
						gp.longitude,
						gp.accuracy,
						(long)gp.time.toSeconds()
					);
				}
			});



			// an active virtual beacon plays no sound
			if (isActive) return;
		}


		// Sound runs even when the URL branch was skipped, unless an active virtual beacon
		// returned above.
		if (!TextUtils.isEmpty(utableInfo.soundPath)) {
			new Handler(soundThread.getLooper()).post(new Runnable() {
				@Override
				public void run() {
					boolean isLooping = false;
					try {
						boolean[] limit = { true };
						BeaconWebApi.getInstance();
						// Same server check as for URLs, but with actionType 2; any exception is
						// ignored, so a failed check still lets the sound play.
						int ret = BeaconWebApi.isActionEnabled(utableInfo.actionId, utableInfo.activeI18nId, UuidValue.stripDashes(uuid.toString()), major, minor, proximity, info.direction, 2, limit);


						if (0 == ret && !limit[0]) return;
					} catch (Throwable th) {
					}



					String path = utableInfo.soundPath;
					String scheme = LocalDataManager.resolveUrl(announce.startIndex, path);



					// The path is resolved for this scenario; an empty result means there is
					// nothing to play.
					if (TextUtils.isEmpty(scheme)) return;


					// remote sounds are played from the downloaded file
					Uri uri = Uri.parse(scheme);
					if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
						String url = scheme;


						ResourceStore resourceStore = ResourceStore.getInstance();
						// A remote sound is replaced by its fetched local file; a null file makes
						// uri null, and playback stops below.
						File soundFile = resourceStore.loadResource(2, url);


						if (null == soundFile) {
							uri = null;
						} else {
							uri = Uri.parse(soundFile.getAbsolutePath());
						}
					}



					if (null == uri) {
						return;
					}

					// A random UUID string is never empty, so the condition reduces to: types 1
					// and 2 need a non-zero scenario id.
					String identifier = UUID.randomUUID().toString();



					SoundManager soundManager = SoundManager.getInstance();


					int soundPlayType = utableInfo.soundType;
					int scenarioId = announce.startIndex;


					// play types 1 and 2 need a scenario
					if (!TextUtils.isEmpty(identifier) && (1 != soundPlayType && 2 != soundPlayType || 0 != scenarioId)) {
						// stop the sound of the same type and scenario
						if (1 == soundPlayType || 2 == soundPlayType) {
							// Under the manager's lock, stops only the first player with the same
							// type and scenario; each entry's options must hold Integer values for
							// both keys, as those created below do.
							synchronized (soundManager.lock) {
								Iterator<?> iter = soundManager.activePlayers.entrySet().iterator();


								while (iter.hasNext()) {
									Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iter.next();


									Map<String, Object> entryOptions = ((SoundManager.SoundEntry)entry.getValue()).options;
									int nowType = (Integer)entryOptions.get("soundPlayType");
									int nowScenarioId = (Integer)entryOptions.get("scenarioId");

									if (nowType != soundPlayType || nowScenarioId != scenarioId) continue;



									String key = (String)entry.getKey();


									// The stop is posted to the manager's own thread only when it
									// reports active players.
									if (0 < soundManager.getActiveCount()) {
										new Handler(soundManager.handlerThread.getLooper()).post(new SoundStopTask(soundManager, key));
									}

									break;
								}
							}
						}


						MediaPlayer mp = new MediaPlayer();
						try {

							// A muted manager plays at volume 0 instead of skipping playback.
							float volume = (soundManager.muted) ? 0.0f : soundManager.volume;
							mp.setVolume(volume, volume);
							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mp.setDataSource(AppConfig.context, uri);


							// play type 2 loops
							mp.setLooping(2 == soundPlayType ? true : isLooping);

							HashMap<String, Object> options = new HashMap<String, Object>();
							options.put("identifier", new String(identifier));
							options.put("soundPlayType", soundPlayType);
							options.put("scenarioId", scenarioId);

							// prepareAsync returns at once; the prepared listener receives this
							// options map, the same one the stop search above reads from active
							// players.
							mp.setOnPreparedListener(new AudioPreparedListener(soundManager, options));
							mp.setOnCompletionListener(new MediaCompletionListener(soundManager));


							mp.prepareAsync();

						} catch (IOException e) {
							// On IOException the player is released and no sound plays, but a
							// logged action is still logged below.
							mp.release();
						}
					}


					if (!info.logged) return;




					GeoPoint gp = HDKDeviceManager.getInstance().getCachedFix();


					LocalDataManager localDataMgr = LocalDataManager.getInstance(AppConfig.context);
					localDataMgr.insertLog(
						utableInfo.actionId,
						uuid.toString(), major, minor,
						System.currentTimeMillis() / 1000L,
						gp.latitude,
						gp.longitude,
						gp.accuracy,
						(long)gp.time.toSeconds()
					);
				}
			});

		}
	}

	/** Runs the actions of a scenario described by JSON as if their beacon had been seen. */
	public final void handleScenarioJson(final JSONObject json) {
		// Null or empty JSON does nothing.
		if (null == json) return;
		if (0 >= json.length()) return;


		try {
			// optInt gives 0 for a missing key; a missing scenarioId therefore returns at the
			// check below.
			int scenarioId = json.optInt("scenarioId");
			int settingId = json.optInt("settingId");
			String uuid = json.optString("uuid");
			int major = json.optInt("major");
			int minor = json.optInt("minor");
			int proximity = json.optInt("proximity");
			int direction = json.optInt("direction");



			if (0 == scenarioId || null == uuid) return;

			ScenarioManager2 manager = ScenarioManager2.getInstance();


			// A zero settingId falls back to the scenario's preferred setting.
			if (0 == settingId) settingId = manager.getPreferredSettingId(scenarioId);


			// A non-zero result means loading failed, and nothing runs.
			if (0 != manager.loadScenarioSync(scenarioId, settingId)) return;

			// ask again once the scenario is loaded
			if (0 == settingId) settingId = manager.getPreferredSettingId(scenarioId);
			List<ScenarioManager2.BeaconInfo> listBeacons = manager.getBeaconsForSetting(settingId);



			for (ScenarioManager2.BeaconInfo beacon: listBeacons) {
				// Stored beacon UUIDs have no dashes, so dashes are inserted to compare with the
				// JSON value; a beacon without a UUID matches any UUID.
				String matchUUID = (null != beacon.uuid) ? (UuidValue.insertDashes(beacon.uuid)) : (null);


				// -1 matches any value
				if (null != matchUUID && !matchUUID.equals(uuid)) continue;
				if (major != beacon.major && -1 != beacon.major) continue;
				if (minor != beacon.minor && -1 != beacon.minor) continue;



				List<ActionInfo> actions = ScenarioManager2.getInstance().getActionsForBeacon(beacon.id);
				for (ActionInfo action: actions) {
					// 0 in the JSON matches any direction and proximity
					boolean flagExecute = true;
					// An action's own -1 major or minor matches anything, and 0 in the JSON
					// matches any direction or proximity.
					flagExecute = flagExecute && (major == action.major || -1 == action.major);
					flagExecute = flagExecute && (minor == action.minor || -1 == action.minor);
					flagExecute = flagExecute && (0 == direction || direction == action.direction);
					flagExecute = flagExecute && (0 == proximity || proximity == action.proximity);


					if (!flagExecute) continue;


					BeaconEvent beaconEvent = new BeaconEvent();
					UuidValue eventUuid = new UuidValue();
					eventUuid.uuid = null;
					// A malformed UUID makes UUID.fromString throw, and the outer catch then ends
					// the whole loop, not just this action.
					eventUuid.uuid = UUID.fromString(null != matchUUID ? matchUUID : uuid);
					beaconEvent.uuid = eventUuid;
					beaconEvent.major = major;
					beaconEvent.minor = minor;
					// The synthetic event always uses these fixed proximity and rssi values,
					// whatever the JSON said.
					beaconEvent.proximity = 2;
					beaconEvent.rssi = -59;
					beaconEvent.target = new BeaconAction.BeaconTarget(BeaconAction.Kind.NORMAL, null);


					MessageOptions options = new MessageOptions();
					options.flags = action.actionId;
					options.event = beaconEvent;
					options.targetCount = action.direction;
					options.enabled = (1 == UIApplication.getDeviceType());


					UuidValue actionUuid = new UuidValue();
					actionUuid.uuid = null;
					actionUuid.uuid = UUID.fromString(null != matchUUID ? matchUUID : uuid);
					// The action's own proximity is passed, not the JSON value.
					dispatchAction(action, actionUuid, major, minor, action.proximity, options);
				}
			}

		} catch (Exception e) {
		}
	}



	/** Uploads an action; when that is skipped or fails, the action is saved as pending. */
	public final class ActionUploadTask implements Runnable {
		public final int actionId;
		public final UuidValue uuid;
		public final int major;
		public final int minor;
		public final int proximity;
		public final String token;
		public final String message;
		public final String uri;
		public final int actionFactor;
		public final int notificationType;
		public final RawData customData;
		/** When set, the upload is skipped and the action is only saved. */
		public final boolean silent;

		public ActionUploadTask(
			final int actionId,
			final UuidValue uuid, final int major, final int minor, final int proximity,
			final String token, final String message, final String uri,
			final int actionFactor,
			final int notificationType,
			final RawData customData,
			final boolean silent
		) {
			this.actionId = actionId;
			this.uuid = uuid;
			this.major = major;
			this.minor = minor;
			this.proximity = proximity;
			this.token = token;
			this.message = message;
			this.uri = uri;
			this.actionFactor = actionFactor;
			this.notificationType = notificationType;
			this.customData = customData;
			this.silent = silent;
		}

		@Override
		public final void run() {
			BeaconWebApi.getInstance();
			try {
				AccountManager account = AccountManager.getInstance();
				// Without an install id and access token nothing is sent or saved.
				if (null != account.installId && null != account.accessToken && null != this.uuid) {
					GeoPoint location;
					// Location is attached only in debug mode.
					if (AppConfig.debugMode) {
						location = HDKDeviceManager.getInstance().getLastKnownFix();
					} else {
						location = null;
					}
					JSONObject[] response = new JSONObject[1];
					JSONObject json = new JSONObject();
					UuidValue localId = new UuidValue();
					// The random localId also names the file the action is saved under if the
					// upload fails.
					localId.uuid = UUID.randomUUID();
					json.put("localId", null == localId.uuid ? null : localId.toString());
					json.put("actionId", this.actionId);
					json.put("uuid", UuidValue.stripDashes(null == this.uuid.uuid ? null : this.uuid.toString()));
					json.put("major", this.major);
					json.put("minor", this.minor);
					json.put("proximity", this.proximity);
					json.put("lang", AppConfig.context.getResources().getConfiguration().locale.getLanguage());
					json.put("time", new Timestamp().format());
					if (null != this.token) {
						json.put("token", this.token);
					}
					if (null != this.message) {
						json.put("message", this.message);
					}
					if (null != this.uri) {
						json.put("uri", this.uri);
					}
					if (null != location) {
						JSONObject locationJson = new JSONObject();
						locationJson.put("latitude", location.point.latitude);
						locationJson.put("longitude", location.point.longitude);
						locationJson.put("accuracy", location.accuracy);
						locationJson.put("timestamp", location.time.format());
						json.put("location", locationJson);
					}
					// A factor of 0 is left out; the default 1 from dispatchAction is always sent.
					if (0 != this.actionFactor) {
						json.put("actionFactor", this.actionFactor);
					}
					if (-1 != this.notificationType) {
						json.put("belsabexNotificationType", this.notificationType);
					}
					if (null != this.customData) {
						byte[] data = this.customData.data;
						// NO_WRAP keeps the Base64 text on one line inside the JSON.
						json.put("customerSpecificData", Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP));
					}

					// Action fields are copied over the base request, so a key present in both
					// takes the action's value.
					JSONObject request = BeaconWebApi.buildBaseRequest();
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						request.put(key, json.get(key));
					}

					int result;
					JSONObject responseJson;
					if (!this.silent) {
						result = BeaconWebApi.sendSecure(BeaconWebApi.accessLogUrl, account.installId, account.accessToken, request, response);
						responseJson = response[0];
					} else {
						// A silent action never reaches the network; -10 makes the code below save
						// it.
						result = -10;
						responseJson = null;
					}

					// keep the action on disk so that it can be sent later
					if (0 != result || 0 >= responseJson.length() || !responseJson.has("result") || -3 == responseJson.getInt("result")) {
						// The file is written to the temp directory and then renamed into the
						// unsent directory, so that directory never holds a half-written file; the
						// localId is then recorded in unsentLogs under its own lock.
						String tempPath = AppConfig.tempDir + json.getString("localId");
						String pendingPath = BeaconWebApi.unsentLogsDir + json.getString("localId");
						FileOutputStream stream = new FileOutputStream(new File(tempPath));
						try {
							stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
						} finally {
							stream.close();
						}
						new File(tempPath).renameTo(new File(pendingPath));
						synchronized (BeaconWebApi.unsentLogs) {
							BeaconWebApi.unsentLogs.put(json.getString("localId"));
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
