/*
 * Connects to the remote device named by deviceId through BeaconManager.connectRemote and, on
 * success, returns {"senderId": the id's raw text}. On failure the reply is buildLocError of the
 * status that connectRemote wrote, or of -1 when it never ran. Failure includes a missing deviceId
 * and an id that does not parse.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;
import app.bridge.HubeaJsBridge.Callback;

public final class GetSenderIdTask implements Runnable {
    public final Object data;
    public final Object extra;
    public final Callback callback;
    public final int requestId;

    public GetSenderIdTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.extra = extra;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Object resultPayload;
        boolean success;
        JSONObject resultJson;
        // Declared outside the try so the success branch can read its raw text; success is only
        // true when the id parsed, so id is non-null there.
        Jm1DeviceId id = null;
        int[] statusOut = new int[1];
        statusOut[0] = -1;

        try {
            JSONObject params = (JSONObject) this.data;
            String deviceId = params.getString("deviceId");
            id = Jm1DeviceId.parse(deviceId);
            if (id != null) {
                BeaconManager manager = BeaconManager.getInstance();
                success = manager.connectRemote(id, statusOut);
            } else {
                success = false;
            }
        } catch (Throwable t) {

            t.toString();
            success = false;
        }

        if (success) {
            resultJson = null;
            try {
                resultJson = new JSONObject();
                String rawText = id.rawText;
                resultJson.put("senderId", rawText);
            } catch (JSONException ex) {

                // If put throws, the object already created is still sent with success true.
                ex.toString();
            }
            resultPayload = resultJson;
        } else {
            resultPayload = HubeaJsBridge.buildLocError(statusOut[0]);
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultPayload, success, this.extra);
        }
    }
}
