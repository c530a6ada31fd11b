/*
 * Delivers one scan result to the scanner's listener on the main thread, with the device UUID
 * under key -1 and its id string under key -2. The result is dropped once the scanner has stopped
 * or has no listener. The device must be a PairingSession for the UUID lookup.
 */
package app.ble;

import android.util.SparseArray;

import app.beacon.ScanListener;
import app.beacon.ScanResultView;
import app.device.DeviceIdentity;

public final class ScanResultNotifier implements Runnable {
    public final ScanManager scanner;
    public final DeviceIdentity device;
    public final ScanResultView result;

    public ScanResultNotifier(ScanManager scanner, DeviceIdentity device, ScanResultInfo result) {
        this.scanner = scanner;
        this.device = device;
        this.result = result;
    }

    @Override
    public void run() {
        if(scanner.started) {
            if(scanner.listener != null) {
                DeviceIdentity identity = this.device;
                SparseArray<Object> values =  new SparseArray<>();
                values.put(-1, ((PairingSession)identity).getUuid());
                values.put(-2, identity.getIdString());
                ScanListener listener = scanner.listener;
                if(listener == null) {
                    // listener is read again here, after the earlier check.
                    throw new NullPointerException();
                }else {
                    listener.onResult(scanner.settings, values, result);
                }
            }
        }
    }
}
