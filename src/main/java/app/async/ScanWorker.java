package app.async;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds the main-thread Handler, made on first use under lock, and the background executor.
 */
public final class ScanWorker {
    public final Object lock = new Object();
    public final Executor backgroundExecutor = Executors.newFixedThreadPool(4);
    public volatile Handler mainHandler;
}
