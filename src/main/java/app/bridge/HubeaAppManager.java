/*
 * Coordinates app-wide startup of the beacon service. It tracks which activities are started so it
 * can post foreground and background notifications, queues incoming action bundles until the
 * service is ready, and runs device authentication on one background executor. startInitialization
 * needs an authentication result to exist already. Its thread starts the services, waits for two
 * completion notifications through initDone, marks serviceReady, flushes queued bundles, and
 * registers FetchReceiver with a half-day repeating alarm. Results and status changes travel
 * through NotificationCenter.defaultCenter, and most state is static or held by the single
 * instance from getInstance.
 */
package app.bridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.beacon3.BeaconActionManager;
import app.geo.NotificationCenter;
import app.geo.Timestamp;
import ui.BaseActivity;
import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.mybeaconlauncher.hubea.BeaconSearchService;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class HubeaAppManager extends ManagerBase implements Application.ActivityLifecycleCallbacks {
    public static HubeaAppManager instance = null;
    /**
     * Holds one permit that is used two ways. While a run holds it, new submissions are skipped.
     * In the pushed-token path, the run takes the permit and then waits for it to come back, which
     * signals that the token arrived.
     */
    public static final Semaphore authLock = new Semaphore(1, false);

    public boolean serviceReady = false;
    public boolean receiverRegistered = false;
    public boolean mainActivityAlive = false;
    public WeakReference<Activity> mainActivityRef = null;
    /**
     * Holds bundles received before the service is ready or while no activity is started. It may
     * contain nulls, which flushPendingBundles skips.
     */
    public ArrayList pendingBundles;
    public final FetchReceiver fetchReceiver = new FetchReceiver();
    /**
     * Records the last refresh in seconds on the Timestamp reference scale. Starting at 0 means
     * the first refreshIfDue call with result 1 always fires.
     */
    public static double lastFetchTime = 0.0;
    public static String launcherActivityName = null;
    /**
     * Has a single thread, so submitted authentication runs execute one after another.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by the running task, not by authenticate itself, and cleared before the result is
     * posted.
     */
    public static boolean authenticating;
    /**
     * Holds the access token from the latest run; each run clears it at its start.
     */
    public static String authToken;

    /**
     * The init thread creates this with zero permits, and onInitDoneNotification releases it so
     * the thread's bounded waits return early. It is null outside those waits.
     */
    public Semaphore initDone;

    /**
     * Keys are activity hash codes as strings; only the number of keys is used.
     */
    public static ConcurrentHashMap<String, Integer> startedActivities;

    /**
     * Drops the saved account. It deletes the account file under the same hashed name SecureStore
     * uses, resets the in-memory account fields and clears the announcement preferences. A failed
     * delete is ignored, so memory is cleared even if the file remains.
     */
    public static void clearStoredData() {
        AccountManager a = AccountManager.getInstance();
        SecureStore.getInstance();
        try {
            String fileName = SecureStore.hashFileName("jp.co.belsabex.hubea.account");
            File file = new File(AppConfig.context.getDir("kc", Context.MODE_PRIVATE), fileName);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        } catch (Exception e) {}
        a.installId = null;
        a.accessToken = null;
        a.previousToken = null;
        a.authResult = 0;
        if (null == AnnounceStore.instance) {
            AnnounceStore.getInstance();
        }
        AnnounceStore.instance.prefs.edit().clear().commit();
    }

    /**
     * Reads the whole file in 256-byte chunks and decodes it as UTF-8. It returns null when the
     * file is absent or a read fails, and an empty string for an empty file.
     */
    public static String readFileText(File file) {
        BufferedInputStream bis = null;
        String ret = null;
        if (file.exists()) {
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte readBuf[] = new byte[256];
                int read_size;
                while(true) {
                    read_size = bis.read(readBuf, 0, readBuf.length);
                    if(read_size == -1) break;
                    baos.write(readBuf, 0, read_size);
                }
                ret = new String(baos.toByteArray(), "UTF-8");
            } catch (IOException e) {
            } finally {
                try {if(bis != null) bis.close();} catch(IOException e) {}
            }
        }
        return ret;
    }

    public static HubeaAppManager getInstance() {
        if (null == instance) {
            instance = new HubeaAppManager();
            instance.pendingBundles = new ArrayList();
        }
        return instance;
    }

    /**
     * Its name is passed as a string to addObserver in startInitialization, so the two must stay
     * in step. The null check drops notifications that arrive after initDone was cleared.
     */
    private void onInitDoneNotification(Object oj1, Object oj2) {
        if (null != initDone) initDone.release();
    }

    /**
     * Resolves and caches this package's launcher activity. With several matches the last one
     * wins; with none, the field stays null and the query repeats on the next call.
     */
    public static synchronized String getLauncherActivityName() {
        if (null == launcherActivityName) {
            String myPackageName = AppConfig.context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = AppConfig.context.getPackageManager();
            for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES)) {
                if (myPackageName.equals(resolveInfo.activityInfo.packageName)) {
                    launcherActivityName = resolveInfo.activityInfo.name;
                }
            }
        }
        return launcherActivityName;
    }

    /**
     * Re-runs authentication at most once per hour, and only while the stored result is 1, the
     * synchronous registration outcome. Example: with the last refresh at 1000 and now at 4700,
     * the difference of 3700 exceeds 3600, so it fires and records 4700.
     */
    public static void refreshIfDue() {
        AccountManager a = AccountManager.getInstance();
        if (1 == a.authResult) {
            double now = (new Timestamp()).toAppleReferenceSeconds();
            if (3600.0 < now - lastFetchTime) {
                lastFetchTime = now;
                HubeaAppManager.getInstance();
                authenticate(true);
            }
        }
    }

    /**
     * True when no activity sits between onActivityStarted and onActivityStopped.
     */
    public static boolean noActivitiesStarted() {
        boolean ret;
        synchronized (startedActivities) {
            ret = 0 == startedActivities.size();
        }
        return ret;
    }

    public static void showNotification(Bundle userInfo, String text, String action) {
        try {
            // The millisecond clock, narrowed to int, serves as both the notification id and the
            // PendingIntent request code. Notifications posted in different milliseconds therefore
            // get separate intents rather than overwriting each other's extras.
            int notificationId = (int)(System.currentTimeMillis());
            // 通知を作成
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AppConfig.context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppConfig.context, "hubea_notification_channel");
            builder.setSmallIcon(R.drawable.small_icon22);
            builder.setContentText(text);
            builder.setContentTitle(AppConfig.context.getString(R.string.app_name));
            builder.setWhen((new Date()).getTime());
            builder.setTicker(text);
            builder.setAutoCancel(true);
            // 通知クリックを受け取るように
            Intent intent = new Intent(AppConfig.context, Class.forName(HubeaAppManager.getLauncherActivityName()));
            intent.putExtra("jp.co.belsabex.hubea.extra.NOTIFICATION_ID", notificationId);
            intent.setAction(action);
            intent.putExtra("jp.co.belsabex.hubea.extra.USER_INFO", userInfo);
            PendingIntent pendingIntent = PendingIntent.getActivity(AppConfig.context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(notificationId, builder.build());
        } catch(Exception e) {}
    }

    /**
     * When depended is false and a result is already stored, it reports that result through the
     * auth.result notification and returns false. Otherwise it submits one run to the executor
     * unless a run holds authLock, and returns true whether or not a run was submitted.
     */
    public static boolean authenticate(boolean depended) {
        AccountManager a = AccountManager.getInstance();
        int result = a.authResult;
        if (!depended && 0 != result) {
            NotificationCenter.defaultCenter.postNotification(new Integer(result), "jp.co.belsabex.hubea.auth.result");
            return false;
        }
        if (!authenticating) {
            synchronized (authLock) {
                // Submission is skipped only while a run holds the permit, which happens in the
                // pushed-token path.
                if (0 != authLock.availablePermits()) {
                    getInstance();
                    executor.submit(new Runnable() {
                        @Override
                        public final void run() {
                            HashMap<String, Integer> map = null;
                            try {
                                // step: 1 install, 2 synchronous token registration, 3 token registration,
                                // 5 access token notification, 6 saving the account
                                authToken = null;
                                // step records how far the run got and is reported with the code
                                // when the result is 0. Step 0 with a nonzero result means the
                                // pushed-token path succeeded.
                                int step = 1;
                                authenticating = true;
                                AccountManager a = AccountManager.getInstance();
                                HDKDeviceManager.getInstance();
                                String apnsToken = HDKDeviceManager.pushToken;
                                String installId = a.installId;
                                HDKDeviceManager.getInstance();
                                boolean tokenRegistered = HDKDeviceManager.tokenRegistered;
                                int result = 0;
                                String [] ret = new String[2];
                                // On success, ret holds the install id and the install token. A
                                // nonzero code skips registration and ends the run with result 0
                                // and step 1.
                                int code = BeaconWebApi.getInstance().install(ret);
                                if (0 == code) {
                                    installId = ret[0];
                                    String installToken = ret[1];
                                    long maxCount = 400;

                                    // Polls for the push token up to 400 times at 5 ms each, about
                                    // 2 seconds. Because of the post-decrement, running out leaves
                                    // maxCount at -1, and an interrupted sleep forces it negative.
                                    // So 0 > maxCount below means no token arrived in time.
                                    while (null == apnsToken && 0 < maxCount--) {
                                        try {Thread.sleep(5);} catch (Exception e) {maxCount = -1;}
                                        HDKDeviceManager.getInstance();
                                        apnsToken = HDKDeviceManager.pushToken;
                                    }
                                    if (0 > maxCount) {
                                        tokenRegistered = false;
                                    }
                                    // With logging enabled, the synchronous path is always taken.
                                    if (AppConfig.loggingEnabled) {
                                        tokenRegistered = false;
                                    }
                                    if (!tokenRegistered) {
                                        step = 2;
                                        String accessToken[] = new String[1];
                                        code = BeaconWebApi.getInstance().registerDeviceTokenSync(installId, installToken, apnsToken, accessToken);
                                        // Codes -11, -12 and -13 are accepted like 0 and still
                                        // yield result 1 with the returned token.
                                        if (0 == code || -11 == code || -12 == code || -13 == code) {
                                            result = 1;
                                            authToken = accessToken[0];
                                        }
                                    } else {
                                        // Takes the only permit, so the tryAcquire below can
                                        // succeed only after something releases it again; that
                                        // release is the arrival signal being waited for.
                                        authLock.acquire();
                                        code = BeaconWebApi.getInstance().registerDeviceToken(installId, installToken, apnsToken);
                                        if (0 == code) {
                                            // wait until the pushed access token has been received
                                            if (authLock.tryAcquire(10, TimeUnit.SECONDS)) {
                                                BeaconWebApi webapi1 = BeaconWebApi.getInstance();
                                                // authToken here is whatever was stored while this
                                                // thread waited. Result 2 marks a completed
                                                // pushed-token registration.
                                                code = webapi1.notifyPushedAccessToken(installId, authToken);
                                                if (0 == code) {
                                                    result = 2;
                                                    step = 0;
                                                } else {
                                                    step = 5;
                                                }
                                            } else {
                                                // After 10 seconds without the signal, it falls back
                                                // to synchronous registration exactly as in the
                                                // branch above.
                                                step = 2;
                                                String accessToken[] = new String[1];
                                                code = BeaconWebApi.getInstance().registerDeviceTokenSync(installId, installToken, apnsToken, accessToken);
                                                if (0 == code || -11 == code || -12 == code || -13 == code) {
                                                    result = 1;
                                                    authToken = accessToken[0];
                                                }
                                            }
                                        } else {
                                            step = 3;
                                        }
                                    }
                                }
                                // Saves only a nonzero result that is not lower than the stored
                                // one, so a 1 never overwrites a stored 2. A failed save turns the
                                // run into a failure at step 6.
                                if (0 != result && a.authResult <= result && !AccountManager.saveAccount(result, installId, authToken)) {
                                    step = 6;
                                    result = 0;
                                }
                                authenticating = false;
                                if (0 == result) {
                                    map = new HashMap<String, Integer>();
                                    map.put("jp.co.belsabex.hubea.auth.error.step", step);
                                    map.put("jp.co.belsabex.hubea.auth.error.code", code);
                                }
                                // Observers get the result as the object and, only on failure, a
                                // map with the step and the code.
                                NotificationCenter.defaultCenter.postNotificationWith(new Integer(result), "jp.co.belsabex.hubea.auth.result", map);
                            } catch (Exception e) {
                                authenticating = false;
                                map = new HashMap<String, Integer>();
                                map.put("jp.co.belsabex.hubea.auth.error.step", 0);
                                map.put("jp.co.belsabex.hubea.auth.error.code", -1);
                                NotificationCenter.defaultCenter.postNotificationWith(new Integer(0), "jp.co.belsabex.hubea.auth.result", map);
                            }
                            finally {
                                // Returns the permit if this run still holds it, after either the
                                // plain acquire or a successful tryAcquire, so later submissions
                                // are no longer skipped.
                                if (0 == authLock.availablePermits()) {
                                    authLock.release();
                                }
                            }
                        }
                    });
                }
            }
        }
        return true;
    }

    /**
     * Writes the text with the platform default charset, replacing any existing file; write
     * failures are ignored.
     */
    public static void writeFileText(final String text, File file) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(text.getBytes());
            bos.flush();
        } catch(IOException ex) {
        } finally {
            try {if(bos != null) bos.close();} catch(IOException e) {}
        }
    }

    @Override
    public final void finalize() throws Throwable {
        // Undoes the receiver registration made at the end of the init thread.
        if (receiverRegistered) {
            try {
                AppConfig.context.unregisterReceiver(fetchReceiver);
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
        super.finalize();
    }

    /**
     * Runs on each FETCH broadcast from the repeating alarm. Scenario saving and log sending wait
     * for serviceReady, while the content update starts whenever no updater executor exists yet.
     */
    private final class FetchReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                if (null != action) {
                    if (action.equals("jp.co.belsabex.hubea.devkit.action.FETCH")) {
                        if (serviceReady) {
                            ScenarioManager.getInstance().scheduleSave(false);
                            BeaconWebApi.getInstance().flushUnsentLogs();
                        }
                        LocalContentManager localContent = LocalContentManager.getInstance();
                        if (null == localContent.executor) {
                            (localContent.executor = Executors.newSingleThreadExecutor()).submit(new ContentUpdater(localContent));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts one thread per queued non-null bundle, so queued bundles run concurrently with no set
     * order. The method is synchronized with the enqueue in dispatchBundle, so no bundle slips in
     * between the loop and clear.
     */
    public final synchronized void flushPendingBundles() {
        if (0 < pendingBundles.size()) {
            for(Object o : pendingBundles) {
                Bundle bundle = (Bundle)o;
                if (null != bundle) {
                    bundle.toString();
                    Thread thread = new Thread(new ActionBundleTask(this, bundle));
                    thread.start();
                }
            }
            pendingBundles.clear();
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // Remembers the most recently created BaseActivity weakly, so this reference alone does
        // not keep a destroyed activity in memory.
        if (activity instanceof BaseActivity) {
            mainActivityAlive = true;
            if (null != mainActivityRef) {
                mainActivityRef.clear();
                mainActivityRef = null;
            }
            mainActivityRef = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        if (activity instanceof BaseActivity) {
            new WeakReference<Activity>(activity);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (activity instanceof BaseActivity) {
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Posts the background notification only on the step from one started activity to none.
        // Removing an unknown key from an empty map changes nothing and posts nothing.
        synchronized (startedActivities) {
            int count = startedActivities.size();
            boolean wasZero = 0 == count;
            startedActivities.remove(String.valueOf(activity.hashCode()));
            count = startedActivities.size();
            boolean isZero = 0 == count;
            if (wasZero != isZero) {
                NotificationCenter ntfCenter = NotificationCenter.defaultCenter;
                ntfCenter.postNotificationWith(null, "UIApplicationDidEnterBackgroundNotification", null);
            }
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Posts the foreground notification only when the count goes from 0 to 1. Starting an
        // activity that is already counted keeps the count unchanged.
        synchronized (startedActivities) {
            int count = startedActivities.size();
            boolean wasZero = (0 == count);
            startedActivities.put(String.valueOf(activity.hashCode()), 1);
            count = startedActivities.size();
            boolean isZero = 0 == count;
            if(wasZero != isZero) {
                NotificationCenter ntfCenter = NotificationCenter.defaultCenter;
                ntfCenter.postNotificationWith(null, "UIApplicationWillEnterForegroundNotification", null);
            }
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity instanceof BaseActivity) {
            if (null != mainActivityRef) {
                Activity a = mainActivityRef.get();
                // Clears only when the destroyed activity is the remembered one, so destroying an
                // older BaseActivity leaves the newer reference in place.
                if (a == activity) {
                    mainActivityRef.clear();
                    mainActivityRef = null;
                    mainActivityAlive = false;
                }
            }
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    // -- NotificationCenter
    public void onDeviceManagerStatusChangedNotification(Object o, Object data) {
        // data serves only as a gate; the status comes from o. Status 3 with a registered token
        // forces authentication unless result 2 is already stored. Status 3 without a registered
        // token makes this object stop observing, with no name given.
        if (null != data) {
            int status = (Integer)o;
            if (3 == status) {
                HDKDeviceManager.getInstance();
                if (HDKDeviceManager.tokenRegistered) {
                    if (2 != AccountManager.getInstance().authResult) {
                        authenticate(true);
                    }
                } else {
                    NotificationCenter ntfCenter = NotificationCenter.defaultCenter;
                    synchronized (ntfCenter) {
                        ntfCenter.removeObserver(this, null);
                    }
                }
            }
        }
    }

    public final void dispatchBundle(Bundle data) {
        // Runs a bundle at once only when the service is ready and some activity is started,
        // flushing earlier queued bundles first. Otherwise the bundle is queued, null included.
        if (serviceReady && !noActivitiesStarted()) {
            flushPendingBundles();
            if (null != data) {
                data.toString();
                Thread thread = new Thread(new ActionBundleTask(this, data));
                thread.start();
            }
        } else {
            synchronized (this) {
                pendingBundles.add(data);
            }
        }
    }

    public boolean started = false;

    public final void startInitialization() {
        // Runs once per instance, and only after an authentication result exists. started is set
        // before the thread, so a second call does nothing unless a step failed before the
        // service was ready.
        if (!started) {
            int authResult = AccountManager.getInstance().authResult;
            if (0 != authResult) {
                String installId = AccountManager.getInstance().installId;
                started = true;
                final HubeaAppManager self = this;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            AnnounceStore.getInstance();
                            ResourceStore.getInstance();
                            NotificationCenter ntfCenter = NotificationCenter.defaultCenter;
                            ntfCenter.addObserver(self, "onDeviceManagerStatusChangedNotification", "jp.co.belsabex.hubea.device.status");
                            BeaconActionManager.getInstance();
                            AppLifecycleManager.getInstance();
                            AppConfig.context.startService(new Intent(AppConfig.context, BeaconSearchService.class));
                            // Has zero permits, so each tryAcquire below waits up to 30 seconds
                            // for onInitDoneNotification and carries on after a timeout anyway.
                            initDone = new Semaphore(0, false);
                            LocalContentManager localContent = LocalContentManager.getInstance();
                            if (!localContent.ready) {
                                localContent.ready = true;
                            }
                            ntfCenter.addObserver(self, "onInitDoneNotification", "jp.co.belsabex.hubea.scenario.scheduler.start.monitoring.finished");
                            ScenarioManager.getInstance().start();
                            initDone.tryAcquire(30, TimeUnit.SECONDS);
                            // Set even when the wait timed out, so bundles and fetches never stay
                            // blocked by a missing scheduler notification.
                            serviceReady = true;
                            ntfCenter.removeObserver(self, "jp.co.belsabex.hubea.scenario.scheduler.start.monitoring.finished");
                            ntfCenter.postNotificationWith(null, "jp.co.belsabex.hubea.service.ready", null);
                            flushPendingBundles();
                            // Reuses the same semaphore for the content update result. The
                            // observer is added before the update is submitted, so an early
                            // notification is not lost.
                            ntfCenter.addObserver(self, "onInitDoneNotification", "jp.co.belsabex.hubea.lcm.update.result");
                            LocalContentManager fetchManager = LocalContentManager.getInstance();
                            if (null == fetchManager.executor) {
                                (fetchManager.executor = Executors.newSingleThreadExecutor()).submit(new ContentUpdater(fetchManager));
                            }
                            initDone.tryAcquire(30, TimeUnit.SECONDS);
                            initDone = null;
                            ntfCenter.removeObserver(self, "jp.co.belsabex.hubea.lcm.update.result");
                            getInstance().refreshIfDue();
                            final IntentFilter filter = new IntentFilter();
                            filter.addAction("jp.co.belsabex.hubea.devkit.action.FETCH");
                            AppConfig.context.registerReceiver(fetchReceiver, filter);
                            receiverRegistered = true;
                            AlarmManager alarmMgr = (AlarmManager) AppConfig.context.getSystemService (Context.ALARM_SERVICE);
                            Intent intent = new Intent("jp.co.belsabex.hubea.devkit.action.FETCH");
                            // Uses request code 0 and an immutable intent. The first trigger, 1000
                            // ms on the elapsed-since-boot clock, is already past, so it fires
                            // soon. After that it repeats about every 12 hours and wakes the
                            // device.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(AppConfig.context, 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000L,
                                    AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
                        } catch (Exception e) {
                            // A step that failed before the service was ready (such as starting
                            // the service from the background) lets the next call start over.
                            if (!serviceReady) {
                                NotificationCenter.defaultCenter.removeObserver(self, "jp.co.belsabex.hubea.device.status");
                                started = false;
                            }
                        } finally {
                            // Cleared in every outcome, so late notifications find no semaphore to
                            // release.
                            initDone = null;
                        }
                    }
                });
                thread.start();
            }
        }
    }
}
