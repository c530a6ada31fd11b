/*
 * Holds TRACE_ID, which a static block sets to 0 and the scanning code reads.
 */
package app.beacon4;

public final class ScanConstants {
    public static final int TRACE_ID;

    static {
        TRACE_ID = 0;
        System.getProperty("java.runtime.name").indexOf("Android");
    }
}
