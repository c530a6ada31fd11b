/*
 * Process-wide holder of one shared BeaconScanner as the scan controller, plus the active owner
 * and the scanning flag. stop unregisters the Bluetooth stop listener. It stops the scanner with
 * the given reason only when an owner is active and scanning is set, then clears both.
 */
package app.beacon;

import android.content.Context;

import app.ble.BluetoothUtils;
import app.ble.ScanCallbackCompat;

import java.util.Map;

public final class ScanManager {

    /** 근접도 선정용 스캐너. */
    public static final BeaconScanner defaultScanner = new BeaconScanner();

    /** 단일 인스턴스. */
    public static final ScanManager instance = new ScanManager();

    /** 스캔 소유자. */
    public ScanOwner activeScanner;

    /** 애플리케이션 컨텍스트. */
    public Context context;

    /** 테이블 캐시. */
    public Map<String, Map<Proximity, Integer>> proximityCache;

    /** 스캔 활성화 여부. */
    public boolean scanning = false;

    /** BLE 스캔 중단 리스너 */
    public final ScanCallbackCompat stopListener = new ScanCallbackCompat() {
        @Override
        public void stop() {
            // A Bluetooth stop event ends scanning with reason 100.
            ScanManager.this.stop(100);
        }
    };

    /** 스캔 컨트롤러. */
    public final ScanController controller = defaultScanner;

    public synchronized void stop(int reason) {
        // 이벤트 리스너 해제
        BluetoothUtils.unregister(context, stopListener);

        // 스캔 중지
        if (activeScanner != null && scanning) {
            ((BeaconScanner) controller).stopScan(reason, activeScanner);
            // Clearing the owner means a repeated stop only unregisters the listener again and
            // does not stop the scanner twice.
            activeScanner = null;
        }

        scanning = false;
    }

    public interface ScanController {
    }

    public interface ScanOwner {
    }

    public interface ScanResultListener {
    }
}
