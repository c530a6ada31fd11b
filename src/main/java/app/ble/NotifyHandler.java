package app.ble;

/**
 * Handler for code 0xF001 that wakes up threads waiting on it.
 */
public final class NotifyHandler extends ChunkedTransfer {

    /**
     * Threads waiting on this handler are woken by packets for 0xF001.
     */
    public NotifyHandler(PairingSession connection) {
        super(connection);
    }

    @Override
    public final int[] buildCodes() {
        return new int[]{0xF001};
    }

    @Override public final void onPacket(byte[] data, int offset, int length) {
        // notify needs the monitor. It wakes one waiter, and a thread not yet waiting misses it.
        synchronized (this) {
            this.notify();
        }
    }
}
