package app.gatt;

/**
 * Told the result of a data-block send: 0 ok, 3 timeout, -1 failure, 2 or -200 disconnect.
 */
public interface GattListener {
    void onError(Integer code);
}
