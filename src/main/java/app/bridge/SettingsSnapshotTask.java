/*
 * Returns every stored per-device setting from BeaconManager.settings as one JSON object. Each map
 * key becomes a property whose value holds that entry's type, touch, immediate, near and far,
 * skipping any that are missing or null. The callback always gets success true.
 */
package app.bridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon3.BeaconManager;
import app.bridge.HubeaJsBridge.Callback;

public final class SettingsSnapshotTask implements Runnable {
    public final Callback callback;
    public final Object extra;
    public final int requestId;

    public SettingsSnapshotTask(Callback callback, int requestId, Object extra) {
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            BeaconManager manager = BeaconManager.getInstance();
            // The map is copied while its monitor is held, so the loop below never iterates it
            // while another thread that locks the same map is changing it.
            HashMap copy;
            synchronized(manager.settings) {
                copy = new HashMap<>(manager.settings);
            }

            for (String key : (Set<String>) copy.keySet()) {
                JSONObject entryJson = new JSONObject();
                Map entry = (Map) copy.get(key);
                // Example: an entry {type=1, touch=null, near=70} gives {"type":1,"near":70};
                // touch is left out because its value is null.
                if (entry.containsKey("type")) {
                    Integer type = (Integer) entry.get("type");
                    if (type != null) {
                        entryJson.put("type", type);
                    }
                }
                if (entry.containsKey("touch")) {
                    Integer touch = (Integer) entry.get("touch");
                    if (touch != null) {
                        entryJson.put("touch", touch);
                    }
                }
                if (entry.containsKey("immediate")) {
                    Integer immediate = (Integer) entry.get("immediate");
                    if (immediate != null) {
                        entryJson.put("immediate", immediate);
                    }
                }
                if (entry.containsKey("near")) {
                    Integer near = (Integer) entry.get("near");
                    if (near != null) {
                        entryJson.put("near", near);
                    }
                }
                if (entry.containsKey("far")) {
                    Integer far = (Integer) entry.get("far");
                    if (far != null) {
                        entryJson.put("far", far);
                    }
                }
                // A key whose entry has none of the five fields still appears, with an empty
                // object.
                resultJson.put(key, entryJson);
            }
        } catch (JSONException ex) {

            // If a put throws, the partly filled object is still sent with success true.
            ex.toString();
        }

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, resultJson, true, extra);
        }
    }
}
