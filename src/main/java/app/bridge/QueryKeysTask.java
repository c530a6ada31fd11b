/*
 * Looks up stored keys that match a pattern within the current scan and returns them as a JSON
 * array. run turns the "like" value into a pattern, picks the scan id from a PendingKeyQueue tag
 * or else the web view's scenario id, and calls getStorageKeys. Results or errors go to the
 * callback.
 */
package app.bridge;

import app.beacon3.BeaconRegionKey.PendingKeyQueue;
import app.localdata.LocalDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryKeysTask implements Runnable {
    public final HubeaJsBridge bridge;
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public QueryKeysTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb,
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
            // Each * becomes %, so "user*" becomes "user%". A missing "like" field throws
            // JSONException and is reported as an error carrying its message.
            String sql = v.getString("like").replace("*", "%");

            int scanId = 0;
            PendingKeyQueue p = tag != null && (tag instanceof PendingKeyQueue) ?
                    (PendingKeyQueue) tag : null;
            if (p != null) {
                scanId = p.scanId;
            } else {
                scanId = bridge.webViewRef.getScenarioId();
            }
            String[] keys = LocalDataManager.getInstance(AppConfig.context).
                    getStorageKeys(scanId, sql);

            // A null result is an error, while an empty array is a success with "keys": [].
            if(keys != null) {
                JSONArray array = new JSONArray();
                JSONObject value = new JSONObject();
                for (String k : keys) {
                    array.put(k);
                }
                value.put("keys", array);
                if (cb != null) {
                    cb.onResult(cbid, value, true, tag);
                }
            } else {
                if (cb != null) {
                    Object error = HubeaJsBridge.buildError("unknown", "no keys for the queryKey [" + sql + "]");
                    cb.onResult(cbid, error, false, tag);
                }
            }
        } catch (JSONException e) {
            if (cb != null) {
                Object error = HubeaJsBridge.buildError("unknown", String.valueOf(e.getMessage()));
                cb.onResult(cbid, error, false, tag);
            }
        }
    }
}
