package app.bridge;

import android.content.Context;

/**
 * Process-wide settings held in static fields. context must be set before UiResources is loaded,
 * and appKey before LocalContentManager is first used.
 */
public final class AppConfig extends ManagerBase {
    public static String appKey;
    public static String appSecret;
    public static Context context;
    public static String dataDir;
    public static String deviceToken;
    public static boolean debugMode;
    public static boolean loggingEnabled;
    public static int[] flags;
    public static int port;
    public static String serverHost;
    public static boolean sibgEnabled;
    public static boolean testMode;
    public static String userId;
    public static String tempDir;
    public static boolean reportFire;
}
