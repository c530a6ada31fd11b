package app.ble;

import org.json.JSONException;

import app.beacon.ScanService;

public final class SecondaryKeyCommand extends KeyManager.KeyTask {

    public final KeyManager keyManager;
    public final ScanService.ScanDataListener callback;
    public final int keyId;

    public SecondaryKeyCommand(int keyId, ScanService.ScanDataListener callback,
                               KeyManager keyManager, String keyData, String addition) {
        this.keyManager = keyManager;
        this.keyId = keyId;
        this.callback = callback;
    }

    /**
     * Only reads the key, with the flag set to true, and posts the result to the callback on the
     * main thread.
     */
    @Override
    public final int execute() throws JSONException {
        KeyManager keyManager = this.keyManager;
        KeyManager.KeyResponse command =
                KeyManager.readKey(keyManager, true, keyId);

        MainThread.post(new CallbackRunnable(command.code, callback, keyManager, command.data));
        return command.code;
    }
}
