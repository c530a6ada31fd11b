/*
 * Holds a byte array that is empty by default or a copy of the first size bytes of a buffer.
 */
package app.geo;

public class RawData {
    public byte[] data;
    public RawData() {
        this.data = new byte[0];
    }
    public RawData(byte[] buffer, int size) {
        data = null;
        data = new byte[size];
        System.arraycopy(buffer, 0, data, 0, size);
    }
}
