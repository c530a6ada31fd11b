package app.text;

/**
 * Renders an int code (a device error code, a sighting kind) as the text that error replies and
 * descriptions carry, e.g. -3 becomes "-3".
 */
public final class AddressFormat {
    public static String format(int code) {
        return String.valueOf(code);
    }
}
