/*
 * Collects the results of a set of providers into one set on the first get, then serves that set
 * to every later call and drops the providers.
 */
package app.inject;

import app.provider.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ProviderSet<T> implements Provider {
        public volatile Set<Provider<T>> providers;
        public volatile Set<T> resultSet = null;

        public ProviderSet(Collection<Provider<T>> collection) {
                super();

                // Uses a concurrent key set, so duplicate providers in the collection collapse to
                // one.
                providers = Collections.newSetFromMap(new ConcurrentHashMap<Provider<T>, Boolean>());
                providers.addAll(collection);
        }

        @Override
        public final Object get() {
                // Double-checks the volatile resultSet: the first caller runs the providers, and
                // later callers skip the lock.
                if (resultSet == null) {
                        synchronized (this) {
                                if (resultSet == null) {
                                        // Backed by ConcurrentHashMap, so equal results are kept
                                        // once, and a provider that returns null makes this throw
                                        // NullPointerException.
                                        Set<T> results = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
                                        synchronized (this) {
                                                for (Provider<T> provider : providers) {
                                                        results.add(provider.get());
                                                }

                                                // resultSet is assigned only after it is full, so an
                                                // unlocked reader never sees a partial set.
                                                resultSet = results;

                                                // release memory for providers
                                                providers = null;
                                        }
                                }
                        }
                }

                // Each call wraps the same cached set in a read-only view.
                return Collections.unmodifiableSet(resultSet);
        }
}
