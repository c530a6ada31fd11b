/*
 * Releases the owner's readyLatch, then finishes its scanTask, in that order.
 */
package app.ble;

public final class CountdownRunnable implements Runnable {
    public final CommWorker owner;

    public CountdownRunnable(CommWorker owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.readyLatch.countDown();
        this.owner.scanTask.finish();
    }
}
