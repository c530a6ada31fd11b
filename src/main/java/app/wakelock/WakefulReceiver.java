/*
 * Keeps the device awake while a started Service handles an Intent. startWakefulService tags the
 * Intent with a numeric id, starts the service, and holds a one-minute partial wake lock stored
 * under that id. Passing the same Intent to completeWakefulIntent releases and drops that lock.
 * Both methods lock the shared SparseArray, which guards both the map and the id counter.
 */
package app.wakelock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

// ======================================================================================================================================
/**
 * WakefulReceiver.java
 */
@Deprecated
public abstract class WakefulReceiver extends BroadcastReceiver {
    /**
     * Maps each wake-lock id to its held lock; an entry leaves only through completeWakefulIntent.
     */
    public static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    /**
     * Holds the next id to hand out. It starts at 1 and is never 0, because 0 means "no id" on the
     * completion side.
     */
    public static int wakeLockCounter = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        SparseArray<PowerManager.WakeLock> sparseArray = WakefulReceiver.wakeLocks;
        synchronized (sparseArray) {
            int mCounter = WakefulReceiver.wakeLockCounter;
            int addedNumber = mCounter + 1;
            WakefulReceiver.wakeLockCounter = addedNumber;
            // Wraps back to 1 on overflow: after Integer.MAX_VALUE is issued, the next value goes
            // negative and is reset, which keeps every issued id positive.
            if (addedNumber <= 0) {
                WakefulReceiver.wakeLockCounter = 1;
            }
            intent.putExtra("androidx.contentpager.content.wakelockid", mCounter);
            ComponentName comp = context.startService(intent);
            // If no service could be started, no lock is taken and the id already consumed is
            // simply skipped.
            if (comp == null) {
                return null;
            }
            // Level 1 is PowerManager's partial wake lock; the tag includes the started
            // component's short name.
            PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "androidx.core:wake:".concat(comp.flattenToShortString()));
            // The lock is not reference counted, so the single release in completeWakefulIntent
            // frees it. The 60000 ms timeout releases it after one minute even if completion never
            // arrives.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60000L);
            sparseArray.put(mCounter, wakeLock);
            return comp;
        }
    }

    public static void completeWakefulIntent(Intent intent) {
        int i = intent.getIntExtra("androidx.contentpager.content.wakelockid", 0);
        // 0 is the default for a missing extra and is never issued as an id, so intents that were
        // not started here are ignored.
        if (i == 0) return;

        final SparseArray<PowerManager.WakeLock> sparseArray = WakefulReceiver.wakeLocks;
        synchronized (sparseArray) {
            final PowerManager.WakeLock wakeLock = sparseArray.get(i);
            // An id whose lock was already released, or never stored, is ignored.
            if (wakeLock != null) {
                wakeLock.release();
                sparseArray.remove(i);
            }
        }
    }

}
