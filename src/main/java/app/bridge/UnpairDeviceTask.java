/*
 * Handles an unpair request by parsing deviceId and calling BeaconManager.fetchData with it. The
 * reply is Boolean.TRUE or Boolean.FALSE, with the same flag as success; no error object is built
 * from the status.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class UnpairDeviceTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public UnpairDeviceTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int[] statusOut = new int[1];
        statusOut[0] = -1;
        boolean success = false;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                // fetchData may write a status into statusOut, but the reply carries only the
                // boolean.
                success = manager.fetchData(id, statusOut);
            }
        } catch (Throwable t) {

            // A missing deviceId or a payload that is not a JSONObject ends here and is reported
            // as FALSE.
            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, success ? Boolean.TRUE : Boolean.FALSE, success, this.extra);
        }
    }
}
