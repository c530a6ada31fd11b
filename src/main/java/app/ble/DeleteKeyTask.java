/*
 * Asks the validation server for key-deletion data, clears the device key slot, and forwards the
 * server's reply to the device. Each outcome is reported to the listener on the main thread. The
 * task runs through KeyManager.KeyTask.call, which turns a JSONException into -1.
 */
package app.ble;

import app.beacon.ScanService;
import app.beacon3.CountDownCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteKeyTask extends KeyManager.KeyTask {
    public final KeyManager client;
    public final ScanService.StateListener callback;

    public DeleteKeyTask(KeyManager client, CountDownCallback countDownCallback) {
        this.client = client;
        this.callback = countDownCallback;
    }

    @Override
    public final int execute() throws JSONException {
        JSONObject request = client.buildRequest("getDeleteLocalKeyData", true);
        request.put("keyId", 65535);
        // Starts at -1, so an exception thrown before removeKey reports -1; after that it holds
        // the removeKey or sendMessage status.
        int state = -1;
        KeyManager.ValidationResult result;

        try {
            result = KeyManager.sendRequest(request);
            if (result.code == 200) {
                state = client.removeKey(65535);
                if (state == 0) {
                    state = client.sendMessage(61457, result.body);
                }
            }
        } catch (Throwable e) {
            // Copied into a final local so the anonymous Runnable can capture it; the listener
            // hears the state reached so far, then the exception propagates.
            final int failedState = state;
            Dispatcher.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onState(failedState);
                }
            });
            throw e;
        }

        // A non-200 reply skips both device steps: the listener gets -1, while the caller gets
        // -100, the code readKey also uses for server failures.
        if (result.code != 200) {
            Dispatcher.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onState(-1);
                }
            });
            return -100;
        }

        final int isDeleted = state;
        Dispatcher.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onState(isDeleted);
            }
        });
        return state;
    }
}
