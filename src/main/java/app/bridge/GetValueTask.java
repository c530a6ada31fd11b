/*
 * Reads one value from LocalDataManager's storage for a key within a scenario scope and returns it
 * through the callback. The scope is the scanId of a PendingKeyQueue payload, or the web view's
 * current scenario id for any other payload.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconRegionKey.PendingKeyQueue;
import app.bridge.HubeaJsBridge.Callback;
import app.localdata.LocalDataManager;
import app.localdata.LocalDataManager.LocalStorageEntry;

public final class GetValueTask implements Runnable {
    public final HubeaJsBridge bridge;
    public final Object data;
    public final Object key;
    public final Callback callback;
    public final int requestId;

    public GetValueTask(int requestId, Object payload, Object key, Callback callback, HubeaJsBridge bridge) {
        this.bridge = bridge;
        this.data = payload;
        this.key = key;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int scanId;
        Object payload = this.data;
        // A null payload is not an instance either, so it also falls back to the web view's
        // scenario id.
        if (!(payload instanceof PendingKeyQueue)) {
            scanId = this.bridge.webViewRef.getScenarioId();
        } else {
            PendingKeyQueue pending = (PendingKeyQueue) payload;
            scanId = pending.scanId;
        }

        LocalDataManager manager = LocalDataManager.getInstance(AppConfig.context);
        String keyName = (String) this.key;
        // A null entry means no value is stored for this key in this scope.
        LocalStorageEntry entry = manager.getStorage(scanId, keyName);

        Callback cb = this.callback;
        if (cb != null) {
            int id = this.requestId;
            Object resultPayload;
            boolean success;
            if (entry != null) {
                resultPayload = entry.value;
                success = true;
            } else {
                // Example: key "color" with no entry gives an "unknown" error with the message "no
                // value for the key [color]" and success false.
                JSONObject err = HubeaJsBridge.buildError("unknown", "no value for the key [" + this.key + "]");
                resultPayload = err;
                success = false;
            }
            // The payload, not the key, is passed back as the callback's last argument.
            cb.onResult(id, resultPayload, success, this.data);
        }
    }
}
