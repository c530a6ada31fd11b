/*
 * Records which executor each ScanWorker is registered with, in one ConcurrentHashMap stored under
 * the BuildConfig.class key of listenersByType. addCallback creates that inner map on first use
 * and maps the worker to its executor. removeCallback goes through addCallback with the executor
 * passed to the constructor.
 */
package app.inject;

import app.config.BuildConfig;
import app.scan.ScanWorkerImpl;
import async.callback.CommandSet;
import async.callback.ScanWorker;
import async.callback.TaskDispatcher;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class ListenerRegistry implements TaskDispatcher, CommandSet {
    public final HashMap listenersByType = new HashMap();
    public final Executor executor;
    public ArrayDeque pending = new ArrayDeque();

    public ListenerRegistry(Executor executor) {
            super();

            this.executor = executor;
    }

    @Override
    public final void addCallback(Executor executor, ScanWorker worker) {
            // The lock makes checking for and creating the inner map one step, so two first
            // registrations cannot each create a map and lose the other's worker.
            synchronized (this) {
                    // A null executor throws NullPointerException before anything is stored.
                    if (executor == null)
                        throw null;

                    // Registering the same worker again replaces its executor, because the worker
                    // is the map key.
                    if (!listenersByType.containsKey(BuildConfig.class)) {
                            listenersByType.put(BuildConfig.class, new ConcurrentHashMap());
                    }

                    ((ConcurrentHashMap) listenersByType.get(BuildConfig.class)).put(worker, executor);
            }
    }

    // registers the worker on the default executor
    @Override
    public final void removeCallback(ScanWorkerImpl scanWorker) {
            addCallback(executor, scanWorker);
    }
}
