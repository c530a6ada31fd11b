/*
 * Reports the SSID of the current Wi-Fi connection as {"ssid": name}, or as {} when it cannot be
 * read or equals the unknown-SSID value. The callback always gets success true.
 */
package app.bridge;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.bridge.HubeaJsBridge.Callback;

public final class GetWifiSsidTask implements Runnable {
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public GetWifiSsidTask(Callback callback, int requestId, Object extra) {
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        JSONObject resultJson = new JSONObject();
        String ssid = null;

        try {
            BeaconManager manager = BeaconManager.getInstance();
            android.content.Context ctx = AppConfig.context;
            // "wifi" is the Context.WIFI_SERVICE name; when no service is returned, the reply
            // stays empty.
            WifiManager wifiManager = (WifiManager) ctx.getSystemService("wifi");

            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    String raw = info.getSSID();
                    // Only an exact match of the unknown-SSID text is filtered; any other value
                    // is reported.
                    String unknown = WifiManager.UNKNOWN_SSID;
                    if (raw.compareTo(unknown) != 0) {
                        // getSSID returns a UTF-8 name wrapped in double quotes, so removing the
                        // quotes gives the bare name; for example, "\"Office\"" becomes Office.
                        // replace removes every quote, including any inside the name.
                        ssid = raw.replace("\"", "");
                    }
                }
            }

            if (ssid != null) {
                resultJson.put("ssid", ssid);
            }
        } catch (JSONException ex) {

            ex.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultJson, true, this.extra);
        }
    }
}
