/*
 * LRU cache of up to 100 entries that maps a beacon's unique name to its path-loss threshold table
 * and the time that table was fetched. On a miss, LruCache calls create, which asks the server for
 * that one beacon's table and parses the first JSON object returned. The Date lets ResultCache
 * expire entries.
 */
package app.beacon;

import android.util.LruCache;
import android.util.Pair;

import app.ble.ValidationHttp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** 비콘 별 근접도 임계값 테이블을 캐시하는 LRU 캐시. */
public final class BeaconLruCache extends LruCache<String, Pair<Map<Proximity, Integer>, Date>> {

    /** 외부 인스턴스 */
    public final BeaconScanner.ResultCache owner;

    /**
     * 캐시를 생성.
     *
     * @param outer 외부 인스턴스.
     */
    public BeaconLruCache(BeaconScanner.ResultCache outer) {
        // Capacity counts entries, because sizeOf is not overridden.
        super(100);

        owner = outer;
    }

    /** @see LruCache#create(Object) */
    @Override
    public Pair<Map<Proximity, Integer>, Date> create(String beacon) {
        Map<Proximity, Integer> proximityMap;

        // 임계값 테이블 조회
        if (beacon != null && beacon.length() != 0) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(beacon);

            try {
                // Runs on whichever thread called get; in BeaconScanner that is the worker thread,
                // so result processing waits for this request.
                JSONArray array = ValidationHttp.requestPathloss(list);
                if (array != null) {
                    proximityMap = ValidationHttp.parseProximityMap(array.getJSONObject(0));
                } else {
                    proximityMap = null;
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // A failed request or parse still yields a Pair with a null table. The miss stays
                // cached with its timestamp until it expires or is evicted.
                proximityMap = null;
            }
        } else {
            proximityMap = null;
        }

        return new Pair<Map<Proximity, Integer>, Date>(
                proximityMap,

                // 현재 타임스탬프
                new Date()
        );
    }

    /** @see LruCache#entryRemoved(boolean, Object, Object, Object) */
    @Override
    public void entryRemoved(boolean evicted, String key,
                             Pair<Map<Proximity, Integer>, Date> oldValue,
                             Pair<Map<Proximity, Integer>, Date> newValue) {
    }
}
