/*
 * Registers a device for monitoring with an optional local key. deviceId is required, localKey is
 * base64 text and localKeyId is an integer index; these go with extra to
 * BeaconManager.startMonitoring. The callback gets Boolean.TRUE on success or buildLocError of the
 * written status on failure.
 */
package app.bridge;

import android.util.Base64;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class RegisterKeyTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public RegisterKeyTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Object resultPayload;
        boolean success;
        JSONObject params;
        int[] statusOut = new int[1];
        statusOut[0] = -1;

        try {
            params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            String key = null;
            if (params.has("localKey")) {
                key = params.getString("localKey");
            }
            // When localKeyId is absent, -1 is passed to startMonitoring as the index.
            int index = -1;
            if (params.has("localKeyId")) {
                index = params.getInt("localKeyId");
            }

            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                byte[] keyBytes = null;
                // The key is decoded only when both fields are present and the index is zero or
                // more; otherwise null bytes are passed. Example: localKey "AQID" with localKeyId
                // 2 sends bytes 01 02 03 and index 2, while a localKey with no localKeyId sends
                // null and -1.
                if (key != null && index >= 0) {
                    // Malformed text throws IllegalArgumentException and
                    // is reported as failure.
                    keyBytes = Base64.decode(key, Base64.DEFAULT);
                }
                BeaconManager manager = BeaconManager.getInstance();
                success = manager.startMonitoring(id, keyBytes, index, this.extra, statusOut);
            }
            else {
                success = false;
            }
        } catch (Throwable t) {

            // A missing deviceId, a localKeyId that is not an integer or bad base64 all end here,
            // with success false.
            t.toString();
            success = false;
        }

        Callback cb = this.callback;
        if (cb != null) {
            if (success) {
                resultPayload = Boolean.TRUE;
            } else {
                resultPayload = HubeaJsBridge.buildLocError(statusOut[0]);
            }
            cb.onResult(this.requestId, resultPayload, success, this.extra);
        }
    }
}
