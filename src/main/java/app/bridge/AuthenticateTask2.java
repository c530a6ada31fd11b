/*
 * Connects to the device named in a JSON argument using optional credentials, then reports the
 * outcome to the callback. run reads deviceId, username and password, parses the id, and calls
 * BeaconManager.connect with a one-slot error array that the call may fill. The callback gets
 * Boolean.TRUE on success, or otherwise a location error built from that code.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONObject;

public final class AuthenticateTask2 implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public AuthenticateTask2(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        boolean isConnected = false;
        int[] errCode = new int[1];

        // -1 stays as the reported code when the id fails to parse, a required field is missing,
        // or connect throws before writing a code.
        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            String senderId = v.getString("deviceId");
            String username = null;
            String password = null;
            if (v.has("username")) {
                username = v.getString("username");
            }
            if (v.has("password")) {
                password = v.getString("password");
            }

            Jm1DeviceId beaconId = Jm1DeviceId.parse(senderId);
            if (beaconId != null) {
                String un = (username == null) ? "" : username;
                String pw = (password == null) ? "" : password;
                isConnected = BeaconManager.getInstance().connect(beaconId, un, pw, errCode);
            }
        } catch (Throwable t) {
            t.toString();
        }

        if (cb != null) {
            Object r = (isConnected) ? (Object) Boolean.TRUE : (Object) HubeaJsBridge.buildLocError(errCode[0]);
            cb.onResult(cbid, r, isConnected, tag);
        }
    }
}
