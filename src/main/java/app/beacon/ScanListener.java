/*
 * Receives each decoded beacon result with its scanner, and stop notices.
 */
package app.beacon;

import android.util.SparseArray;

import app.ble.BleScanner2;

public interface ScanListener {
    void onResult(BleScanner2 scanner, SparseArray sparseArray, ScanResultView scanResultView);

    void onStop();
}
