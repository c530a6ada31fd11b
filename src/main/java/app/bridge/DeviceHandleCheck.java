/*
 * Caches beacon data given as a Base64 deviceHandle string and reports whether
 * BeaconManager.cacheBeaconData accepted it. The callback receives the same boolean as both the
 * payload and the success flag. A missing key, bad Base64 or an exception yields false.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;

import org.json.JSONObject;

public final class DeviceHandleCheck implements Runnable {

    public final Object args;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;
    public final Object tag;

    public DeviceHandleCheck(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
        this.args = args;
        this.callback = callback;
        this.requestId = requestId;
        this.tag = tag;
    }

    @Override
    public final void run() {
        byte[] data = null;
        boolean result = false;
        try {
            String deviceHandle = ((JSONObject) this.args).getString("deviceHandle");
            byte[] bytes = deviceHandle != null ? Base64.decode(deviceHandle, Base64.DEFAULT) : null;
            data = bytes;
            // Only decoded bytes are passed on; without them result stays false.
            if (data != null) {
                result = BeaconManager.getInstance().cacheBeaconData(data);
            }
        } catch (Throwable e) {
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, result ? Boolean.TRUE : Boolean.FALSE, result, this.tag);
        }
    }
}
