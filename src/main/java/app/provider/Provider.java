package app.provider;

/**
 * Supplies an instance of T on demand.
 */
public interface Provider<T> {
    T get();
}
