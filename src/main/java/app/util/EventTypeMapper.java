package app.util;

/**
 * Helpers for enums that are stored as int codes: the code of a constant is its ordinal plus 1,
 * so an enum of n constants has the codes 1..n.
 */
public final class EventTypeMapper {

    private EventTypeMapper() {
    }

    /**
     * The codes of an enum with n constants: values(3) gives {1, 2, 3}.
     */
    public static int[] values(int n) {
        int[] codes = new int[n];
        for (int i = 0; i < n; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int ordinal(int code) {
        return code - 1;
    }

    /**
     * Proximity codes 1..4 (Unknown, Immediate, Near, Far) become the 0..3 the web API and the
     * scenario rules use (0 unknown, 1 immediate, 2 near, 3 far).
     */
    public static int toProximity(int proximityCode) {
        return ordinal(proximityCode);
    }

    public static int getTypeForEventId(int proximityCode) {
        return ordinal(proximityCode);
    }

    public static int toEventType(int proximityCode) {
        return ordinal(proximityCode);
    }

    public static int fromProximity(int proximityCode) {
        return ordinal(proximityCode);
    }

    /**
     * Format number (frame byte 15, bits 5 to 7) of a notification frame type: type 1 is the
     * plain frame (data at offset 16), type 2 carries a notification type byte at 16 (data at 17).
     */
    public static int code(int frameType) {
        return frameType;
    }
}
