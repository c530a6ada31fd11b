package app.ble;

/**
 * Identity is key alone, so toggling active never moves an entry in a hash set. key must be
 * non-null.
 */
public final class KeyWrapper {

    // used for equals() and hashCode()
    public final ScanCallbackCompat key;
    public boolean active;

    public KeyWrapper(ScanCallbackCompat key) {
        this.key = key;
    }

    @Override public final boolean equals(Object o) {
        return (o instanceof KeyWrapper) &&
                this.key.equals(((KeyWrapper) o).key);
    }

    @Override public final int hashCode() {
        return this.key.hashCode();
    }
}
