package app.core;

import android.content.Context;

import app.ble.BleScanner2;
import app.ble.ContextCache;

/**
 * Holds the scan session of each Context: resolve creates the BleScanner2 once per Context and returns the same one
 * after that.
 */
public final class AppContainer {
    public static AppContainer instance;
    public final ContextCache<BleScanner2> sessions = new ContextCache<>(new ContextCache.Factory<BleScanner2>() {
        @Override
        public BleScanner2 create(Context context) {
            return new BleScanner2(context);
        }
    });

    public static synchronized AppContainer getInstance() {
        if (instance == null) {
            instance = new AppContainer();
        }
        return instance;
    }

    public final BleScanner2 resolve(Context context) {
        return this.sessions.get(context);
    }
}
