package link;

/**
 * Data-block receiver of a device session (app.ble.SessionController).
 */
public interface PeripheralLink {
    void addListener(LinkListener listener);

    void removeListener(LinkListener listener);

    int connect();

    int release();
}
