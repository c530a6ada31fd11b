package link;

/**
 * Receives the data blocks a device sends.
 */
public interface DataListener {
    void onData(ByteSource data);
}
