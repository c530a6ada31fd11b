/*
 * Reports, as a plain boolean, the result of BeaconManager.stopRegionMonitor for the device in
 * senderId. A parse failure, a missing field or any thrown error gives FALSE.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONObject;

public final class IsConnectedTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public IsConnectedTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        boolean isConnected = false;
        try {
            JSONObject v = (JSONObject) arg;
            String senderId = v.getString("senderId");

            Jm1DeviceId beaconId = Jm1DeviceId.parse(senderId);
            if (beaconId != null) {
                isConnected = BeaconManager.getInstance().stopRegionMonitor(beaconId);
            }
        } catch (Throwable t) {
            t.toString();
        }

        if (cb != null) {
            // The reply is Boolean.TRUE or Boolean.FALSE, never an error object, and the same
            // value goes in the success flag.
            Object r = (isConnected) ? (Object) Boolean.TRUE : (Object) Boolean.FALSE;
            cb.onResult(cbid, r, isConnected, tag);
        }
    }
}
