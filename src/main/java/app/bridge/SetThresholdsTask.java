/*
 * Saves pathloss thresholds and a type for one device through BeaconManager.saveSettings. Absent
 * thresholds are passed as -1 and an absent type as 0. On a false result the reply is
 * buildLocError(-1). On success, or when an exception is thrown, the payload stays
 * JSONObject.NULL, with success false in the exception case.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.bridge.HubeaJsBridge.Callback;

public final class SetThresholdsTask implements Runnable {
    public final Object data;
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public SetThresholdsTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object resultPayload = JSONObject.NULL;
        boolean success = false;

        try {
            JSONObject params = (JSONObject) this.data;
            // optInt with no fallback returns 0 when type is missing or not numeric.
            int type = params.optInt("type");
            String comId = params.optString("jm1UniqId", "-1");
            int touch = params.optInt("touch", -1);
            int immediate = params.optInt("immediate", -1);
            int near = params.optInt("near", -1);
            int far = params.optInt("far", -1);

            BeaconManager manager = BeaconManager.getInstance();
            // The id is passed as the device's text, so a missing jm1UniqId arrives as "-1".
            success = manager.saveSettings(type, touch, immediate, near, far, String.valueOf(comId));
            if (!success) {
                resultPayload = HubeaJsBridge.buildLocError(-1);
            }
        } catch (Throwable t) {

            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultPayload, success, this.extra);
        }
    }
}
