/*
 * Builds a JSON array of recent beacon sightings and hands it to a callback. run() takes all
 * sightings from the BeaconManager singleton and keeps those whose session time is less than 30
 * seconds before now. Each kept sighting becomes a JSON object with identity and signal fields,
 * plus optional product and manufacturer fields. A second pass then reads the built entries back
 * and swallows any failure. A non-null callback always receives the array with a success flag of
 * true. If collection stopped partway, the array holds only the entries added before the failure.
 */
package app.bridge;

import android.util.Base64;
import android.util.SparseArray;

import app.beacon3.BeaconManager;
import app.beacon3.BeaconSighting;
import app.geo.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconListCollector implements Runnable {

    /**
     * requestId and tag are passed back unchanged, so the caller can match the result to its
     * request.
     */
    public final HubeaJsBridge.Callback callback;
    public final int requestId;
    public final Object tag;

    public BeaconListCollector(HubeaJsBridge.Callback callback, int requestId, Object tag) {
        this.callback = callback;
        this.requestId = requestId;
        this.tag = tag;
    }

    @Override
    public final void run() {
        JSONArray array = new JSONArray();
        try {
            BeaconManager manager = BeaconManager.getInstance();
            BeaconSighting[] sightings = manager.getAllInfos();
            Timestamp now = new Timestamp();
            double nowSeconds = now.toAppleReferenceSeconds();
            int sightingsLen = sightings.length;
            for (int i = 0; i < sightingsLen; i++) {
                BeaconSighting sighting = sightings[i];
                // Both times come from toAppleReferenceSeconds, so their difference is in seconds:
                // now 1000.0 and session 975.5 give 24.5, and that sighting is kept.
                double sessionTimeSeconds = sighting.session.toAppleReferenceSeconds();
                // Only sightings received within the last 30 seconds are reported
                if (nowSeconds - sessionTimeSeconds < 30.0) {
                    // Each sighting has its own try, so one that fails to serialize is dropped
                    // while the others are still added.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("jm1UniqId", sighting.deviceName);
                        String label = sighting.label;
                        // productCode and productDesc are left out of the object entirely, not
                        // stored as null, when the sighting lacks them.
                        if (label != null) {
                            json.put("productCode", label);
                        }
                        String note = sighting.note;
                        if (note != null) {
                            json.put("productDesc", note);
                        }
                        json.put("rssi", sighting.rssi);
                        json.put("txPowerLevel", sighting.txPower);
                        SparseArray<Object> extras = sighting.manufacturerData;
                        // When manufacturer data is present, keys 3 and 4 must hold Integers. A
                        // missing key, or a value of another type, throws and drops this sighting.
                        if (extras != null) {
                            int MajorId = ((Integer) extras.get(3)).intValue();
                            int MinorId = ((Integer) extras.get(4)).intValue();
                            String UniqId = (String) extras.get(2);
                            String DeviceStatus = Base64.encodeToString((byte[]) extras.get(5), Base64.NO_WRAP);
                            JSONObject serviceDataObj = new JSONObject();
                            serviceDataObj.put("MajorId", MajorId);
                            serviceDataObj.put("MinorId", MinorId);
                            serviceDataObj.put("UniqueId", UniqId);
                            serviceDataObj.put("DeviceStatus", DeviceStatus);
                            json.put("serviceData", serviceDataObj);
                        }
                        // lastReceived is session.toSeconds() in milliseconds with the fraction
                        // cut off: 12.3456 seconds becomes 12345.
                        json.put("lastReceived", (long) (sighting.session.toSeconds() * 1000.0));
                        array.put(json);
                    } catch (Throwable e) {
                        e.toString();
                    }
                }
            }
            // Reads every entry back; malformed entries are only logged
            int arrayLen = array.length();
            for (int j = 0; j < arrayLen; j++) {
                try {
                    // An entry without serviceData makes getJSONObject throw, and such entries go
                    // to the catch. This pass reads values only and leaves the array unchanged.
                    JSONObject jsonObject = array.getJSONObject(j);
                    jsonObject.getString("jm1UniqId");
                    if (jsonObject.has("productCode")) {
                        jsonObject.getString("productCode");
                    }
                    if (jsonObject.has("productDesc")) {
                        jsonObject.getString("productDesc");
                    }
                    jsonObject.getInt("rssi");
                    jsonObject.getInt("txPowerLevel");
                    JSONObject serviceDataObj = jsonObject.getJSONObject("serviceData");
                    serviceDataObj.getString("DeviceStatus");
                    serviceDataObj.getInt("MajorId");
                    serviceDataObj.getInt("MinorId");
                    serviceDataObj.getString("UniqueId");
                    jsonObject.getInt("lastReceived");
                } catch (JSONException e) {
                    e.toString();
                }
            }
        } catch (Throwable e) {
            // A failure outside a single sighting, such as getInstance or getAllInfos throwing,
            // ends collection, but the callback below still runs.
            e.toString();
        }
        // With a null callback the array is discarded.
        if (this.callback != null) {
            this.callback.onResult(this.requestId, array, true, this.tag);
        }
    }
}
