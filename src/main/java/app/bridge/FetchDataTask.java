/*
 * Collects the results held for a receiver device and hands them to the callback as Base64
 * strings. run parses receiverId, decodes an optional Base64 localKey into bytes, and asks
 * BeaconManager.collectResults for a list of byte arrays. Each array becomes a NO_WRAP Base64
 * string in the data array.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetchDataTask implements Runnable {
    public final Object arg;
    public final Object tag;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;

    public FetchDataTask(int id, Object arg, Object tag, HubeaJsBridge.Callback cb) {
        this.arg = arg;
        this.tag = tag;
        this.cb = cb;
        this.cbid = id;
    }

    @Override
    public final void run() {
        boolean isDataReceived = false;
        JSONArray dataArray = new JSONArray();

        try {
            JSONObject v = (JSONObject) arg;
            String receiverId = v.getString("receiverId");
            String localKey = null;
            if (v.has("localKey")) {
                localKey = v.getString("localKey");
            }

            Jm1DeviceId beaconId = Jm1DeviceId.parse(receiverId);
            if (beaconId != null) {
                // An absent localKey passes null. Malformed Base64 throws and is caught below, so
                // the call is never made and the fetch fails.
                byte[] bytesLocalKey = (localKey != null) ? Base64.decode(localKey, Base64.DEFAULT) : null;
                ArrayList<byte[]> data = BeaconManager.getInstance().collectResults(beaconId, bytesLocalKey);
                // A null list means failure, but an empty list still counts as received and yields
                // "data": [].
                if (data != null) {
                    isDataReceived = true;
                    for (byte[] tmpdata : data) {
                        String base64 = Base64.encodeToString(tmpdata, Base64.NO_WRAP);
                        if (base64 != null)
                            dataArray.put(base64);
                    }
                }
            }
        } catch (Throwable t) {
            t.toString();
        }

        Object r = null;
        if (isDataReceived) {
            JSONObject tmp = new JSONObject();
            r = tmp;
            try {
                tmp.put("data", dataArray);
            } catch (JSONException e) {
                e.toString();
            }
        } else {
            // No error code is collected in this task, so a failed fetch always reports -1.
            JSONObject v = HubeaJsBridge.buildLocError(-1);
            r = v;
        }

        // 呼び元の処理をコールバックする
        if (cb != null) {
            cb.onResult(cbid, r, isDataReceived, tag);
        }
    }
}
