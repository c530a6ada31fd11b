/*
 * Carries an event source together with a public byte array that getBytes hands to ByteSource
 * callers.
 */
package app.ble;

import link.ByteSource;

public final class ByteArrayHolder extends java.util.EventObject implements ByteSource {
    public byte[] bytes;

    public ByteArrayHolder(Object source) {
        super(source);
    }

    @Override
    public final byte[] getBytes() {
        return this.bytes;
    }
}
