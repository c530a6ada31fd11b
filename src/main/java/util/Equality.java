package util;

import java.util.Arrays;

/**
 * Null-safe equality used by equals() implementations.
 */
public final class Equality {

    private Equality() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(int a, int b) {
        return a == b;
    }

    public static boolean equal(long a, long b) {
        return a == b;
    }

    /**
     * Same rule as Double.equals: NaN equals NaN, 0.0 differs from -0.0.
     */
    public static boolean equal(double a, double b) {
        return Double.compare(a, b) == 0;
    }

    /**
     * Compares contents, not identity.
     */
    public static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }
}
