/*
 * Schedules local notifications through AlarmManager and posts them when the alarm fires.
 * scheduleNotification packs the Notification and a fresh id into an Intent for AlarmReceiver,
 * wraps it in a broadcast PendingIntent keyed by that id, and sets a wall-clock wake-up alarm.
 * AlarmReceiver later reads both extras and posts the notification under the same id.
 * allocateNotificationId persists the last id in SharedPreferences, so numbering keeps rising
 * across process restarts.
 */
package jp.co.belsabex.hubea.ioskit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bridge.AppConfig;
import app.bridge.HubeaAppManager;

import androidx.core.app.NotificationManagerCompat;

public final class UIApplication {
    public static UIApplication instance;
    public static final java.util.concurrent.atomic.AtomicInteger nextNotificationId = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Lazily creates the single instance; the method lock serializes the first callers.
     */
    public static synchronized UIApplication getInstance() {
        if (UIApplication.instance == null) {
            UIApplication.instance = new UIApplication();
        }

        return UIApplication.instance;
    }
    
    public static int getDeviceType() {
        if (HubeaAppManager.noActivitiesStarted()) {
            // Only two values are returned: 3 when no activity is started (background), otherwise 1.
            return 3;
        }
        return 1;
    }

    /**
     * when is a wall-clock time in epoch milliseconds, as RTC_WAKEUP expects, and the alarm wakes
     * the device to deliver it. AppConfig.context must be set before this is called.
     */
    public static PendingIntent scheduleNotification(Notification notification, long when) {
        Context context = AppConfig.context;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("jp.co.belsabex.hubea.ioskit.intent.extra.NOTIFICATION", notification);
        // Each call gets its own id, so every notification keeps its own PendingIntent and alarm
        // (and the bridge's cancel of one id leaves the others pending).
        int notificationId = allocateNotificationId(context);
        intent.putExtra("jp.co.belsabex.hubea.ioskit.intent.extra.NOTIFICATION_UID", notificationId);

        // The request code is the id, so PendingIntents for different ids stay distinct.
        // FLAG_UPDATE_CURRENT replaces the extras if the same id is ever reused.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

        return pendingIntent;
    }

    /**
     * Takes the larger of the in-memory and stored last id and adds one. For example, after a
     * restart memory holds 0 and prefs hold 7, so the new id is 8. The class lock keeps concurrent
     * callers from receiving the same id.
     */
    private static synchronized int allocateNotificationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jp.co.belsabex.hubea.ioskit.UIApplication", Context.MODE_PRIVATE);
        int id = Math.max(nextNotificationId.get(), prefs.getInt("lastNotificationId", 0)) + 1;
        nextNotificationId.set(id);
        // commit writes synchronously, so the new id is on disk before the alarm is set.
        prefs.edit().putInt("lastNotificationId", id).commit();
        return id;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // BroadcastReceiver implementation for local push notifications
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (context == null) return;
            if (intent == null) return;

            int notificationId = intent.getIntExtra("jp.co.belsabex.hubea.ioskit.intent.extra.NOTIFICATION_UID", -1);
            // -1 marks an intent without an id extra; such broadcasts post nothing.
            if (notificationId == -1) return;

            Notification notification = intent.getParcelableExtra("jp.co.belsabex.hubea.ioskit.intent.extra.NOTIFICATION");
            NotificationManagerCompat.from(context).notify(notificationId, notification);
        }
    }
}
