package link;

/**
 * A block of bytes received from a device.
 */
public interface ByteSource {
    byte[] getBytes();
}
