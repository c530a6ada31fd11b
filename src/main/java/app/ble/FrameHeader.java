/*
 * Parses a frame whose two-byte big-endian header holds a sequence and an entry count, and leaves
 * invalid true unless count and length agree. Count 0 or 15 needs exactly 2 bytes, counts 1 to 4
 * need 8 + 4*(count-1) bytes, and counts 5 to 14 are rejected. For example, 0x12,0x32 gives
 * sequence 0x123 and count 2, which needs 12 bytes. Input of one byte or fewer leaves sequence at
 * -1.
 */
package app.ble;

public final class FrameHeader {
    public int count;
    public boolean invalid;
    public int sequence = -1;
    public int[] baseValues;
    public int[] extraValues;

    public FrameHeader(byte[] data) {
        this.invalid = true;
        if (data.length > 1) {
            // High 12 bits: sequence, low 4 bits: number of entries
            int token = ((data[0] & 255) * 256) + (data[1] & 255);
            this.sequence = token >> 4;
            int i = token & 15;
            this.count = i;
            if (i >= 0 && i <= 15) {
                if (i > 4 && i < 15) {
                    return;
                }
                if (this.count != 0 && this.count != 15) {
                    if (this.count == 1) {
                        if (data.length != 8) {
                            return;
                        }
                    } else if (data.length != ((this.count - 1) * 4) + 8) {
                        return;
                    }
                    this.baseValues = new int[this.count];
                    this.extraValues = new int[this.count];
                    // The first entry is absolute: a 32-bit little-endian base at bytes 2 to 5,
                    // then a 16-bit extra at bytes 6 and 7.
                    this.baseValues[0] = ((data[2] & 255) << 0) | ((data[3] & 255) << 8) | ((data[4] & 255) << 16) | ((data[5] & 255) << 24);
                    this.extraValues[0] = (data[6] & 255) | ((data[7] & 255) << 8);
                    if (this.count > 1) {
                        // Later entries store 16-bit deltas to the previous base value
                        for (int index = 1; index < this.count; index++) {
                            int previous = index - 1;
                            // Entry n starts at byte 8 + 4*(n-1). A delta of 10 after a base of
                            // 1000 gives 1010.
                            int offset = (previous * 4) + 8;
                            this.baseValues[index] = ((data[offset + 0] & 255) | ((data[offset + 1] & 255) << 8)) + this.baseValues[previous];
                            this.extraValues[index] = (data[offset + 2] & 255) | ((data[offset + 3] & 255) << 8);
                        }
                    }
                } else if (data.length != 2) {
                    return;
                }
                this.invalid = false;
            }
        }
    }
}
