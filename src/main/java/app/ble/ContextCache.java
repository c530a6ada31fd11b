package app.ble;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Values are held weakly so they can be collected. The Context keys stay strongly referenced until
 * a purge finds their value cleared.
 */
public final class ContextCache<T> {

    public interface Factory<T> {
        public T create(Context c);
    }

    public final Map<Context, WeakReference<T>> cache =
            Collections.synchronizedMap(
                    new HashMap<Context, WeakReference<T>>());
    public final Factory<T> factory;

    public ContextCache(Factory<T> factory) {
        this.factory = factory;
    }

    /**
     * Runs through the hash and removes anything that was previously cached but since GC'ed
     */
    public final void purgeCleared() {
        synchronized (this) {
            Iterator<Context> it = this.cache.keySet().iterator();
            while(it.hasNext()) {
                Context key = it.next();
                WeakReference<T> value = this.cache.get(key);
                if (value == null || value.get() == null) {
                    it.remove();
                    this.cache.remove(key);
                }
            }
        }
    }

    /**
     * Null contexts and null factory results are rejected. A value that was collected is rebuilt
     * by the factory.
     */
    public final T get(Context c) {
        if (c == null) {
            throw new NullPointerException();
        }

        synchronized (this) {
            // Every get purges first, so its cost grows with the number of cached contexts.
            this.purgeCleared();
            WeakReference<T> ref = this.cache.get(c);
            T v = ref == null ? null : ref.get();
            if (v == null) {
                v = this.factory.create(c);
                if (v == null) {
                    throw new NullPointerException();
                }
                this.cache.put(c, new WeakReference<>(v));
            }
            return v;
        }
    }
}
