package util;

import java.util.Arrays;

/**
 * Byte array helpers: sub-ranges and concatenation.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    /**
     * Copies src[from, to). Example: slice(1, {1, 2, 3}, 3) gives {2, 3}.
     */
    public static byte[] slice(int from, byte[] src, int to) {
        return Arrays.copyOfRange(src, from, to);
    }

    /**
     * Same as slice.
     */
    public static byte[] copyRange(int from, byte[] src, int to) {
        return Arrays.copyOfRange(src, from, to);
    }

    /**
     * Returns first followed by rest; a null first counts as empty, so concat(null, b) copies b.
     */
    public static byte[] concat(byte[] first, byte... rest) {
        byte[] head = first == null ? new byte[0] : first;
        byte[] tail = rest == null ? new byte[0] : rest;
        byte[] result = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }
}
