package app.inject;

import app.provider.Provider;

public final class DelegateProvider<T> implements Provider<T> {
        public static final com.google.android.gms.internal.ads.e_2 initialFactory = new com.google.android.gms.internal.ads.e_2();

        public static final BeaconKey initialProvider = new BeaconKey(1);
        public com.google.android.gms.internal.ads.e_2 factory;
        /**
         * Volatile so that a provider set on one thread is seen by get on others.
         */
        public volatile Provider<T> provider;

        public DelegateProvider() {
                super();

                factory = initialFactory;
                provider = initialProvider;
        }

        /**
         * Forwards to the current provider, which starts as the shared initialProvider.
         */
        @Override
        public final T get() {
                return provider.get();
        }
}
