package app.api;

/**
 * Digital output of a device session (app.ble.CommandQueue): sets the bits of mask to value.
 */
public interface RequestListener {
    int submitPacket(int mask, int value);
}
