/*
 * Opens a local connection to the device given by deviceId and tells the callback the result. On
 * success the reply is an object holding the parsed id's raw text under digitalOutputId. On
 * failure it is a location error built from the code connectLocal left in its one-slot array, or
 * -1 when nothing set it.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public final class DigitalOutputCheckTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public DigitalOutputCheckTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        Jm1DeviceId digitalOutputId = null;
        int[] errCode = new int[1];
        boolean isConnected = false;

        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            digitalOutputId = Jm1DeviceId.parse(v.getString("deviceId"));
            if (digitalOutputId != null) {
                isConnected = BeaconManager.getInstance().connectLocal(digitalOutputId, errCode);
            }
        } catch (Throwable e) {
            e.toString();
        }

        Object r = null;
        if (isConnected) {
            JSONObject tmp = new JSONObject();
            r = tmp;
            try {
                // digitalOutputId is non-null here, because isConnected can only become true after
                // a successful parse.
                tmp.put("digitalOutputId", digitalOutputId.rawText);
            } catch (JSONException e1) {
                e1.toString();
            }
        } else {
            JSONObject v = HubeaJsBridge.buildLocError(errCode[0]);
            r = v;
        }

        if (cb != null) {
            cb.onResult(cbid, r, isConnected, tag);
        }
    }
}
