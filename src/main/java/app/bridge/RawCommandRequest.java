/*
 * Passes a Base64 payload for a device to BeaconManager.parseResponse and returns the command that
 * comes back. On success the callback gets commandId and rawCommand, the output bytes in Base64.
 * On failure it gets the error object for the code parseResponse reported, or for -1 if
 * parseResponse was never called.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public final class RawCommandRequest implements Runnable {

    public final Object args;
    public final Object tag;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;

    public RawCommandRequest(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
        this.args = args;
        this.tag = tag;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean result = false;
        int[] errorOut = new int[]{-1};
        int[] commandIdOut = new int[1];
        byte[][] payloadOut = new byte[1][];
        JSONObject dto = null;
        try {
            JSONObject json = (JSONObject) this.args;
            String deviceId = json.getString("deviceId");
            String rawCommandB64 = json.getString("payload");
            // key holds the decoded payload bytes, which are passed to parseResponse.
            byte[] key = rawCommandB64 != null ? Base64.decode(rawCommandB64, Base64.DEFAULT) : null;
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                result = BeaconManager.getInstance().parseResponse(id, key, payloadOut, commandIdOut, errorOut);
            }
        } catch (Throwable e) {
            e.toString();
        }
        try {
            if (result) {
                // NO_PADDING drops the trailing '=' characters, so 4 bytes encode to 6 characters
                // instead of 8. Line breaks are not suppressed by this flag.
                String encoded = Base64.encodeToString(payloadOut[0], Base64.NO_PADDING);
                dto = new JSONObject();
                dto.put("commandId", commandIdOut[0]);
                dto.put("rawCommand", encoded);
            } else {
                dto = HubeaJsBridge.buildLocError(errorOut[0]);
            }
        } catch (JSONException e) {
            // On a JSON failure the callback still runs, possibly with a null dto.
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, dto, result, this.tag);
        }
    }
}
