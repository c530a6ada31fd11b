package listener;

/**
 * Listener of the event packets a device sends (app.ble.PacketSyncHandler).
 */
public interface EventListener {
    void onEvent();
}
