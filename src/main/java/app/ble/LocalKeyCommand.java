package app.ble;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon.ScanService;

public final class LocalKeyCommand extends KeyManager.KeyTask {

    public final KeyManager keyManager;
    public final ScanService.ScanDataListener callback;
    public final int keyId;

    public LocalKeyCommand(int keyId, ScanService.ScanDataListener callback,
                           KeyManager keyManager, String keyData, String addition) {
        this.keyManager = keyManager;
        this.keyId = keyId;
        this.callback = callback;
    }

    /**
     * Every path posts exactly one callback on the main thread and returns the same code.
     */
    @Override
    public final int execute() throws JSONException {
        KeyManager keyManager = this.keyManager;
        JSONObject request = keyManager.buildRequest("generateLocalKey", true);
        request.put("keyId", keyId);
        KeyManager.ValidationResult response = KeyManager.sendRequest(request);
        // Any status other than 200 ends with -100 before the stored key is touched.
        if (!(response.code == 200)) {
            MainThread.post(new CallbackRunnable(-100, callback, keyManager, null));
            return -100;
        }

        // The old key must be removed with result 0 before the server's response body is sent to
        // the device.
        int result = keyManager.removeKey(keyId);
        if (result == 0) {
            result = keyManager.sendMessage(61457, response.body);
        }

        if (result != 0) {
            MainThread.post(new CallbackRunnable(result, callback, keyManager, null));
            return result;
        }

        // Reads the newly stored key back, and its code becomes the result.
        KeyManager.KeyResponse command = KeyManager.readKey(keyManager, false, keyId);
        MainThread.post(new CallbackRunnable(command.code, callback, keyManager, command.data));
        return command.code;
    }
}
