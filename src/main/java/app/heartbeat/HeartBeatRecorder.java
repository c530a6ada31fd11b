/*
 * Stores, per key, the last accepted heartbeat time in private SharedPreferences and accepts at
 * most one heartbeat per formatted day.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HeartBeatRecorder {
    public static HeartBeatRecorder instance;
    /**
     * Keeps only day, month, year and zone, so times on the same calendar day format to equal
     * strings.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy z");
    public final SharedPreferences prefs;

    public HeartBeatRecorder(Context context) {
        this.prefs = context.getSharedPreferences("FirebaseAppHeartBeat", 0);
        context.getSharedPreferences("FirebaseAppHeartBeatStorage", 0);
    }

    public final boolean recordHeartBeat(String api, long currentTime) {
        synchronized (this) {
            // A key seen for the first time is stored and accepted at once.
            if (!this.prefs.contains(api)) {
                this.prefs.edit().putLong(api, currentTime).apply();
                return true;
            }
            long lastUsedTime = this.prefs.getLong(api, -1L);
            Date lastUsedDate = new Date(lastUsedTime);
            Date currentDate = new Date(currentTime);
            DateFormat dateFormat = DATE_FORMAT;
            // For example, 23:00 and 01:00 the next day differ, so the second is accepted and
            // stored; calls at 09:00 and 18:00 on one day return false the second time.
            if (dateFormat.format(lastUsedDate).equals(dateFormat.format(currentDate))) {
                return false;
            }
            this.prefs.edit().putLong(api, currentTime).apply();
            return true;
        }
    }
}
