/*
 * Calls the wrapped provider once, on the first get, and hands every later caller on any thread
 * the cached result.
 */
package app.inject;

import app.provider.Provider;

public final class LazyProvider<T> implements Provider<T> {
        /**
         * A sentinel is used instead of null, so a provider that returns null is still cached and
         * not called again.
         */
        public static final Object UNINITIALIZED = new Object();
        public volatile Provider<T> delegate;
        public volatile Object instance = UNINITIALIZED;

        public LazyProvider(Provider<T> delegate) {
                super();

                this.delegate = delegate;
        }

        @Override
        public final T get() {
                Object local = instance;
                // Double-checked locking: the unlocked read skips the lock once a value is set,
                // and the second read under the lock stops two racing threads from both calling
                // the delegate; because instance is volatile, the published value is visible to
                // other threads.
                if (local == UNINITIALIZED) {
                        synchronized (this) {
                                local = instance;
                                if (local == UNINITIALIZED) {
                                        instance = local = delegate.get();

                                        // release reference to factory
                                        delegate = null;
                                }
                        }
                }

                return (T) local;
        }
}
