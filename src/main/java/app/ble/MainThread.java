package app.ble;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts to the main looper. Callers use it statically (post, get, getInstance) and through the shared instance
 * (postDelayed, removeCallbacks); a Handler cannot declare a static post, so it holds one.
 */
public final class MainThread {
    public static MainThread instance;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MainThread get() {
        if (instance == null) {
            instance = new MainThread();
        }
        return instance;
    }

    public static MainThread getInstance() {
        return get();
    }

    public static boolean post(Runnable task) {
        return get().handler.post(task);
    }

    public final boolean postDelayed(Runnable task, long delayMillis) {
        return this.handler.postDelayed(task, delayMillis);
    }

    public final void removeCallbacks(Runnable task) {
        this.handler.removeCallbacks(task);
    }
}
