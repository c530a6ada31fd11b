package identity;

import android.util.Log;

/**
 * The beacon unique id of the notification frames: major in the high 16 bits, minor in the low 16
 * bits, read unsigned like frame bytes 11 to 14.
 */
public final class UniqueIdGenerator {
    private static final String TAG = "UniqueIdGenerator";

    private UniqueIdGenerator() {
    }

    /**
     * Example: major 1, minor 2 gives 0x00010002 (65538).
     */
    public static long generate(int major, int minor) {
        return ((long) (major & 0xffff) << 16) | (minor & 0xffff);
    }

    public static long toLong(int major, int minor) {
        return generate(major, minor);
    }

    /**
     * Traces a frame that passed the header checks.
     */
    public static void recordFrame(byte[] frame) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "frame " + format(frame));
        }
    }

    /**
     * Hex text of a frame, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static String format(byte[] frame) {
        StringBuilder text = new StringBuilder();
        if (frame != null) {
            for (byte b : frame) {
                text.append(String.format("%02X", b));
            }
        }
        return text.toString();
    }
}
