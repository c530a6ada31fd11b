/*
 * Runs one authentication request from the JS bridge. It reads deviceId, username and password
 * from the JSON payload, parses the device id and asks the BeaconManager singleton to resetState
 * with them. The callback gets Boolean.TRUE or Boolean.FALSE, with the same flag as success, under
 * the request id, and extra is passed back.
 */
package app.bridge;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class AuthenticateTask implements Runnable {
    public final Object data;
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public AuthenticateTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        boolean accepted = false;
        // One-element out-array that resetState may write a status into; it starts at -1 and is
        // not put in the reply here.
        int[] statusOut = new int[1];
        statusOut[0] = -1;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.optString("deviceId");
            String token = params.optString("username");
            String password = params.optString("password");
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                accepted = manager.resetState(id, token, password, statusOut);
            }
        } catch (Throwable t) {

            // Any failure, including a payload that is not a JSONObject or an error in parsing,
            // leaves accepted false, so the callback still runs with FALSE.
            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, accepted ? Boolean.TRUE : Boolean.FALSE, accepted, this.extra);
        }
    }
}
