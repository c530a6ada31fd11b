package app.ble;

public final class WrappedRunnable implements Runnable {
    public final BleScanTask wrapper;
    public final Runnable callback;

    public WrappedRunnable(RssiTracker wrapper, PendingDeviceTask callback) {
        this.wrapper = wrapper;
        this.callback = callback;
    }

    public final void run() {
        if(wrapper.isExtendedMode()) {
            if(wrapper.session != null) {
                wrapper.session.helper.notifyStart(this.wrapper, this.wrapper);
            }
        }

        this.callback.run();
        if(wrapper.isExtendedMode()) {
            if(wrapper.session != null) {
                wrapper.session.helper.notifyEnd(this.wrapper, this.wrapper);
            }
        }
    }
}
