/*
 * Handler subclass that provides two lazily created shared handlers: one on a background
 * HandlerThread and one on the main looper. runOnMainThread wraps each task so that any Throwable
 * it throws goes to BluetoothUtils.logStackTrace instead of reaching the main looper.
 */
package app.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class Dispatcher extends Handler {
    public static Dispatcher libHandler;
    public static HandlerThread libThread;
    public static Dispatcher mainHandler;

    public Dispatcher(Looper looper) {
        super(looper);
    }

    public static synchronized Dispatcher getLibHandler() {
        Dispatcher dispatcher;
        synchronized (Dispatcher.class) {
            if (libHandler == null) {
                if (libThread != null) {
                    libThread.quitSafely();
                }
                libThread = new HandlerThread("Lib");
                // The thread must be started before getLooper, which blocks until the thread's
                // looper is prepared.
                libThread.start();
                libHandler = new Dispatcher(libThread.getLooper());
            }
            dispatcher = libHandler;
        }
        return dispatcher;
    }

    public static void runOnMainThread(final Runnable task) {
        Runnable safe = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    BluetoothUtils.logStackTrace(e);
                }
            }
        };
        Dispatcher handler;
        synchronized (Dispatcher.class) {
            if (mainHandler == null) {
                mainHandler = new Dispatcher(Looper.getMainLooper());
            }
            handler = mainHandler;
        }
        synchronized (handler) {
            handler.post(safe);
        }
    }
}
