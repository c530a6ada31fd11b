/*
 * Links the Bluetooth state receiver and the pause and resume tasks to the scanner they act on.
 */
package app.beacon4;

public final class ScanListenerImpl implements BeaconScannerBase.ScanListener {
    public final BeaconScanner scanner;

    public ScanListenerImpl(BeaconScanner scanner) {
        this.scanner = scanner;
    }
}
