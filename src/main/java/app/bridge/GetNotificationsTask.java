/*
 * Collects the stored notifications for a device and a notification UUID from the BeaconScanner
 * singleton and returns them to JS as a JSON array. The callback always reports success true, even
 * when the lookup throws.
 */
package app.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import app.beacon3.BeaconScanner;
import app.bridge.HubeaJsBridge.Callback;

public final class GetNotificationsTask implements Runnable {
    public final Object data;
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public GetNotificationsTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        JSONArray resultArray = new JSONArray();

        try {
            JSONObject params = (JSONObject) this.data;
            // optString gives "" for a missing key, so an absent id is passed on as an empty
            // string rather than null.
            String deviceId = params.optString("jm1UniqId");
            String profileId = params.optString("notificationUUID");

            BeaconScanner scanner = BeaconScanner.getInstance();
            JSONObject[] entries = scanner.getNotifications(deviceId, profileId);
            for (JSONObject entry : entries) {
                resultArray.put(entry);
            }
        } catch (Exception ex) {

            // On an exception the array holds whatever entries were added before it; it is empty
            // when getNotifications itself throws.
            ex.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultArray, true, this.extra);
        }
    }
}
