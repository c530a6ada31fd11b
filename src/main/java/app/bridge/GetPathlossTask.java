/*
 * Reads the stored pathloss thresholds for one device from BeaconManager.fillSettings, which
 * writes each value into its own one-element array, and reports them as {"pathloss": {...}}. Only
 * thresholds of zero or more are included, and the wrapper is sent only when at least one is
 * present; otherwise the reply is JSONObject.NULL. success is always true, so JS sees "nothing
 * stored" as a null payload rather than as a failure.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.bridge.HubeaJsBridge.Callback;

public final class GetPathlossTask implements Runnable {
    public final Object data;
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public GetPathlossTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object resultPayload = JSONObject.NULL;

        try {
            JSONObject params = (JSONObject) this.data;
            // The id is the device's 8-hex-digit text (a number is taken as its text); a missing
            // jm1UniqId is passed on as "-1".
            String comId = params.optString("jm1UniqId", "-1");

            int[] typeOut = new int[1];
            int[] touchOut = new int[1];
            int[] immediateOut = new int[1];
            int[] nearOut = new int[1];
            int[] farOut = new int[1];
            BeaconManager manager = BeaconManager.getInstance();
            // A false result skips the whole block and leaves the NULL payload.
            if (manager.fillSettings(typeOut, touchOut, immediateOut, nearOut, farOut, comId)) {
                JSONObject thresholds = new JSONObject();
                // A negative value is left out. Example: touch -1, immediate -1, near 60 and far
                // 80 give {"pathloss":{"near":60,"far":80}}.
                if (touchOut[0] >= 0) {
                    thresholds.put("touch", touchOut[0]);
                }
                if (immediateOut[0] >= 0) {
                    thresholds.put("immediate", immediateOut[0]);
                }
                if (nearOut[0] >= 0) {
                    thresholds.put("near", nearOut[0]);
                }
                if (farOut[0] >= 0) {
                    thresholds.put("far", farOut[0]);
                }
                if (thresholds.length() > 0) {
                    JSONObject wrapper = new JSONObject();
                    // put returns the wrapper itself, so resultPayload becomes the wrapper object.
                    resultPayload = wrapper.put("pathloss", thresholds);
                }
            }
        } catch (JSONException ex) {

            ex.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultPayload, true, this.extra);
        }
    }
}
