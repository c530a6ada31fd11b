/*
 * Polls for a device on its own thread. Each pass calls CommWorker.findDevice with the owner's
 * adapter, device list and filter, stores any hit in foundDevice, and sleeps 200 ms. Passes repeat
 * while the owner's searching flag stays set. In non-continuous mode the first hit is passed to
 * onDeviceFound and ends the thread.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public final class DeviceSearchThread extends Thread {
    public final List devices;
    public final CommWorker owner;

    public DeviceSearchThread(CommWorker owner, ArrayList devices) {
        this.owner = owner;
        this.devices = devices;
    }

    @Override
    public final void run() {
        BluetoothDevice device;
        // do-while runs at least one pass, even if searching is already false at start.
        do {
            try {
                device = CommWorker.findDevice(this.owner.adapter, this.devices, this.owner.filter);
                if (device != null) {
                    this.owner.foundDevice = device;
                    if (!this.owner.continuous) {
                        this.owner.onDeviceFound(device);
                        break;
                    }
                }
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                }
            }
            catch (Throwable t) {
                // Errors do not stop the search.
            }
        } while (this.owner.searching);
    }
}
