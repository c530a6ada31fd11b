/*
 * Deletes every stored item of one scan, then reports success to the callback. The scan id comes
 * from a PendingKeyQueue when one was supplied, and otherwise from the bridge's web view.
 */
package app.bridge;

import app.beacon3.BeaconRegionKey.PendingKeyQueue;
import app.localdata.LocalDataManager;

public final class ClearStorageTask implements Runnable {
    public final HubeaJsBridge bridge;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;
    public final Object extra;

    public ClearStorageTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb,
                            final HubeaJsBridge bridge) {
        this.bridge = bridge;
        // The tag field holds the constructor's arg parameter, while extra keeps its tag
        // parameter; run reads tag both for the scan id and as the tag passed to the callback.
        this.tag = arg;
        this.cb = cb;
        this.cbid = id;
        this.extra = tag;
    }

    @Override
    public final void run() {
        int scanId = 0;
        PendingKeyQueue p = tag != null && (tag instanceof PendingKeyQueue) ?
                (PendingKeyQueue) tag : null;
        if (p != null) {
            scanId = p.scanId;
        } else {
            scanId = bridge.webViewRef.getScenarioId();
        }
        // a null key removes every item of the scan
        LocalDataManager.getInstance(AppConfig.context).storage.deleteStorage(scanId, null);

        if (cb != null) {
            cb.onResult(cbid, Boolean.TRUE, true, tag);
        }
    }
}
