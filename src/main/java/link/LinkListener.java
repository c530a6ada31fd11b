package link;

/**
 * Listener of a data-block receiver (PeripheralLink): each complete block through onData, a failure through onNotify.
 */
public interface LinkListener extends DataListener {
    void onNotify();
}
