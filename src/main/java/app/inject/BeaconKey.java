package app.inject;

import app.provider.Provider;

/**
 * A provider chosen by id; id 1 is the empty provider, which supplies nothing.
 */
public final class BeaconKey implements Provider {
    public final int id;

    public BeaconKey(int id) {
        this.id = id;
    }

    @Override
    public final Object get() {
        return null;
    }
}
