/*
 * Runs performSetup on the executor thread, frees the device for the next setup, and then hands
 * the result to the callback on the main thread. That callback fills the resultQueue that
 * setupAsync waits on.
 */
package app.device.bm1;

import app.ble.MainThread;

import app.sdk.DeviceCallback;

public final class SetupTask implements Runnable {
    public final String userId;
    public final String password;
    public final Bm1Device device;
    public final DeviceCallback callback;

    public SetupTask(Bm1Device bm1Device, String userId, String password, DeviceCallback deviceCallback) {
        this.device = bm1Device;
        this.userId = userId;
        this.password = password;
        this.callback = deviceCallback;
    }

    @Override
    public void run() {
        int result = -1;
        try {
            result = Bm1Device.performSetup(this.device, this.userId, this.password);
        } catch (IllegalStateException illegalStateException) {
            // An IllegalStateException reports -2; any other exception leaves the default -1.
            result = -2;
        } catch (Exception exception) {
            // any other failure reports -1
        }
        Bm1Device bm1Device = this.device;
        // Clearing under the device lock pairs with setupAsync's check, so a new setup can start
        // once this one has ended.
        synchronized (bm1Device) {
            this.device.executor = null;
        }
        int finalResult = result;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onSetupComplete(finalResult);
            }
        });
    }
}
