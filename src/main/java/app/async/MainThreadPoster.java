/*
 * Supplies a process-wide TaskExecutor. Main-thread work goes through a Handler on the main
 * Looper, and disk-IO work goes to the background executor held by the shared ScanWorker.
 * getInstance creates the single instance with double-checked locking on the volatile field. post
 * creates the async main Handler on first use under the holder's lock, so callers need no setup
 * order. The static mainExecutor reaches the same holder through getInstance.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.TaskExecutor;

import java.util.concurrent.Executor;

// ======================================================================================================================================
/**
 * MainThreadPoster.java
 */
public final class MainThreadPoster extends TaskExecutor {
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Singleton
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static volatile MainThreadPoster instance;
    /**
     * The fast path returns without locking once the instance is set, and the volatile read makes
     * a fully built instance visible. The second null check inside the lock stops two racing first
     * callers from each creating one.
     */
    public static MainThreadPoster getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (MainThreadPoster.class) {
            if (instance == null) {
                instance = new MainThreadPoster();
            }
            return instance;
        }
    }

    /**
     * Holds the lazily created main Handler, the lock that guards its creation, and the background
     * executor; there is one holder per instance.
     */
    public final ScanWorker handlerHolder;
    public MainThreadPoster() {
        this.handlerHolder = new ScanWorker();
    }

    public final void post(Runnable runnable) {
        ScanWorker holder = this.handlerHolder;
        // The main-thread handler is created lazily, only once.
        if (holder.mainHandler == null) {
            synchronized (holder.lock) {
                // The handler is checked again under the lock, so a thread that waited while
                // another thread created it reuses that handler.
                if (holder.mainHandler == null) {
                    // Handler.createAsync makes a handler whose messages are not held back by
                    // synchronization barriers on the main Looper; it needs API 28.
                    holder.mainHandler = Handler.createAsync(Looper.getMainLooper());
                }
            }
        }
        holder.mainHandler.post(runnable);
    }

    /**
     * Resolves the singleton on each execute call instead of capturing it, so it works even before
     * getInstance has been called anywhere else.
     */
    public static final Executor mainExecutor = new Executor() {
        @Override
        public final void execute(Runnable runnable) {
            MainThreadPoster.getInstance().handlerHolder.backgroundExecutor.execute(runnable);
        }
    };

    @Override
    public final void executeOnDiskIO(Runnable runnable) {
        this.handlerHolder.backgroundExecutor.execute(runnable);
    }

    @Override
    public final void postToMainThread(Runnable runnable) {
        post(runnable);
    }

    @Override
    public final boolean isMainThread() {
        // Compares the main Looper's thread with the calling thread by identity.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
