/*
 * Maps each Context to a weak reference to a value, so the value can be collected while its entry
 * stays until clearStaleEntries prunes it. The factory passed to the constructor must implement
 * ContextCallback, or the cast fails when the cache is built.
 */
package app.beacon4;

import android.content.Context;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WeakContextCache<T> {
   public final Map<Context, WeakReference<T>> cache = Collections.synchronizedMap(new HashMap<>());
   public final ContextCallback<T> callback;

   public WeakContextCache(BeaconServiceProvider.ServiceFactory callback) {
      this.callback = (ContextCallback<T>) callback;
   }

   // Drops entries whose referenced object has been collected.
   public final void clearStaleEntries() {
      synchronized (this) {
         Iterator<Context> iterator = this.cache.keySet().iterator();
         while (iterator.hasNext()) {
            Context context = iterator.next();
            Reference<T> reference = this.cache.get(context);
            // An entry whose reference is null also counts as stale.
            if (reference != null && reference.get() != null) {
               continue;
            }

            iterator.remove();
            this.cache.remove(context);
         }
      }
   }

   public interface ContextCallback<T> {
      T newInstance(Context context);
   }
}
