/*
 * Writes Base64-decoded data, with an optional Base64 localKey, to the device in senderId via
 * BeaconManager.writeData. It reports TRUE, or a location error built from the code writeData
 * left.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONObject;

public final class SendDataTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public SendDataTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        boolean isDataWritten = false;
        int[] errCode = new int[1];

        errCode[0] = -1;

        try {
            JSONObject v = (JSONObject) arg;
            String senderId = v.getString("senderId");
            // senderId and data are both required. A missing one throws JSONException, which is
            // caught below, and the reply carries code -1.
            String data = v.getString("data");
            String localKey = null;
            if (v.has("localKey"))
                localKey = v.getString("localKey");

            Jm1DeviceId beaconId = Jm1DeviceId.parse(senderId);
            if (beaconId != null) {
                // Malformed Base64 in either field throws, is caught below, and is reported like
                // any other failure.
                byte[] bytesLocalKey = (localKey != null) ? Base64.decode(localKey, Base64.DEFAULT) : null;
                byte[] bytesData = (data != null) ? Base64.decode(data, Base64.DEFAULT) : null;
                // Data that decodes to zero bytes skips the write, so an empty string fails with
                // -1.
                if (bytesData != null && bytesData.length > 0) {
                    isDataWritten = BeaconManager.getInstance().writeData(beaconId, bytesData, bytesLocalKey, errCode);
                }
            }
        } catch (Throwable e) {
            e.toString();
        }

        if (cb != null) {
            Object r = (isDataWritten) ? (Object) Boolean.TRUE : (Object) HubeaJsBridge.buildLocError(errCode[0]);
            cb.onResult(cbid, r, isDataWritten, tag);
        }
    }
}
