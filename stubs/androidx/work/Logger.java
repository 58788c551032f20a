/*
 * Stand-in for WorkManager's Logger: warning logs a warning.
 */
package androidx.work;

import android.util.Log;

public final class Logger {
    private static final Logger LOGGER = new Logger();

    public static Logger get() {
        return LOGGER;
    }

    public final void warning(String tag, String message) {
        Log.w(tag, message);
    }
}
