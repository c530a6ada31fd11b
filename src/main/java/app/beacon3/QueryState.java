package app.beacon3;

import java.util.HashMap;

/**
 * The query state of one belsabex label while its encrypted data is being decrypted by the server.
 */
public final class QueryState extends HashMap<String, Object> {
    public QueryState(byte[] rawData) {
        put("lastEncryptedData", rawData);
        put("inQuery", Boolean.TRUE);
    }
}
