/*
 * Switches the app-wide enabled state on or off from the payload's isEnabled flag by writing the
 * inverse into AppLifecycleManager's disabled field. The callback always gets Boolean.TRUE with
 * success true. Example: {"isEnabled":true} sets disabled to false.
 */
package app.bridge;

import org.json.JSONObject;

import app.bridge.HubeaJsBridge.Callback;

public final class SetEnabledTask implements Runnable {
    public final Object data;
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public SetEnabledTask(int requestId, Object payload, Object extra, Callback callback) {
        this.data = payload;
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object params = this.data;
        boolean active = false;
        // A null payload or a missing isEnabled counts as disabled, which sets disabled to true.
        if (params != null) {
            active = ((JSONObject) params).optBoolean("isEnabled", false);
        }

        AppLifecycleManager manager = AppLifecycleManager.getInstance();
        manager.disabled = !active;

        Callback cb = this.callback;
        if (cb != null) {
            cb.onResult(this.requestId, Boolean.TRUE, true, this.extra);
        }
    }
}
