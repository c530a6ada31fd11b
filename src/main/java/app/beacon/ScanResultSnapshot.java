package app.beacon;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/** 스캔 결과를 표현하기 위한 값 객체. */
public final class ScanResultSnapshot implements ScanManager.ScanResultListener {

    /** 근접도 임계값 테이블 */
    public final Map<Proximity, Integer> pathlossMap;

    /** 비콘 식별자 */
    public final String uniqueName;

    /** 비콘 데이터 */
    public final SparseArray<Object> data;

    /** 신호감도 */
    public final int rssi;

    /** 송신출력 전력 */
    public final int txPower;

    /** 유효한 신호감도 여부. */
    public final boolean candidate;

    /** 복제된 근접도 임계값. */
    public final HashMap<Proximity, Integer> proximityCopy;

    /**
     * 스캔 결과를 생성.
     *
     * @param rssi  신호감도.
     * @param txPower   송신출력.
     * @param array 비콘 데이터.
     * @param name  식별자.
     * @param map   측정 결과 임계값.
     * @param flag  유효한 신호감도 여부.
     */
    public ScanResultSnapshot(int rssi, int txPower, SparseArray<Object> array, String name, Map<Proximity, Integer> map, boolean flag) {
        this.pathlossMap = map;
        this.uniqueName = name;
        this.data = array;
        this.rssi = rssi;
        this.txPower = txPower;
        this.candidate = flag;
        // The copy is taken now because updateProximityMap changes the cached table in place.
        // pathlossMap still shows later updates, while proximityCopy does not.
        if (map != null) {
            HashMap<Proximity, Integer> copy = new HashMap<Proximity, Integer>();

            for (Proximity key : map.keySet()) {
                copy.put(key, map.get(key));
            }

            this.proximityCopy = copy;
        } else {
            this.proximityCopy = null;
        }
    }
}
