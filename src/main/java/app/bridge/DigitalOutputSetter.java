/*
 * Applies a mask and a value to a device through BeaconManager.setRange and reports the outcome.
 * run() reads digitalOutputId, mask and value from the JSON args. On success the payload is
 * Boolean.TRUE. Otherwise it is the error object built from the code setRange wrote.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONObject;

public final class DigitalOutputSetter implements Runnable {

    public final Object args;
    public final Object tag;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;

    public DigitalOutputSetter(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
        this.args = args;
        this.tag = tag;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean result = false;
        // The code stays -1 when setRange is never reached, for example when the mask key is
        // missing or the id does not parse.
        int[] errorOut = new int[]{-1};
        try {
            JSONObject json = (JSONObject) this.args;
            String digitalOutputId = json.getString("digitalOutputId");
            int mask = json.getInt("mask");
            int value = json.getInt("value");
            Jm1DeviceId id = Jm1DeviceId.parse(digitalOutputId);
            if (id != null) {
                result = BeaconManager.getInstance().setRange(id, mask, value, errorOut);
            }
        } catch (Throwable e) {
            e.toString();
        }
        if (this.callback != null) {
            Object payload;
            if (result) {
                payload = Boolean.TRUE;
            } else {
                payload = HubeaJsBridge.buildLocError(errorOut[0]);
            }
            this.callback.onResult(this.requestId, payload, result, this.tag);
        }
    }
}
