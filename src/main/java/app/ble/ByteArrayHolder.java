package app.ble;

import app.api.ByteSource;

public final class ByteArrayHolder extends androidx.fragment.app.f_2 implements ByteSource {
    public byte[] bytes;

    public ByteArrayHolder(Object source) {
        super(source);
    }

    /**
     * Returns the field itself, which is null until something assigns bytes.
     */
    @Override
    public final byte[] getBytes() {
        return this.bytes;
    }
}
