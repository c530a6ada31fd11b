/*
 * Fetches registry-mode data with a getRegistryModeData request and, when the response code is
 * 200, forwards the body to the key manager as message 61456 and returns that call's result; any
 * other code returns -1.
 */
package app.ble;

import org.json.JSONException;

public final class RegistryModeReader extends KeyManager.KeyTask
{
    public final KeyManager registry;

    public RegistryModeReader(final KeyManager registry)
    { this.registry = registry; }

    @Override
    public int execute() throws JSONException
    { KeyManager registry = this.registry;
        KeyManager.ValidationResult response =
          KeyManager.sendRequest
            (registry.buildRequest(
              "getRegistryModeData",
              true));

      return response.code == 200
        ? registry.sendMessage(
            61456,
            response.body)
        : -1;
    }
}
