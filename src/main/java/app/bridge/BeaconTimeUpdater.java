/*
 * Sets or clears a per-device expiry time in BeaconManager.stateMap from a JSON request, then
 * acknowledges the request. run() reads jm1UniqId and a time in milliseconds. It changes the map
 * only while the bridge's web fragment is resumed and visible to the user. The callback always
 * gets Boolean.TRUE with success true, whether or not the map changed or an exception was caught.
 */
package app.bridge;

import app.beacon3.BeaconManager;
import app.geo.Timestamp;

import org.json.JSONObject;

public final class BeaconTimeUpdater implements Runnable {

    public final HubeaJsBridge bridge;
    public final Object args;
    public final HubeaJsBridge.Callback callback;
    public final int requestId;
    public final Object tag;

    public BeaconTimeUpdater(int requestId, Object args, Object tag, HubeaJsBridge.Callback callback, HubeaJsBridge bridge) {
        this.bridge = bridge;
        this.args = args;
        this.callback = callback;
        this.requestId = requestId;
        this.tag = tag;
    }

    @Override
    public final void run() {
        try {
            BrowserFragment webFragment = this.bridge.webViewRef;
            boolean visible = webFragment != null && webFragment.resumed && webFragment.getUserVisibleHint();
            JSONObject json = (JSONObject) this.args;
            String uniqId = json.getString("jm1UniqId");
            // Integer division truncates: 2500 ms gives 2 seconds, and any value under 1000 ms
            // gives 0, which only clears the entry.
            int seconds = json.getInt("time") / 1000;
            // Only applied while the web fragment is shown
            if (visible) {
                BeaconManager manager = BeaconManager.getInstance();
                if (uniqId != null) {
                    // The map is locked on itself, so the remove and the put happen as one step
                    // for other code that locks it the same way.
                    synchronized (manager.stateMap) {
                        Timestamp timestamp = (Timestamp) manager.stateMap.get(uniqId);
                        if (timestamp != null) {
                            manager.stateMap.remove(uniqId);
                        }
                        // A zero or negative time leaves the device with no entry. A positive time
                        // stores now plus that many seconds: time 5000 stores now + 5 s.
                        if (((double) seconds) > 0.0) {
                            timestamp = Timestamp.fromNowPlusSeconds((double) seconds);
                            manager.stateMap.put(uniqId, timestamp);
                        }
                    }
                } else {
                    manager.getClass();
                }
            }
        } catch (Throwable e) {
            e.toString();
        }
        if (this.callback != null) {
            this.callback.onResult(this.requestId, Boolean.TRUE, true, this.tag);
        }
    }
}
