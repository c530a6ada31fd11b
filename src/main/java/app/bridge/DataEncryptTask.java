/*
 * Encrypts Base64 data for a device and returns the ciphertext through a callback. run() decodes
 * the data and key fields, parses deviceId and calls BeaconManager.encryptData, which writes its
 * output and any error code into single-element arrays. A true result sends an object whose "data"
 * field is the output in Base64 without line breaks. Otherwise the callback gets the error object
 * for that code, with success false.
 */
package app.bridge;

import android.util.Base64;

import app.beacon3.BeaconManager;
import app.beacon3.Jm1DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataEncryptTask implements Runnable {

    public final Object args;
    public final Object tag;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;

    public DataEncryptTask(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback) {
        this.args = args;
        this.tag = tag;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        boolean result = false;
        // The -1 default is what gets reported when encryptData is never reached, for example when
        // a JSON key is missing or deviceId does not parse.
        int[] errorOut = new int[]{-1};
        byte[][] contentsOut = new byte[1][];
        JSONObject dto = null;
        try {
            JSONObject json = (JSONObject) this.args;
            String deviceId = json.getString("deviceId");
            String dataB64 = json.getString("data");
            String keyB64 = json.getString("key");
            byte[] key = keyB64 != null ? Base64.decode(keyB64, Base64.DEFAULT) : null;
            byte[] data = dataB64 != null ? Base64.decode(dataB64, Base64.DEFAULT) : null;
            Jm1DeviceId id = Jm1DeviceId.parse(deviceId);
            // The manager is consulted only for an id that parses.
            if (id != null) {
                result = BeaconManager.getInstance().encryptData(id, data, key, contentsOut, errorOut);
            }
        } catch (Throwable e) {
            e.toString();
        }
        try {
            if (result) {
                String encoded = Base64.encodeToString(contentsOut[0], Base64.NO_WRAP);
                dto = new JSONObject();
                dto.put("data", encoded);
            } else {
                dto = HubeaJsBridge.buildLocError(errorOut[0]);
            }
        } catch (JSONException e) {
            // A JSON failure here still lets the callback fire, possibly with a null dto.
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, dto, result, this.tag);
        }
    }
}
