/*
 * Forwards get to a replaceable provider held in a volatile field, which starts as initialProvider
 * alongside a no-op factory.
 */
package app.inject;

import app.provider.Provider;

public final class DelegateProvider<T> implements Provider<T> {
        public static final Runnable initialFactory = () -> { };

        public static final BeaconKey initialProvider = new BeaconKey(1);
        public Runnable factory;
        /**
         * Volatile, so a provider replaced on one thread is the one get uses on any other thread.
         */
        public volatile Provider<T> provider;

        public DelegateProvider() {
                super();

                factory = initialFactory;
                provider = initialProvider;
        }

        @Override
        public final T get() {
                return provider.get();
        }
}
