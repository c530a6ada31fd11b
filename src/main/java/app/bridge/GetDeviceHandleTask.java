/*
 * Fetches a device's auth token through BeaconManager.getAuthToken, which fills a one-element
 * byte-array holder and a status code. The token goes back to JS as {"deviceHandle": base64 text}.
 * On failure the reply is buildLocError of the status, and success is passed to the callback
 * unchanged in both cases.
 */
package app.bridge;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class GetDeviceHandleTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public GetDeviceHandleTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // getAuthToken writes the token into slot 0; the holder lets it return bytes alongside its
        // boolean.
        byte[][] authOut = new byte[1][];
        boolean success = false;
        int[] statusOut = new int[1];
        statusOut[0] = -1;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                success = manager.getAuthToken(id, authOut, statusOut);
            }
            int test = authOut[0].length;
        } catch (Throwable t) {

            t.toString();
        }

        JSONObject resultJson;
        // Example: token bytes 01 02 03 encode to "AQID", which gives {"deviceHandle":"AQID"}.
        if (success) {
            resultJson = null;
            try {
                resultJson = new JSONObject();
                // With NO_WRAP the handle is one line with no trailing newline.
                String encoded = Base64.encodeToString(authOut[0], Base64.NO_WRAP);
                resultJson.put("deviceHandle", encoded);
            } catch (JSONException ex) {

                // If put throws, resultJson is the object already created, and it is still sent
                // with success true.
                ex.toString();
            }
        } else {
            resultJson = HubeaJsBridge.buildLocError(statusOut[0]);
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultJson, success, this.extra);
        }
    }
}
