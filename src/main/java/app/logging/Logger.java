/*
 * Logs through android.util.Log under tags prefixed with "WM-", using one shared instance; log()
 * writes an empty debug message tagged "WM-Logger".
 */
package app.logging;

import android.util.Log;

/**
 * Work logger: tags carry a common prefix.
 */
public final class Logger {
    public static final Logger instance = new Logger();

    public static String tagWithPrefix(String tag) {
        return "WM-" + tag;
    }

    public static Logger get() {
        return instance;
    }

    public final void log() {
        Log.d(tagWithPrefix("Logger"), "");
    }
}
