/*
 * Runnable that, if its CommWorker is still alive, resets the worker's service table and starts a
 * GATT connection, storing the returned handle in the worker.
 */
package app.ble;

import android.util.SparseArray;

public final class ConnectGattTask implements Runnable {
    public final CommWorker owner;

    public ConnectGattTask(CommWorker owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.owner.isAlive()) {
            this.owner.services = new SparseArray<>();
            this.owner.gatt = this.owner.device.connectGatt(this.owner.context, this.owner.autoConnect, this.owner.gattCallback);
        }
    }
}
