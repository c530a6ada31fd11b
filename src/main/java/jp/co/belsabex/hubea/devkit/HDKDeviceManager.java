/*
 * Keeps app-wide device state in static flags and reports each change to
 * NotificationCenter.defaultCenter: network, location permission and mode, Bluetooth LE, and
 * whether a push token is held. Each report goes under one status name, with the EVENT_ code as
 * the sender and an isenabled flag. getInstance builds the single instance lazily: it reads the
 * flags once, registers StateChangedReceiver for runtime broadcasts, and on HubeaAppManager's
 * executor builds the Google API client, refreshes push registration and connects. Once connected,
 * fused location updates reach onLocationChanged, which drops inaccurate fixes, marks the cached
 * fix outdated after a move and posts each accepted location. FCM data messages arrive in
 * FcmPushMessageReceiver, which acts on their cmd value, and FcmRegistrationService sends a
 * changed token to the web API.
 */
package jp.co.belsabex.hubea.devkit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import app.bridge.AccessTokenTask;
import app.bridge.AccountManager;
import app.bridge.AppConfig;
import app.bridge.BeaconWebApi;
import app.bridge.HubeaAppManager;
import app.bridge.ScenarioManager;

import app.geo.GeoPoint;
import app.geo.NotificationCenter;

import org.json.JSONObject;

/**
 * Wrapper for Android on-board device management functions: location, network and bluetooth-le.
 * Also handles Firebase Cloud Messaging and other device specific actions.
 */
public final class HDKDeviceManager
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
               LocationListener {

    /**
     * sendStatus posts these codes as the notification's sender, wrapped in an Integer, so
     * listeners tell the kinds of status apart by them and the values must stay distinct.
     */
    public static final int EVENT_NETWORK_STATUS = 0;
    public static final int EVENT_LOCATION_STATUS = 1;
    public static final int EVENT_BLE_STATUS = 2;
    public static final int EVENT_PUSH_STATUS = 3;
    public static final int EVENT_LOCALE_CHANGED = 4;

    /**
     * Values of the "cmd" key of an FCM data message, compared in onMessageReceived; CMD_RESTART
     * is matched but leads to no action.
     */
    public static final String CMD_RENEW_ACCESS_TOKEN = "renew";
    public static final String CMD_SYNCHRONIZE_SCENARIOS = "synchronize";
    public static final String CMD_CUSTOM_MESSAGE = "custom";
    public static final String CMD_RESTART = "mugen";

    /**
     * Static state shared by the receivers, the service and the instance. pushToken is written by
     * onNewToken, and tokenRegistered is only ever set to pushToken != null, so it says a token is
     * held, not that the server accepted it.
     */
    public static String pushToken;
    public static boolean tokenRegistered;
    public static boolean networkAvailable;
    public static boolean locationEnabled;
    public static boolean bluetoothEnabled;

    /**
     * Created lazily in getInstance without locking; this public field is still null before the
     * first getInstance call.
     */
    public static HDKDeviceManager instance;

    /**
     * Receives FCM events: each data message becomes a Bundle acted on by its cmd value, and each
     * new token is stored for the next registration run.
     */
    public static class FcmPushMessageReceiver extends FirebaseMessagingService {

        /**
         * Creates "hubea_notification_channel" only when it does not already exist, so isVibrate
         * counts only on the first creation; the platform keeps an existing channel's settings,
         * and a later call with another value changes nothing. Any error here is caught and
         * dropped.
         */
        public static void ensureNotificationChannel(boolean isVibrate) {
            try {
                NotificationManager notificationManager =
                        AppConfig.context.getSystemService(NotificationManager.class);

                if (notificationManager == null) {
                    return;
                }

                NotificationChannel channel =
                        notificationManager.getNotificationChannel("hubea_notification_channel");

                if(channel == null) {
                    CharSequence name = AppConfig.context.getString(R.string.notification_channel_name);
                    String description = AppConfig.context.getString(R.string.notification_channel_description);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    channel = new NotificationChannel(
                            "hubea_notification_channel", name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    // Set before the channel is registered, so the system keeps it.
                    channel.enableVibration(isVibrate);

                    notificationManager.createNotificationChannel(channel);
                }

            } catch (Throwable t) {
                String s = t.toString();
            }
        }

        @Override
        public final void onMessageReceived(RemoteMessage remoteMessage) {
            String from = remoteMessage.getFrom();
            Map<String, String> data = remoteMessage.getData();

            // Every data entry is copied as a string into one Bundle, so that the same object can
            // go to dispatchBundle or into a notification.
            Bundle bundle = new Bundle();
            Iterator<String> iterator = data.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                bundle.putString(key, data.getOrDefault(key, null));
            }

            try {

                if (bundle.containsKey("cmd")) {
                    String cmd = bundle.getString("cmd");
                    if (CMD_RENEW_ACCESS_TOKEN.equals(cmd)) {
                        if (bundle.containsKey("access-token")) {
                            String accessToken = bundle.getString("access-token");
                            // While authentication runs, the token is handed over only if authLock
                            // has zero permits and no authToken is set yet; then one permit is
                            // released. A second renew in the same round finds authToken set and
                            // is ignored.
                            if (HubeaAppManager.authenticating) {
                                if (0 == HubeaAppManager.authLock.availablePermits() &&
                                        HubeaAppManager.authToken == null) {
                                    HubeaAppManager.authToken = accessToken;
                                    HubeaAppManager.authLock.release();
                                }
                            } else if (accessToken.length() > 0) {
                                new AccessTokenTask(accessToken).execute(accessToken);
                            }
                        }
                    } else if (CMD_SYNCHRONIZE_SCENARIOS.equals(cmd)) {
                        // A sync request that arrives before the service is ready is dropped, not
                        // queued.
                        if (HubeaAppManager.getInstance().serviceReady) {
                            ScenarioManager.getInstance().updateScenarios();
                        }
                    } else if (CMD_RESTART.equals(cmd)) {
                        // Do nothing
                    } else if (CMD_CUSTOM_MESSAGE.equals(cmd)) {
                        // With an activity started, the whole bundle goes to the app. Otherwise it
                        // becomes a system notification whose text is the "message" value. Any
                        // non-null "sound" entry turns vibration on, but only if the channel is
                        // being created by this call.
                        if (!HubeaAppManager.noActivitiesStarted()) {
                            HubeaAppManager.getInstance().dispatchBundle(bundle);
                        } else {
                            String message = bundle.getString("message");
                            ensureNotificationChannel(bundle.get("sound") != null);
                            HubeaAppManager.showNotification(bundle, message, "jp.co.belsabex.hubea.action.CUSTOM_PUSH");
                        }
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        @Override
        public final void onNewToken(String token) {
            // Only stores the token; the server learns of it later, through refreshRegistration
            // and FcmRegistrationService.
            pushToken = token;
        }
    }

    /**
     * Turns four system broadcasts into the static flags plus a sendStatus event; getInstance
     * registers it at run time with a filter for exactly these actions.
     */
    public static class StateChangedReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch(action) {
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    HDKDeviceManager instance = getInstance();
                    // After networkAvailable is updated, a network that is up while no token is
                    // held queues RegistrationRefreshTask on the executor, which retries the push
                    // registration.
                    networkAvailable = isNetworkConnected();
                    instance.sendStatus(EVENT_NETWORK_STATUS, networkAvailable);
                    if (networkAvailable && !tokenRegistered) {
                        HubeaAppManager.getInstance();
                        HubeaAppManager.executor.submit(new RegistrationRefreshTask());
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // A missing EXTRA_STATE reads as Integer.MIN_VALUE and falls into default,
                    // like the turning-on and turning-off states, so only the final on and off
                    // states change the flag.
                    switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                              Integer.MIN_VALUE)) {
                        case BluetoothAdapter.STATE_OFF:
                            bluetoothEnabled = false;
                            getInstance().sendStatus(EVENT_BLE_STATUS, bluetoothEnabled);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            HDKDeviceManager instance = getInstance();
                            // STATE_ON does not simply mean true: isBluetoothLeAvailable also
                            // needs the BLE system feature, so a device without LE reports false.
                            bluetoothEnabled = isBluetoothLeAvailable();
                            instance.sendStatus(EVENT_BLE_STATUS, bluetoothEnabled);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case LocationManager.MODE_CHANGED_ACTION: {
                    HDKDeviceManager instance = getInstance();
                    locationEnabled = isLocationEnabled();
                    instance.sendStatus(EVENT_LOCATION_STATUS, locationEnabled);
                    break;
                }
                case Intent.ACTION_LOCALE_CHANGED: {
                    Locale newLocale = AppConfig.context.getResources().getConfiguration().locale;
                    // Only the language code is kept, e.g. "ja" from a ja_JP locale, and the event
                    // always reports true.
                    getInstance().language = newLocale.getLanguage();
                    newLocale.toString();
                    getInstance().sendStatus(EVENT_LOCALE_CHANGED, true);
                    break;
                }
            }
        }
    }

    /**
     * True only when a default adapter exists, is enabled and the device declares
     * FEATURE_BLUETOOTH_LE; with no adapter it is false.
     */
    public static boolean isBluetoothLeAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return AppConfig.context.getPackageManager()
                                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }

    /**
     * Without fine location permission the result is false. Otherwise LOCATION_MODE is compared
     * with LOCATION_MODE_OFF, and a setting that cannot be read counts as enabled.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLocationEnabled() {
        if (!hasLocationPermission()) {
            return false;
        }

        try {
            return Settings.Secure.getInt(
                AppConfig.context.getContentResolver(),
                Settings.Secure.LOCATION_MODE
            ) != Settings.Secure.LOCATION_MODE_OFF;
        }  catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    /**
     * Checks ACCESS_FINE_LOCATION only; if checkSelfPermission throws, the permission is reported
     * as granted.
     */
    public static boolean hasLocationPermission() {
        Context context = AppConfig.context;
        try {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * A connecting network already counts as available; no active network means false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)AppConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private static final int MAX_PAST_WINDOW = 10; // seconds into past

    /**
     * Accepts a fix whose time lies within 10 seconds of System.currentTimeMillis in either
     * direction, because of the abs, and whose accuracy is at most 200. A fix 4 s old with
     * accuracy 150 passes; one 12 s old, or with accuracy 250, fails.
     */
    public static boolean isFixAccurate(GeoPoint location) {
        double pastdelta = Math.abs((location.time.millis - System.currentTimeMillis()) / 1000.0);
        return pastdelta < MAX_PAST_WINDOW && location.accuracy <= 200.0;
    }

    /**
     * How far a new fix may be from the cached fix before the cached fix counts as outdated.
     * Uses the units of GeoPoint.distanceTo.
     */
    private static final double TARGET_DISTANCE = 100.0;

    /**
     * Day of month (1 to 31) on which the Play services dialog was last offered. It is stored
     * under "lastDayOfMonth"; 0 means it has not yet been loaded from preferences.
     */
    public int lastDayOfMonth = 0;

    /**
     * The Google API client is built on the executor task, not here, so apiClient can still be
     * null just after this returns; getLastKnownFix checks for that.
     */
    public static HDKDeviceManager getInstance() {
        if (instance == null) {
            instance = new HDKDeviceManager();

            Locale currentLocale = AppConfig.context.getResources().getConfiguration().locale;

            String deviceLabel = Build.MODEL;
            String buildNumber = String.format("%d", Build.VERSION.SDK_INT);
            instance.language = currentLocale.getLanguage();
            String countryCode = currentLocale.toString();

            instance.statusReportEnabled = true;
            // Starting with locationOutdated true makes getCurrentFix skip cachedFix and ask the
            // provider.
            instance.locationOutdated = true;

            LocationManager locationManager =
                (LocationManager)AppConfig.context.getSystemService(Context.LOCATION_SERVICE);

            HubeaAppManager.getInstance();
            HubeaAppManager.executor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        // createGAC has to run before apiClient.connect, which needs the client it
                        // assigns.
                        instance.createGAC();
                        instance.refreshRegistration();
                        instance.apiClient.connect();
                    }
                }
            );

            // The flags are read once here, so they hold values before the first broadcast; no
            // status event is sent for this initial read.
            networkAvailable = isNetworkConnected();
            locationEnabled = isLocationEnabled();
            bluetoothEnabled = isBluetoothLeAvailable();

            // Registered at run time: from Android 8 a manifest receiver gets none of these but
            // the locale change.
            IntentFilter stateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            stateFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
            stateFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            AppConfig.context.registerReceiver(new StateChangedReceiver(), stateFilter);
        }

        return instance;
    }

    /**
     * Check for Play services requirements.
     * @param activity Activity to contextually attach any popup for user acknowledgement
     */
    public final void checkPlayServices(Activity activity) {
        // Acts only on a non-zero availability status, and offers the dialog at most once per day
        // number for the status codes listed. Only the day number is stored: if the last offer was
        // on the 14th and today is the 15th, the 15th is saved and the dialog is shown, but a
        // later call on the 15th of a later month counts as already offered.
        GoogleApiAvailability availabilityChecker = GoogleApiAvailability.getInstance();

        int status = availabilityChecker.isGooglePlayServicesAvailable(AppConfig.context);
        if (status != 0) {
            if (lastDayOfMonth == 0) {
                SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(AppConfig.context);
                lastDayOfMonth = sharedPrefs.getInt("lastDayOfMonth", 0);
            }
            // the error dialog is offered at most once a day
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            boolean shouldRequestInstall = false;
            if (today != lastDayOfMonth) {
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(AppConfig.context).edit();
                editor.putInt("lastDayOfMonth", today).apply();
                lastDayOfMonth = today;
                shouldRequestInstall = true;
            }
            if (shouldRequestInstall) {
                if (status == 1 ||
                        status == 2 ||
                        status == 3 ||
                        status == 9) {
                    // 9000 is the request code the activity gets back once the user has dealt with
                    // the dialog.
                    availabilityChecker.getErrorDialog(activity, status, 9000, null).show();
                }
            }
        }
    }

    /**
     * Asks the fused provider only with permission and a connected client, and a non-null answer
     * also updates lastLocation. A failure or a missing fix gives GeoPoint(0.0, 0.0), so the
     * result is never null and always becomes lastFix.
     */
    public final GeoPoint getLastKnownFix() {
        GeoPoint location = null;
        if (hasLocationPermission()) {
            try {
                Location googleLocation = apiClient != null && apiClient.isConnected() ?
                               LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;
                if (googleLocation != null) {
                    lastLocation = googleLocation;
                    location = new GeoPoint(googleLocation);
                }
            } catch (Exception e) {
                location = null;
            }
        }

        if (location == null) {
            location = new GeoPoint(0.0, 0.0);
        }

        lastFix = location;
        return location;
    }

    /**
     * Report background changes to registered listeners.
     */
    public final void sendStatus(int event, boolean status) {
        // statusReportEnabled, set true in getInstance, gates every report; the boolean goes under
        // the isenabled key.
        if (statusReportEnabled) {
            HashMap <String, Object> map = new HashMap<>();
            map.put("jp.co.belsabex.hubea.device.status.isenabled", new Boolean(status));
            NotificationCenter.defaultCenter.postNotificationWith(
                new Integer(event), "jp.co.belsabex.hubea.device.status", map);
        }
    }

    /**
     * Registers a push notification device token if available.
     */
    public final void refreshRegistration() {
        // Without a token and with network, FcmRegistrationService is started if Play services is
        // available, and the service posts the push status itself. Otherwise EVENT_PUSH_STATUS is
        // posted at once; for example, no network and no token posts false.
        tokenRegistered = pushToken != null;
        if (!tokenRegistered && networkAvailable) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppConfig.context) == 0 &&
                    pushToken == null) {
                Intent refreshIntent =
                    new Intent(AppConfig.context, FcmRegistrationService.class);
                AppConfig.context.startService(refreshIntent);
            }
        } else {
            sendStatus(EVENT_PUSH_STATUS, tokenRegistered);
        }
    }

    /**
     * Runs on the IntentService worker thread, which takes one intent at a time: it loads the
     * account if needed, sends a changed token to the server, posts the push status and starts app
     * initialization.
     */
    public static class FcmRegistrationService extends IntentService {

        /**
         * Cleared in finally, so an exception does not leave the guard set.
         */
        public boolean running = false;

        public FcmRegistrationService() {
            super("FcmRegistrationService");
        }

        @Override
        public final void onHandleIntent(Intent intent) {

            if (running) return;

            try {
                running = true;
                tokenRegistered = pushToken != null;

                // (re)register new token if necessary
                AccountManager accountManager = AccountManager.getInstance();
                if (accountManager.installId == null) {
                    accountManager.loadAccount();
                }

                // The server is called only when the stored authResult is non-zero and either no
                // previous token is saved or the saved one does not end with pushToken. A saved
                // "x:abc" with pushToken "abc" skips the call.
                if (accountManager.authResult != 0 &&
                        (accountManager.previousToken == null ||
                                (pushToken != null &&
                                        !accountManager.previousToken.endsWith(pushToken)))) {
                    BeaconWebApi.getInstance();
                    int authResult =
                            BeaconWebApi.registerDeviceToken(accountManager.installId,
                                    accountManager.accessToken, pushToken);

                    // Only result 0 saves the account; any other result leaves the stored account
                    // unchanged, so a later run makes the same comparison again.
                    if (authResult == 0) { // successful registration
                        AccountManager.saveAccount(accountManager.authResult, accountManager.installId, accountManager.accessToken);
                    }
                }

                // The status is posted whatever the registration outcome and reflects only whether
                // a token is held; startInitialization follows on every run that does not throw.
                HashMap<String, Object> eventMap = new HashMap<>();
                eventMap.put("jp.co.belsabex.hubea.device.status.isenabled", new Boolean(tokenRegistered));
                NotificationCenter notificationCenter = NotificationCenter.defaultCenter;
                notificationCenter.postNotificationWith(new Integer(EVENT_PUSH_STATUS),
                        "jp.co.belsabex.hubea.device.status", eventMap);

                HubeaAppManager.getInstance().startInitialization();
            } catch (Exception e) {
                String message = e.getMessage();
            } finally {
                running = false;
            }
        }
    }

    public GoogleApiClient apiClient;

    // Builds the Google API client for the fused location provider.
    private GoogleApiClient createGAC () {
        // This instance receives the client's callbacks, onConnected, onConnectionSuspended and
        // onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(AppConfig.context).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        return apiClient;
    }

    // data cache
    public GeoPoint cachedFix;
    /**
     * Latest result of getLastKnownFix; getCachedFix copies it into cachedFix when the cache is
     * empty.
     */
    public GeoPoint lastFix;
    public String language;
    /**
     * Read by sendStatus; when false, no device status is posted.
     */
    public boolean statusReportEnabled;

    /**
     * Synchronized on the instance. It returns a copy of cachedFix when one exists, or fills the
     * cache from lastFix. When neither exists, getLastKnownFix first fills lastFix, with (0,0) if
     * no fix is available, and the cache is copied from it.
     */
    public final synchronized GeoPoint getCachedFix() {

        if (cachedFix != null) {
            return cachedFix.clone();
        } else if (lastFix != null) {
            cachedFix = lastFix.clone();
            return cachedFix.clone();
        } else {
            GeoPoint currentFix = getLastKnownFix();
            cachedFix = lastFix.clone();
            lastFix = lastFix.clone();
            return cachedFix;
        }
    }

    /**
     * Returns null without permission or when the provider call throws. cachedFix is used only
     * while locationOutdated is false; otherwise the provider is asked, with getLastKnownFix as
     * the fallback. Unlike getCachedFix, it never writes cachedFix.
     */
    public final GeoPoint getCurrentFix() {

        GeoPoint location = null;

        if (hasLocationPermission()) {
            // use the cached fix while the device is not known to have moved
            if (cachedFix != null && !locationOutdated)
                location = cachedFix.clone();

            if (location == null)
                try {
                    Location googleLocation = LocationServices.FusedLocationApi.getLastLocation(
                            apiClient);
                    location = googleLocation != null ? new GeoPoint(googleLocation) :
                               getLastKnownFix();
                } catch (Exception e) {
                    location = null;
                }
        }

        return location;
    }

    /**
     * Most recent platform Location, written by onLocationChanged, getLastKnownFix and
     * onConnected.
     */
    public Location lastLocation;

    @SuppressLint("MissingPermission")
    @Override
    public final void onConnected(Bundle bundle) {

        // With permission, an empty lastLocation is seeded, and updates are requested with the
        // default parameters of LocationRequest.create(), with this instance as listener; without
        // permission no updates are requested here.
        if (hasLocationPermission()) {
            if (lastLocation == null) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                        apiClient);
            }

            if (lastLocation != null) {
                long delta =
                    (Calendar.getInstance().getTimeInMillis() - lastLocation.getTime()) / 1000;
            }

            // From now on, moves of the device reach onLocationChanged.
            synchronized(this) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LocationRequest.create(), this);
            }
        }
    }

    public boolean locationOutdated; // set once the device has moved away from the cached fix
    public boolean lowAccuracyPending; // set while only inaccurate fixes arrive

    @Override
    public final void onConnectionFailed(ConnectionResult result) {

        int code = result.getErrorCode();

        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.put("NSLocalizedDescription", "GoogleApiClientの接続に失敗した");
        } catch (Exception e) {
            // noop
        }
        errorInfo.optString("NSLocalizedDescription");
    }

    @Override
    public final void onConnectionSuspended(int i) {

        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.put("NSLocalizedDescription", "GoogleApiClientの接続が中断された");
        } catch (Exception e) {
            // noop
        }
        errorInfo.optString("NSLocalizedDescription");
    }

    @Override
    public final void onLocationChanged(Location location) {

        if (location == null)
            return;

        lastLocation = location;

        sendStatus(EVENT_LOCATION_STATUS, locationEnabled);

        GeoPoint movedFix = new GeoPoint(location);
        // An inaccurate fix sets lowAccuracyPending and returns before the outdated check and the
        // location post; the next accurate fix clears the flag.
        if (!isFixAccurate(movedFix)) {
            lowAccuracyPending = true;
            synchronized(this) {
            }
            return;
        } else if (lowAccuracyPending) {
            lowAccuracyPending = false;
            synchronized(this) {
            }
        }

        // Marks the cache outdated only when one exists and the move is over 100, e.g. 150 away
        // sets it and 80 does not. The distance is measured against cachedFix.
        if (cachedFix != null && !locationOutdated &&
                Math.abs(movedFix.distanceTo(cachedFix)) > TARGET_DISTANCE) {
            locationOutdated = true;
        }

        // The posted point is the incoming location, stored in lastLocation above.
        NotificationCenter.defaultCenter.postNotificationWith(new GeoPoint(lastLocation),
                "jp.co.belsabex.hubea.device.location", null);

    }
}
