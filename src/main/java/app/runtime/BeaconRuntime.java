package app.runtime;

import java.util.HashMap;
import java.util.Map;

import app.beacon4.BeaconServiceProvider;

/**
 * The notification SDK's singleton (BeaconServiceProvider.getInstance() creates it once).
 */
public final class BeaconRuntime extends BeaconServiceProvider {
    /**
     * Options given to configure, e.g. "mode_passive"; later calls add to or replace earlier keys.
     */
    public static final Map<String, Object> options = new HashMap<>();

    public static void configure(Map<String, Object> newOptions) {
        synchronized (options) {
            options.putAll(newOptions);
        }
    }
}
