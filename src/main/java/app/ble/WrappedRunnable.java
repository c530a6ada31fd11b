/*
 * Runs a task with the wrapper registered as a client of the adapter helper for the task's
 * duration, but only when the wrapper is in extended mode and has an adapter manager.
 */
package app.ble;

public final class WrappedRunnable implements Runnable {
    public final ScanWorker wrapper;
    public final Runnable callback;

    public WrappedRunnable(RssiTracker wrapper, PendingDeviceTask callback) {
        this.wrapper = wrapper;
        this.callback = callback;
    }

    public final void run() {
        if(wrapper.isExtendedMode()) {
            if(wrapper.adapterManager != null) {
                wrapper.adapterManager.helper.addClient(this.wrapper, this.wrapper);
            }
        }

        // An exception from the task propagates before removeClient runs.
        this.callback.run();
        if(wrapper.isExtendedMode()) {
            if(wrapper.adapterManager != null) {
                wrapper.adapterManager.helper.removeClient(this.wrapper, this.wrapper);
            }
        }
    }
}
