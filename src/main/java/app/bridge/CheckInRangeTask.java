/*
 * Answers whether a device is in range. The deviceId from the payload is parsed and passed to
 * BeaconManager.isReady, which returns success and writes the in-range flag into a one-element
 * array. On success the reply is a JSON object that holds "inRange": true only when the flag is
 * set, and is otherwise empty; on any failure it is Boolean.FALSE.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class CheckInRangeTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public CheckInRangeTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean success = false;
        boolean[] readyOut = new boolean[1];
        readyOut[0] = false;

        JSONObject resultJson = new JSONObject();
        Object resultPayload = resultJson;

        try {
            JSONObject params = (JSONObject) this.data;
            // getString throws when deviceId is missing, and the catch below turns that into a
            // FALSE reply.
            String deviceId = params.getString("deviceId");
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                success = manager.isReady(id, readyOut);
                if (readyOut[0]) {
                    resultJson.put("inRange", Boolean.TRUE);
                }
            }
        } catch (Throwable t) {

            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            // Example: isReady returning true with readyOut false gives {} with success true,
            // while an id that does not parse gives FALSE with success false.
            if (!success) {
                resultPayload = Boolean.FALSE;
            }
            cb.onResult(this.requestId, resultPayload, success, this.extra);
        }
    }
}
