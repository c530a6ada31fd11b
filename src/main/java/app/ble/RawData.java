package app.ble;

import java.util.Arrays;

public final class RawData {

    public byte[] rawData;

    /**
     * Equality is by array content. Two null arrays are equal.
     */
    @Override public final boolean equals(Object obj) {
        return obj instanceof RawData && Arrays.equals(
               this.rawData, ((RawData) obj).rawData);
    }

    @Override public final int hashCode() {
        return Arrays.hashCode(new Object[]{
            Arrays.hashCode(this.rawData)
        });
    }

    @Override public final String toString() {
        return new StringBuilder(super.toString()).append(":"+"rawData"+
               ":" + BluetoothUtils.bytesToHex(this.rawData)).toString();
    }
}
