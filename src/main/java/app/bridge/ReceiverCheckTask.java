/*
 * Checks a link to the receiver device named by deviceId via BeaconManager.connectLink and reports
 * the result to the callback. Success returns the parsed id's raw text under receiverId. Failure
 * returns a location error from the code connectLink wrote, or -1 if parsing failed or threw
 * first.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiverCheckTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public ReceiverCheckTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        Jm1DeviceId receiverId = null;
        int[] errCode = new int[1];
        boolean isConnected = false;

        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            // A missing deviceId throws JSONException, which is caught below, so the task reports
            // failure with -1.
            receiverId = Jm1DeviceId.parse(v.getString("deviceId"));
            if (receiverId != null) {
                isConnected = BeaconManager.getInstance().connectLink(receiverId, errCode);
            }
        } catch (Throwable e) {
            e.toString();
        }

        Object r = null;
        if (isConnected) {
            JSONObject tmp = new JSONObject();
            r = tmp;
            try {
                // receiverId cannot be null here, since isConnected only becomes true after a
                // non-null parse.
                tmp.put("receiverId", receiverId.rawText);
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
