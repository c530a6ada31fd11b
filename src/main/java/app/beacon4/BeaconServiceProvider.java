/*
 * Creates one shared BeaconRuntime on first use and hands out one BeaconService per Context. Each
 * service is a BeaconScanService made by ServiceFactory and held weakly in a WeakContextCache, so
 * it can be collected once nothing else references it. getService purges stale entries, looks up
 * and creates a service while holding the cache's lock.
 */
package app.beacon4;

import android.content.Context;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.runtime.BeaconRuntime;
import app.config.BuildConfig;

public class BeaconServiceProvider {
    public static final class ServiceFactory implements WeakContextCache.ContextCallback<BeaconService> {
        public BeaconService newInstance(Context context) {
            return new BeaconScanService(context);
        }
    }

    public static BeaconRuntime sharedBeaconManager;

    public static BeaconServiceProvider getInstance() {
        // The first call creates the runtime and sets BuildConfig.initialized; later calls return
        // the same instance.
        if (sharedBeaconManager == null) {
            sharedBeaconManager = new BeaconRuntime();
            BuildConfig.initialized = true;
        }
        return sharedBeaconManager;
    }

    public final WeakContextCache<BeaconService> serviceCache = new WeakContextCache<BeaconService>(new ServiceFactory());

    @SuppressWarnings("unchecked")
    public final BeaconService getService(Context context) {
        if (context == null) {
            throw new NullPointerException("You must give a non-null Context instance.");
        }
        WeakContextCache<BeaconService> cache = serviceCache;
        BeaconService service;
        // reuses the service of this context while it is still reachable
        synchronized (cache) {
            // Entries whose references have already been cleared are dropped before the lookup.
            cache.clearStaleEntries();
            Reference<BeaconService> reference = (WeakReference<BeaconService>) cache.cache.get(context);
            if (reference != null) {
                service = reference.get();
            } else {
                service = null;
            }
            // A missing entry and a cleared reference both lead to a fresh service, which replaces
            // the entry for this context.
            if (service == null) {
                service = cache.callback.newInstance(context);
                cache.cache.put(context, new WeakReference<BeaconService>(service));
            }
        }
        return service;
    }
}
