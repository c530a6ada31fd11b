/*
 * Parses receiverId from the JSON args and calls BeaconManager.stopRanging for that device. The
 * callback gets the boolean outcome as both the payload and the success flag. A failed parse or
 * any exception reports false.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONObject;

public final class ReceiverConnectCheck implements Runnable {

    public final Object args;
    public final Object tag;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;

    public ReceiverConnectCheck(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
        this.args = args;
        this.tag = tag;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean result = false;
        try {
            String receiverId = ((JSONObject) this.args).getString("receiverId");
            Jm1DeviceId id = Jm1DeviceId.parse(receiverId);
            if (id != null) {
                result = BeaconManager.getInstance().stopRanging(id);
            }
        } catch (Throwable e) {
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, result ? Boolean.TRUE : Boolean.FALSE, result, this.tag);
        }
    }
}
