/*
 * Resolves a device id from either a Base64 device handle or a service UUID with a device type.
 * run decodes the handle and asks BeaconManager.getBeaconId; then, if serviceUuid is present, it
 * asks lookupName. A non-null id counts as found and is returned under deviceId; otherwise a
 * location error built from errCode goes back.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResolveDeviceTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public ResolveDeviceTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        boolean isBeaconFound = false;
        String beaconId = null;
        int[] errCode = new int[1];

        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            String serviceUuid = null;
            String deviceHandle = null;
            int device_type = 0;
            if (v.has("serviceUuid")) {
                serviceUuid = v.getString("serviceUuid");
            }
            if (v.has("type")) {
                // type defaults to 0 when absent.
                device_type = v.getInt("type");
            }
            if (v.has("deviceHandle")) {
                deviceHandle = v.getString("deviceHandle");
            }

            byte[] handleByData = (deviceHandle != null) ? Base64.decode(deviceHandle, Base64.DEFAULT) : null;
            if (handleByData != null) {
                beaconId = BeaconManager.getInstance().getBeaconId(handleByData, errCode);
                isBeaconFound = (beaconId != null);
            }
            // When both inputs are given, this lookup runs second, and its id, found flag and
            // error code replace those from the handle.
            if (serviceUuid != null) {
                beaconId = BeaconManager.getInstance().lookupName(serviceUuid, device_type, errCode);
                isBeaconFound = (beaconId != null);
            }
        } catch (Throwable e) {
            e.toString();
            // Any throw forces failure, even if the handle lookup had already found an id.
            isBeaconFound = false;
        }

        Object r = null;
        if (isBeaconFound) {
            JSONObject tmp = new JSONObject();
            r = tmp;
            try {
                tmp.put("deviceId", beaconId);
            } catch (JSONException ex) {
                ex.toString();
            }
        } else {
            // With neither input given, no lookup runs and the code stays -1.
            JSONObject v = HubeaJsBridge.buildLocError(errCode[0]);
            r = v;
        }

        if (cb != null) {
            cb.onResult(cbid, r, isBeaconFound, tag);
        }
    }
}
