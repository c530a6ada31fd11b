/*
 * Runnable that arms the worker's timeout task for 15 seconds and then asks the existing GATT
 * handle to reconnect, so gatt must already be set.
 */
package app.ble;

public final class DelayedConnectTask implements Runnable {
    public final CommWorker owner;

    public DelayedConnectTask(CommWorker owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.owner.handler.postDelayed(this.owner.timeoutTask, 15000L);
        this.owner.gatt.connect();
    }
}
