/*
 * Passes every message to Log.d, at debug level, with the caller's tag.
 */
package logging;

import android.util.Log;

/**
 * Debug output of the scale plugin, over android.util.Log.
 */
public class DebugLogger {

    private DebugLogger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
