package app.beacon2.parser;

import java.util.UUID;

import app.beacon2.ScanResult2;

/**
 * Finds the iBeacon data in a raw advertisement: the manufacturer specific AD structure (type 0xFF)
 * of Apple (company 0x004C) with the prefix 02 15, followed by the proximity UUID (16 bytes), major
 * and minor (2 bytes each, big-endian) and the measured power at 1 m (1 signed byte).
 */
public final class PacketParser {
    /** Length byte of the iBeacon AD structure: type, company, 02 15 and 21 bytes of data. */
    public static final int IBEACON_AD_LENGTH = 26;

    /**
     * Walks the AD structures (length, type, data) and hands the first iBeacon found to the
     * receiver. A zero length ends the record (the rest is padding); a structure running past the
     * end stops the walk.
     */
    public static void parse(final byte[] record, final ScanResult2 receiver) {
        int pos = 0;
        while (pos < record.length) {
            final int length = record[pos] & 0xff;
            if (length == 0 || pos + 1 + length > record.length) {
                return;
            }
            final int type = record[pos + 1] & 0xff;
            final int p = pos + 2;
            if (type == 0xff && length >= IBEACON_AD_LENGTH
                    && record[p] == 0x4c && record[p + 1] == 0x00
                    && record[p + 2] == 0x02 && record[p + 3] == 0x15) {
                final UUID uuid = new UUID(readLong(record, p + 4), readLong(record, p + 12));
                final int major = ((record[p + 20] & 0xff) << 8) | (record[p + 21] & 0xff);
                final int minor = ((record[p + 22] & 0xff) << 8) | (record[p + 23] & 0xff);
                final int txPower = record[p + 24];
                receiver.onBeacon(uuid, major, minor, txPower);
                return;
            }
            pos += 1 + length;
        }
    }

    private static long readLong(final byte[] data, final int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
