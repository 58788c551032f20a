/*
 * Stand-in for a minified WorkManager class: its logger; h logs a warning.
 */
package w1;

import android.util.Log;

public final class u_2 {
    private static final u_2 LOGGER = new u_2();

    public static u_2 e() {
        return LOGGER;
    }

    public final void h(String tag, String message) {
        Log.w(tag, message);
    }
}
