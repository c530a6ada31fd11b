/*
 * Holds static scan timing shared by every scanner: a one-time device-model check and two cyclic
 * tables of millisecond lengths. Callers read the tables round-robin by advancing periodIndex or
 * pauseIndex modulo the table length.
 */
package app.beacon2;

import android.os.Build;

public final class ScanConfig {

    /**
     * Computed once at class load by matching the uppercased Build.MODEL against a fixed list of
     * prefixes.
     */
    public static final boolean legacyDevice = isLegacyDevice();

    private static boolean isLegacyDevice() {
        final String dm = Build.MODEL.toUpperCase();
        final boolean legacy = dm.startsWith("NEXUS 5")
                || dm.startsWith("GT-I9505G")
                || dm.startsWith("SC-04E")
                || dm.startsWith("SCL22")
                || dm.startsWith("SC-01F")
                || dm.startsWith("SC-02F")
                || dm.startsWith("SC-04F")
                || dm.startsWith("SCL23")
                || dm.startsWith("SM-T700")
                || dm.startsWith("SM-T800")
                || dm.startsWith("SO-03F")
                || dm.startsWith("SOL25")
                || dm.startsWith("SO-05F")
                || dm.startsWith("SOT21")
                || dm.startsWith("K013")
                || dm.startsWith("K011")
                || dm.startsWith("K010")
                || dm.startsWith("K014")
                || dm.startsWith("AST21")
                || dm.startsWith("302HW")
                || dm.startsWith("CP-F50AK")
                || dm.startsWith("VENUE 8 3840");
        return legacy;
    }

    // スキャンサイクル (スキャン間隔)
    public static final long[] scanPeriods = {
            800,
            1000,
            700,
            1200,
            1100,
    };
    /**
     * Starts at -1, so the first advance reads entry 0 (800 ms) and the sixth wraps back to it.
     */
    public static volatile int periodIndex = -1;
    /**
     * Gap in ms before runScanPeriod restarts a scan; plus 900 ms, it is also the fast-mode redo
     * threshold in expireBeacons.
     */
    public static final long[] pausePeriods = {
            200,
            70,
            130,
            110,
    };
    public static volatile int pauseIndex = -1;
}
