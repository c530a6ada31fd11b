/*
 * Scans for BLE advertisements that carry service identifier 65271 and decodes their nested TLV
 * fields into a SparseArray keyed by field type. The BLE callback only parses and puts results
 * into a bounded queue. A HandlerThread started by startScan drains that queue, looks up
 * per-beacon path-loss thresholds in ResultCache, and posts each ScanResultSnapshot through the
 * main thread to the owner's handler. stopScan unregisters the callback, ends the worker loop and
 * posts a StopNotifier. startScan must succeed before stopScan, because stopScan uses the handler
 * and flag that startScan creates.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.SparseArray;

import app.ble.AdapterManager;
import app.ble.BluetoothUtils;
import app.ble.MainThread;
import app.beacon3.BeaconManager.ListenerAdapter;
import app.beacon3.CacheUpdateRunnable;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BeaconScanner implements ScanManager.ScanController {

    /**
     * Must be set before startScan or stopScan, since both look up the Bluetooth adapter through
     * it.
     */
    public Context context;
    /**
     * Replaced on each startScan; the worker loop runs while it is true, and stopScan sets it
     * false.
     */
    public AtomicBoolean running;

    /** 스레드 간 데이터 전달용 큐 */
    public final LinkedBlockingQueue<ScanResult2> results = new LinkedBlockingQueue<ScanResult2>(1000);

    /** 비콘 스캔 결과 캐시 */
    public final ResultCache cache = new ResultCache();

    /** BLE 스캔 콜백 */
    public final BleScanner.LeScanListener leCallback = new BleScanner.LeScanListener() {
        /** @see BleScanner.LeScanListener#onLeScan(BluetoothDevice, int, byte[]) */
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] array) {

            // 비콘이 생성한 정보만 추출.
            final byte[] scribble = BluetoothUtils.findTlvValue(22, array);
            // The two leading bytes hold the identifier in little-endian order: bytes F7 FE give
            // 0xF7 | 0xFE << 8 = 65271.
            final byte[] data;

            // 서비스 식별자(65271)로 시작하는 데이터만 수용
            if (scribble != null && scribble.length >= 3
                    && ((scribble[0] & 0xff) | (scribble[1] & 0xff) << 8) == 65271) {
                // Strips the two identifier bytes; the remainder is itself a TLV list, read below.
                data = Arrays.copyOfRange(scribble, 2, scribble.length);
            } else {
                data = null;
            }
            // Advertisements without matching service data are ignored.
            if (data == null) return;

            // 비콘 데이터 형식으로 변환
            final SparseArray<Object> beacon = new SparseArray<Object>();

            final byte[] uuid = BluetoothUtils.findTlvValue(1, data);
            // A UUID that is absent or not exactly 16 bytes is left out, but the result is still
            // kept.
            if (uuid != null && uuid.length == 16) {
                beacon.put(1, uuid);
            }

            final byte[] name = BluetoothUtils.findTlvValue(2, data);
            // The 4-byte name is mandatory, and without it the advertisement is dropped. Its
            // 8-character hex form becomes the unique name used as the cache key.
            if (name == null || name.length != 4) return;

            beacon.put(2, BluetoothUtils.bytesToHex(name));

            // 빅 엔디언 정수 값
            final byte[] firstNumber = BluetoothUtils.findTlvValue(3, data);
            // Unsigned big-endian decode: bytes 01 02 give (1 << 8) + 2 = 258. With more than four
            // bytes, the earlier ones shift out of the int, so only the last four count.
            if (firstNumber != null && firstNumber.length >= 1) {
                int value = 0;
                for (byte b : firstNumber) {
                    value = (value << 8) + (b & 0xff);
                }
                beacon.put(3, value);
            }

            // Same decoding as field 3.
            final byte[] secondNumber = BluetoothUtils.findTlvValue(4, data);
            if (secondNumber != null && secondNumber.length >= 1) {
                int value = 0;
                for (byte b : secondNumber) {
                    value = (value << 8) + (b & 0xff);
                }
                beacon.put(4, value);
            }

            // Type 5 is kept raw. Transmit power is then read from the outer advertisement's type
            // 10 entry, not from the service data, and defaults to -128.
            final byte[] extra = BluetoothUtils.findTlvValue(5, data);
            if (extra != null && extra.length >= 1) {
                beacon.put(5, extra);
            }

            // 송신출력 추출
            final byte[] txPower = BluetoothUtils.findTlvValue(10, array);

            // 데이터를 레코드로 변환
            final ScanResult2 result = new ScanResult2(
                    beacon,
                    rssi,
                    txPower == null ? (byte) -128 : txPower[0]
            );

            // 결과 큐 추가
            try {
                // put blocks while the queue holds 1000 results, stalling this callback until the
                // worker takes one; an interrupt drops the result.
                results.put(result);
            }
            catch (InterruptedException e) {
                // Do nothing
            }
        }
    };

    public Handler handler;
    public Runnable worker;

    /**
     * Returns 100 when no enabled adapter is found or the callback cannot be registered, and 0
     * once scanning has started. The worker starts before the callback is registered, so the queue
     * already has a consumer when results arrive.
     */
    public synchronized int startScan(
            final ScanManager.ScanOwner owner,
            final Map<String, Map<Proximity, Integer>> proximityMap) {

        if (BluetoothUtils.getEnabledAdapter(context) == null) {
            return 100;
        }

        running = new AtomicBoolean(true);

        // 스레드 초기화
        final HandlerThread thread = new HandlerThread("Worker Thread for : " + owner);
        thread.start();
        handler = new Handler(thread.getLooper());
        // The worker is kept so that stopScan can remove it if it has not started running yet.
        handler.post(worker = new Runnable() {
            @Override
            public void run() {
                // 근접도 임계값이 준비되었다면 캐시를 업데이트
                if (proximityMap != null) {
                    // Merges the supplied thresholds into tables that are already cached; looking
                    // up each name may trigger a server fetch.
                    cache.updateProximityMap(proximityMap);
                }

                while (running.get()) {
                    ScanResult2 result = null;

                    try {
                        // Blocks until the callback adds a result; stopScan interrupts this wait
                        // so the loop can see the cleared flag.
                        result = results.take();
                    }
                    catch (InterruptedException e) {
                        // Do nothing
                    }

                    // 인터럽트가 발생한 경우는 다시 대기
                    if (result == null) continue;

                    final SparseArray<Object> sparse = result.data;

                    // 최신 근접도 임계값을 획득
                    final String uniqueName = (String) sparse.get(2);
                    // On a miss, or after the one-day expiry, this lookup waits on a server
                    // request.
                    final Map<Proximity, Integer> pathloss = cache.getProximityMap(uniqueName);

                    // 스캔 결과 객체로 변환
                    final ScanResultSnapshot entry = new ScanResultSnapshot(
                            result.rssi,
                            result.txPower,
                            sparse,
                            uniqueName,
                            pathloss,
                            cache.isCandidate(result, sparse)
                    );

                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            final ListenerAdapter adapter = (ListenerAdapter) owner;
                            // Results go to the main thread and then to the owner's handler as a
                            // CacheUpdateRunnable with code 0; an owner that is not a
                            // ListenerAdapter fails the cast.
                            adapter.outer.handler.post(new CacheUpdateRunnable(adapter, 0, entry));
                        }
                    });
                }
            }
        });

        final AdapterManager manager = BluetoothUtils.getEnabledAdapter(context);
        // On registration failure the worker is shut down: the interrupt breaks the blocking take,
        // the cleared flag ends the loop, and quitSafely ends the looper afterwards.
        if (manager == null || !manager.helper.addClient(leCallback, null)) {
            running.set(false);
            thread.interrupt();
            thread.quitSafely();
            return 100;
        }

        return 0;
    }

    /**
     * Requires an earlier successful startScan, since handler and running are used here; handler
     * is set to null at the end.
     */
    public synchronized void stopScan(int reason, ScanManager.ScanOwner blame) {
        final AdapterManager manager = AdapterManager.getInstance(context);

        // 이전에 등록된 BLE 스캔 콜백을 해제
        manager.helper.removeClient(leCallback, null);

        // 작업 스텝을 모두 끊고, 스레드를 정리함
        running.set(false);
        // Removes the worker if it is still queued. If it is running, interrupting the thread
        // wakes its take so it sees the cleared flag and returns, and quitSafely then lets the
        // looper end.
        handler.removeCallbacks(worker);
        handler.getLooper().getThread().interrupt();
        handler.getLooper().quitSafely();

        handler = null;

        // 콜백 통지용 러너블 큐 추가
        MainThread.post(new StopNotifier(blame, reason));
    }

    /** 스캔 결과 캐시. */
    public static final class ResultCache {

        /** 비콘 별 근접도 임계값 캐시 */
        public final BeaconLruCache cache = new BeaconLruCache(this);

        /** 캐시 유효기간. */
        public final long ttlMillis = 24 * 60 * 60 * 1000;

        /**
         * 전달된 비콘의 근접도 임계값 테이블을 캐시에 반영
         *
         * @param   map 업데이트 할 근접도 테이블.
         */
        public void updateProximityMap(Map<String, Map<Proximity, Integer>> map) {

            // 참조 캐시
            BeaconLruCache lruCache = cache;

            // 전달된 식별자 별로 캐시 업데이트.
            for (String uniqueName : map.keySet()) {
                // get creates missing entries through BeaconLruCache.create, so a name not yet
                // cached is fetched from the server before merging.
                Pair<Map<Proximity, Integer>, Date> entry = lruCache.get(uniqueName);
                // Names whose fetch gave no table are skipped, so their supplied values are not
                // stored.
                if (entry == null || entry.first == null) continue;
                Map<Proximity, Integer> table = map.get(uniqueName);

                Integer pathloss;

                // Only the Immediate, Near, Far and Touch values present in the supplied table
                // overwrite cached ones; Unknown is ignored.
                if ((pathloss = table.get(Proximity.Immediate)) != null) {
                    entry.first.put(Proximity.Immediate, pathloss);
                }

                if ((pathloss = table.get(Proximity.Near)) != null) {
                    entry.first.put(Proximity.Near, pathloss);
                }

                if ((pathloss = table.get(Proximity.Far)) != null) {
                    entry.first.put(Proximity.Far, pathloss);
                }

                // The table is changed in place. The re-put below keeps the original Date, so
                // merging does not extend the entry's lifetime.
                if ((pathloss = table.get(Proximity.Touch)) != null) {
                    entry.first.put(Proximity.Touch, pathloss);
                }

                // 캐시 등록
                cache.put(uniqueName, new Pair<Map<Proximity, Integer>, Date>(entry.first, entry.second));
            }
        }

        public boolean isCandidate(ScanResult2 result, SparseArray<Object> data) {
            // An RSSI of 127 is rejected outright.
            if (result.rssi == 127) return false;

            // For example, -59 - (-75) = 16, which is within 42, the limit used when no table is
            // cached, so the result is a candidate.
            int pathloss = result.txPower - result.rssi;
            Map<Proximity, Integer> userPathloss = getProximityMap((String) data.get(2));
            Proximity proximity = Proximity.Immediate;

            // When a table is cached, its Immediate entry is the limit instead.
            return userPathloss != null ?
                    pathloss <= userPathloss.get(proximity)
                    :
                    pathloss <= 42;
        }

        /**
         * 비콘의 근접도 임계값 테이블을 반환.
         *
         * @param   name 조회할 비콘의 식별자.
         *
         * @return  유효기간 만료 여부에 따라 적합한 근접도 임계값 테이블.
         */
        public Map<Proximity, Integer> getProximityMap(String name) {

            // 참조 캐시
            BeaconLruCache lruCache = cache;

            // Never null here, because create always returns a Pair. Entries older than ttlMillis
            // (86,400,000 ms) are removed, and the second get fetches them again.
            Pair<Map<Proximity, Integer>, Date> entry = lruCache.get(name);

            // 유효기간 경과 시
            if (entry != null && new Date().getTime() > entry.second.getTime() + ttlMillis) {

                // 제거 후 다시 획득
                lruCache.remove(name);
                entry = lruCache.get(name);
            }

            // The table itself may be null when the fetch failed or returned nothing.
            return entry.first;
        }
    }

    /** BLE 스캔 결과를 표현하기 위한 값 객체. */
    public static final class ScanResult2 {

        /** 비콘 데이터 */
        public final SparseArray<Object> data;

        /** 신호감도 */
        public final int rssi;

        /** 송신출력 전력 */
        public final int txPower;

        /**
         * 값 객체를 생성.
         *
         * @param data  비콘 데이터.
         * @param rssi  신호감도.
         * @param txPower   송신출력 전력.
         */
        public ScanResult2(SparseArray<Object> data, int rssi, int txPower) {
            this.data = data;
            this.rssi = rssi;
            this.txPower = txPower;
        }
    }
}
