/*
 * Looks up the device entry whose service UUID matches the parsed deviceId and passes it to the
 * static BeaconManager.dispose, which reports success and may write a status code. The callback
 * gets Boolean.TRUE on success, and otherwise the error object that buildLocError makes from that
 * status.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconDevice;
import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class CheckStatusTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public CheckStatusTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean success = false;
        int[] statusOut = new int[1];
        // Stays -1 when parsing fails, when no entry is found or when an exception is thrown, so
        // all of those cases reach buildLocError(-1).
        statusOut[0] = -1;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                BeaconDevice device = manager.findEntry(id.serviceUuid);
                if (device != null) {
                    success = BeaconManager.dispose(device, statusOut);
                }
            }
        } catch (Throwable t) {

            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            Object resultPayload = success ? Boolean.TRUE : HubeaJsBridge.buildLocError(statusOut[0]);
            cb.onResult(this.requestId, resultPayload, success, this.extra);
        }
    }
}
