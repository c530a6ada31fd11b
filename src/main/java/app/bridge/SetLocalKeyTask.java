/*
 * Sends a local key to a device. deviceId is required, localKey is base64 text and localKeyId is
 * an index; BeaconManager.transmit gets the parsed id, the decoded bytes and the index. The reply
 * is Boolean.TRUE on success or buildLocError of the status on failure.
 */
package app.bridge;

import android.util.Base64;

import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class SetLocalKeyTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public SetLocalKeyTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean success = false;
        int[] statusOut = new int[1];
        statusOut[0] = -1;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            // optString with a null fallback gives null for an absent key, so an absent key can be
            // told apart from an empty string.
            String keyText = params.optString("localKey", null);
            int keyId = params.optInt("localKeyId", -1);
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                byte[] keyBytes = null;
                // The key is decoded only when there is a key and an index of zero or more.
                // Otherwise transmit gets null bytes and the index, which is -1 when localKeyId is
                // absent.
                if (keyText != null && keyId >= 0) {
                    keyBytes = Base64.decode(keyText, Base64.DEFAULT);
                }
                BeaconManager manager = BeaconManager.getInstance();
                success = manager.transmit(id, keyBytes, keyId, statusOut);
            }
        } catch (Throwable t) {

            // Malformed base64 throws IllegalArgumentException and lands here, leaving success
            // false.
            t.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            Object resultPayload = success ? Boolean.TRUE : HubeaJsBridge.buildLocError(statusOut[0]);
            cb.onResult(this.requestId, resultPayload, success, this.extra);
        }
    }
}
