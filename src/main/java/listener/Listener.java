package listener;

/**
 * Listener of a digital output (app.ble.CommandQueue): told each time a request completes.
 */
public interface Listener {
    void onUpdate();
}
