package app.bind;

/**
 * Told each time a device session's state changes.
 */
public interface ServiceHandle {
    void release();
}
