/*
 * Removes a device's entry from BeaconManager.regionMap, given the device's Base64 deviceHandle.
 * run() decodes the handle, has the manager's service parse it into a DeviceIdentity, and removes
 * the map entry keyed by that identity's id string. The callback gets true once the removal step
 * has run, whether or not the key was present. It gets false when decoding or parsing fails, or
 * when there is no id string.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.device.DeviceIdentity;

import org.json.JSONObject;

public final class DeviceHandleRemover implements Runnable {

    public final Object args;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;
    public final Object tag;

    public DeviceHandleRemover(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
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
            if (data != null) {
                BeaconManager manager = BeaconManager.getInstance();
                manager.getClass();
                DeviceIdentity identity = null;
                boolean flag = false;
                // If parsing or the removal throws, the inner catch sets result to flag, which is
                // true only when the removal had already completed.
                try {
                    identity = manager.service.parseDevice(data);
                    flag = false;
                    if (identity != null) {
                        String linkedId = identity.getIdString();
                        if (linkedId != null) {
                            // regionMap is locked on itself while the entry is removed, matching
                            // other code that locks it the same way.
                            synchronized (manager.regionMap) {
                                manager.regionMap.remove(linkedId);
                                flag = true;
                                result = true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    try {
                        e.toString();
                        result = flag;
                    } catch (Throwable e2) {
                        throw e2;
                    }
                }
            }
        } catch (Throwable e) {
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, result ? Boolean.TRUE : Boolean.FALSE, result, this.tag);
        }
    }
}
