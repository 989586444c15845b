/*
 * A static pass-through to android.util.Log at four levels: each method builds the text with
 * format and logs it under the given tag.
 */
package util;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log, over android.util.Log. A message with arguments is a String.format pattern.
 */
public class Logger {

    private Logger() {
    }

    /** android.util.Log needs no setup; the facade calls this once at init. */
    public static void init(Context context) {
    }

    public static void debug(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is logged as written, so a literal % in it is not read as
        // a pattern.
        if (args == null || args.length == 0) {
            return msg;
        }
        // Uses the default locale; a pattern that does not match its arguments makes String.format
        // throw.
        return String.format(msg, args);
    }
}
