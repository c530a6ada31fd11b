/*
 * Requests a local key from a device using optional credentials and returns it Base64-encoded. run
 * reads deviceId plus optional username, password and localKeyId, and calls
 * BeaconManager.requestPayload with a one-slot output buffer and a one-slot error code. It then
 * packs the result into a JSON reply for the callback.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalKeyByCredentialsTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public LocalKeyByCredentialsTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        boolean isDataReceived = false;
        String localKey = null;
        int[] errCode = new int[1];
        // One-slot holder for the key bytes that requestPayload may fill.
        byte[][] buf = new byte[1][];

        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            String digitalOutputId = v.getString("deviceId");
            String username = null;
            String password = null;
            int localKeyId = 0;
            if (v.has("username")) {
                username = v.getString("username");
            }
            if (v.has("password")) {
                password = v.getString("password");
            }
            if (v.has("localKeyId")) {
                // Without localKeyId the request uses 0. A non-numeric value makes getInt throw,
                // and the whole request then fails with code -1.
                localKeyId = v.getInt("localKeyId");
            }

            Jm1DeviceId beaconId = Jm1DeviceId.parse(digitalOutputId);
            if (beaconId != null) {
                String un = (username == null) ? "" : username;
                String pw = (password == null) ? "" : password;
                isDataReceived = BeaconManager.getInstance().requestPayload(beaconId, un, pw, localKeyId, buf, errCode);
                if (isDataReceived) {
                    // A successful call that leaves the buffer null still answers with an empty
                    // string, so localKey is never null in a success reply.
                    localKey = (buf[0] != null) ? Base64.encodeToString(buf[0], Base64.NO_WRAP) : "";
                }
            }
        } catch (Throwable t) {
            t.toString();
        }

        Object r = null;
        if (isDataReceived) {
            JSONObject tmp = new JSONObject();
            r = tmp;
            try {
                tmp.put("localKey", localKey);
            } catch (JSONException e) {
                e.toString();
            }
        }
        else {
            // The error code is whatever requestPayload wrote, or -1 when the call was never
            // reached.
            JSONObject t = HubeaJsBridge.buildLocError(errCode[0]);
            r = t;
        }

        if (cb != null) {
            cb.onResult(cbid, r, isDataReceived, tag);
        }
    }
}
