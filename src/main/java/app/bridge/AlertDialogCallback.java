/*
 * Turns the outcome of an alert dialog into a reply for the bridge callback under the stored
 * request id, passing extra back unchanged. A positive or negative click sends
 * {"result":"positive"} or {"result":"negative"} with success true, and a dismiss sends "unknown".
 * A cancel sends an error object with success false. Every path does nothing when callback is
 * null.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.BaseActivity.AlertDialogFragment.DialogCallback;
import app.bridge.HubeaJsBridge.Callback;

public final class AlertDialogCallback implements DialogCallback {
    public final Callback callback;
    public final int requestId;
    public final Object extra;

    public AlertDialogCallback(Callback callback, int requestId, Object extra) {
        this.callback = callback;
        this.requestId = requestId;
        this.extra = extra;
    }

    @Override
    public final void onCancel() {
        Callback cb = this.callback;
        if (cb != null) {
            JSONObject error = HubeaJsBridge.buildError("unknown", "showAlertDialog failed.");
            cb.onResult(this.requestId, error, false, this.extra);
        }
    }

    @Override
    public final void onDismiss() {
        sendResult("unknown");
    }

    @Override
    public final void onNegativeClick() {
        sendResult("negative");
    }

    @Override
    public final void onPositiveClick() {
        sendResult("positive");
    }

    /**
     * Builds {"result": result}; if put throws, the reply becomes an error object and success is
     * false, so the JS side can tell the two cases apart.
     */
    public final void sendResult(String result) {
        Callback cb = this.callback;
        if (cb != null) {
            JSONObject resultPayload;
            try {
                resultPayload = new JSONObject();
                resultPayload.put("result", result);
            } catch (JSONException ex) {

                resultPayload = null;
            }

            JSONObject finalPayload = resultPayload != null ? resultPayload : HubeaJsBridge.buildError("unknown", "Can't create response");
            boolean success = resultPayload != null;
            cb.onResult(this.requestId, finalPayload, success, this.extra);
        }
    }
}
