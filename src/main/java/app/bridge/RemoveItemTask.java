/*
 * Removes one stored item by key from the current scan and reports the outcome. The key is arg
 * itself, cast to String. The scan id comes from a PendingKeyQueue tag when present, and otherwise
 * from the web view's scenario id.
 */
package app.bridge;

import app.beacon3.BeaconRegionKey.PendingKeyQueue;
import app.localdata.LocalDataManager;

public final class RemoveItemTask implements Runnable {
    public final HubeaJsBridge bridge;
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public RemoveItemTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb,
                          final HubeaJsBridge bridge) {
        this.bridge = bridge;
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        final String key = (String) arg;
        boolean success = false;
        // A null key skips deletion and replies with an error naming the key. A non-String arg
        // throws ClassCastException out of run.
        if (key != null) {
            int scanId = 0;
            PendingKeyQueue p = tag != null && (tag instanceof PendingKeyQueue) ?
                    (PendingKeyQueue) tag : null;
            if (p != null) {
                scanId = p.scanId;
            } else {
                scanId = bridge.webViewRef.getScenarioId();
            }
            LocalDataManager.getInstance(AppConfig.context).storage.deleteStorage(scanId, key);
            // success is set as soon as deleteStorage returns, because its outcome is not examined
            // here.
            success = true;
        }

        if (cb != null) {
            Object o = null;
            boolean res = false;
            if (success) {
                res = true;
                o = Boolean.TRUE;
            } else {
                Object error = HubeaJsBridge.buildError("unknown", "fail to removeItem for the key [" + arg + "]");
                res = false;
                o = error;
            }
            cb.onResult(cbid, o, res, tag);
        }
    }
}
