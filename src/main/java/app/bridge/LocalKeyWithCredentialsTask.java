/*
 * Fetches a key from a device through BeaconManager.requestData, passing the parsed deviceId,
 * optional username and password (empty when absent) and the localKeyId index. On success the
 * returned bytes are Base64-encoded without line breaks into a localKey field. On failure the
 * callback gets a location error from the code requestData wrote into its one-slot array.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalKeyWithCredentialsTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public LocalKeyWithCredentialsTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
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
        // Out-parameter holder: requestData may place the key bytes in slot 0.
        byte[][] buf = new byte[1][];

        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            String senderId = v.getString("deviceId");
            String username = null;
            String password = null;
            int lockIndex = 0;
            if (v.has("username")) {
                username = v.getString("username");
            }
            if (v.has("password")) {
                password = v.getString("password");
            }
            if (v.has("localKeyId")) {
                // The JSON field localKeyId feeds lockIndex, which defaults to 0 when the field is
                // missing.
                lockIndex = v.getInt("localKeyId");
            }

            Jm1DeviceId beaconId = Jm1DeviceId.parse(senderId);
            if (beaconId != null) {
                String un = (username == null) ? "" : username;
                String pw = (password == null) ? "" : password;
                isDataReceived = BeaconManager.getInstance().requestData(beaconId, un, pw, lockIndex, buf, errCode);
                if (isDataReceived) {
                    // A success that returns no bytes still yields "" rather than null; for
                    // example, buf[0] == null gives localKey "".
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
        } else {
            // errCode[0] stays -1 when parsing fails or requestData throws before setting it.
            JSONObject v = HubeaJsBridge.buildLocError(errCode[0]);
            r = v;
        }

        if (cb != null) {
            cb.onResult(cbid, r, isDataReceived, tag);
        }
    }
}
