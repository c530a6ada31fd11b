package app.beacon;

import android.bluetooth.BluetoothDevice;

public abstract class BleScanner {

    public interface LeScanListener {

        /**
         * array holds the raw advertisement bytes, which BeaconScanner parses with findAdField.
         */
        void onLeScan(BluetoothDevice device, int rssi, byte[] array);
    }

    /** 스캔 상태 변경을 대기하기 위한 콜백 */
    public interface ScanStateListener {

        void onStateChanged(ScanState state);
    }

    /** 스캔 상태들. */
    public enum ScanState {

        /** 스캔 중 */
        SCANNING,

        /** 일시 중지 */
        PAUSING,

        /** 중단됨 */
        STOP
    }
}
