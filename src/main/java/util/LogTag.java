/*
 * Holds one constant tag, which get returns for the workers' log calls.
 */
package util;

/**
 * The tag that the device workers log under.
 */
public class LogTag {

    private static final String TAG = "ICWorker";

    private LogTag() {
    }

    public static String get() {
        return TAG;
    }
}
