/*
 * Stores one key/value pair for the current scan and reports success or an error. run reads key
 * and data from the JSON argument and chooses the scan id from a PendingKeyQueue tag, or else from
 * the web view's scenario id. The result of putStorage then decides the reply.
 */
package app.bridge;

import app.beacon3.BeaconRegionKey.PendingKeyQueue;
import app.localdata.LocalDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetItemTask implements Runnable {
    public final HubeaJsBridge bridge;
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public SetItemTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb,
                       final HubeaJsBridge bridge) {
        this.bridge = bridge;
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        try {
            JSONObject v = (JSONObject) arg;
            final String key = v.getString("key");
            // Both key and data must be present. If either is missing, JSONException is thrown and
            // the reply is the "invalid json?" error.
            final String data = v.getString("data");
            int scanId = 0;
            // A PendingKeyQueue tag supplies its scanId. Any other tag, including null, falls back
            // to the web view's scenario id.
            PendingKeyQueue p = tag != null && (tag instanceof PendingKeyQueue) ?
                    (PendingKeyQueue) tag : null;
            if (p != null) {
                scanId = p.scanId;
            } else {
                scanId = bridge.webViewRef.getScenarioId();
            }
            // A false return from putStorage becomes an error naming the key, with the success
            // flag set to false.
            boolean success = LocalDataManager.getInstance(AppConfig.context).
                    putStorage(scanId, key, data);

            if (cb != null) {
                Object o = null;
                boolean res = false;
                if (success) {
                    res = true;
                    o = Boolean.TRUE;
                } else {
                    Object error = HubeaJsBridge.buildError("unknown", "fail to setItem for the key [" + key + "]");
                    res = false;
                    o = error;
                }
                cb.onResult(cbid, o, res, tag);
            }
        } catch (JSONException e) {
            if (cb != null) {
                Object error = HubeaJsBridge.buildError("unknown", "invalid json?");
                cb.onResult(cbid, error, false, tag);
            }
        }
    }
}
