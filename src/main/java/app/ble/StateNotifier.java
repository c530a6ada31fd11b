/*
 * Runnable posted through MainThread.post by BleScanner to deliver one ScanState.
 */
package app.ble;

import java.util.ArrayList;

// Reports a scan state change to every registered state listener.
public final class StateNotifier implements Runnable {
    public final BleScanner scanner;
    public final app.beacon.BleScanner.ScanState state;

    public StateNotifier(BleScanner scanner, app.beacon.BleScanner.ScanState state) {
        this.scanner = scanner;
        this.state = state;
    }

    @Override
    public final void run() {
        // Holds the scanner's clients lock, the same lock addClient and removeClient take to
        // change callbacks, so the list cannot change during the loop; listeners run with that
        // lock held.
        synchronized (this.scanner.clients) {
            for (app.beacon.BleScanner.ScanStateListener cb : (ArrayList<app.beacon.BleScanner.ScanStateListener>) this.scanner.callbacks) {
                cb.onStateChanged(this.state);
            }
        }
    }
}
