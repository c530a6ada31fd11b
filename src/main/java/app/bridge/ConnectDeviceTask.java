/*
 * Handles a connect request. The deviceId is parsed and handed with extra to
 * BeaconManager.finishRanging, which returns success and may write a status code. The reply is
 * Boolean.TRUE, or buildLocError of the status on failure, and extra also goes back to the
 * callback.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class ConnectDeviceTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public ConnectDeviceTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // Read once, so finishRanging and the callback see the same object.
        Object extraParam = this.extra;
        boolean success = false;
        int[] statusOut = new int[1];
        statusOut[0] = -1;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                // Only finishRanging can set a status other than -1; a parse failure or an
                // exception leaves -1 for the error object.
                success = manager.finishRanging(id, extraParam, statusOut);
            }
        } catch (Throwable t) {

            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            Object resultPayload = success ? Boolean.TRUE : HubeaJsBridge.buildLocError(statusOut[0]);
            cb.onResult(this.requestId, resultPayload, success, extraParam);
        }
    }
}
