/*
 * Parses digitalOutputId from the JSON args and calls BeaconManager.stopTransmitting for that
 * device. The callback receives the boolean outcome both as a Boolean payload and as the success
 * flag. An id that does not parse, or any exception, gives false.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONObject;

public final class DigitalOutputCheck implements Runnable {

    public final Object args;
    public final Object tag;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;

    public DigitalOutputCheck(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
        this.args = args;
        this.tag = tag;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean result = false;
        try {
            String digitalOutputId = ((JSONObject) this.args).getString("digitalOutputId");
            Jm1DeviceId id = Jm1DeviceId.parse(digitalOutputId);
            if (id != null) {
                result = BeaconManager.getInstance().stopTransmitting(id);
            }
        } catch (Throwable e) {
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, result ? Boolean.TRUE : Boolean.FALSE, result, this.tag);
        }
    }
}
