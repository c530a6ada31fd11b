/*
 * Prepares the beacon manager, gathers known devices filtered by optional type ids, and returns
 * those heard in the last 30 seconds as JSON objects. After initializing under the manager's lock,
 * run asks filterEntries for entries and for devices to resolve. If there are any and types were
 * given, the regions are resolved and updated, and the entries are filtered again. The callback
 * always receives the array with a success flag of true.
 */
package app.bridge;

import app.beacon.ScanService;
import app.beacon3.BeaconDevice;
import app.beacon3.BeaconManager;
import app.geo.Timestamp;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.belsabex.hubea.ioskit.UIApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS(ネイティブ)APIコール.
 */
public final class ScanDevicesTask implements Runnable {
    public final Object arg;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;
    public final Object tag;

    public ScanDevicesTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.cb = cb;
        this.cbid = id;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // 端末の種類に応じてBeaconManagerを初期化する(ロック下で実行).
        if (UIApplication.getDeviceType() == 1) {
            BeaconManager manager = BeaconManager.getInstance();
            ReentrantLock lock = manager.lock;
            // Initialization runs while manager.lock is held, and the finally block releases the
            // lock even if the call throws.
            lock.lock();
            try {
                manager.initialize();
            } finally {
                lock.unlock();
            }
        } else {
            BeaconManager manager = BeaconManager.getInstance();
            ReentrantLock lock = manager.lock;
            lock.lock();
            try {
                manager.reinitialize();
            } finally {
                lock.unlock();
            }
        }

        // JSオブジェクトを作る
        final JSONArray array = new JSONArray();
        try {
            JSONArray filters = null;
            int[] edIds = null;
            // 仕様に沿った引数を渡せていないとここは実行されずに終わります.
            JSONObject json = (JSONObject) arg;
            if (json.optJSONArray("types") != null &&
                    json.optJSONArray("types").length() > 0) {
                filters = json.optJSONArray("types");
                edIds = new int[filters.length()];
                for (int i=0; i<edIds.length; ++i) {
                    // Each type must be an Integer. Anything else throws ClassCastException, which
                    // the catch below absorbs, leaving the array empty.
                    edIds[i] = (Integer) filters.get(i);
                }
            }

            ArrayList<BeaconDevice> devices = new ArrayList<BeaconDevice>();
            ArrayList<BeaconDevice> removes = new ArrayList<BeaconDevice>();
            // devices and removes go to filterEntries as lists it may add to. devices then
            // supplies the count and the array for resolveRegions.
            BeaconDevice[] entries = BeaconManager.getInstance().filterEntries(edIds, devices, removes);

            int totalCount = entries.length;
            int reqCount = devices.size();

            if (reqCount > 0 && edIds != null && edIds.length > 0) {
                int[] errCode = { -1 };
                ScanService[] svcs = BeaconManager.getInstance().resolveRegions(devices.toArray(new BeaconDevice[0]), edIds, errCode);
                // A non-zero code leaves the first entries unchanged. Zero triggers a region
                // update and a second filterEntries call with null lists.
                if (errCode[0] == 0) {
                    // Full Reload
                    BeaconManager.getInstance().updateRegions(svcs);
                    entries = BeaconManager.getInstance().filterEntries(edIds, null, null);
                }
            }

            Timestamp now = new Timestamp();
            double interval2 = now.toAppleReferenceSeconds();

            for (BeaconDevice dev : entries) {
                // Age in seconds on the same reference scale. For example, with now at 1000.0, a
                // device updated at 975.0 is 25.0 seconds old and kept, while one at 970.0 is 30.0
                // seconds old and dropped.
                double interval1 = interval2 - dev.updateTimer.toAppleReferenceSeconds();
                // 30秒以上経過したデバイスは除外する
                if (interval1 >= 30.0)
                    continue;

                JSONObject tmpjson = new JSONObject();
                // その他の各属性をjsonに追加します
                tmpjson.put("serviceUuid", dev.serviceUUID);
                if (dev.jm1ProductCode != null) {
                    tmpjson.put("productCode", dev.jm1ProductCode);
                }
                if (dev.jm1ProductDesc != null) {
                    tmpjson.put("productDesc", dev.jm1ProductDesc);
                }
                tmpjson.put("rssi", dev.rssi);
                // Seconds are converted to whole milliseconds; for example, 1.5 s becomes 1500.
                tmpjson.put("lastReceived", (long) (dev.updateTimer.toSeconds() * 1000.0));
                // A txPower of -128 leaves txPowerLevel out of the object.
                if (dev.txPower != -128) {
                    tmpjson.put("txPowerLevel", dev.txPower);
                }
                // add 'am1' node
                if (dev.devState == 7) {
                    JSONObject am1 = new JSONObject();
                    am1.put("isRegistered", dev.paired);
                    tmpjson.put("am1", am1);
                }
                array.put(tmpjson);
            }
        } catch (Throwable e) {
            // A throw partway through keeps the devices already added, and the callback below
            // still reports success.
            e.toString();
        }

        if (cb != null) {
            cb.onResult(cbid, array, true, tag);
        }
    }
}
