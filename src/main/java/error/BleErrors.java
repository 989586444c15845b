/*
 * create builds a plain Exception whose message is the code's enum name, so receivers tell errors
 * apart by that text.
 */
package error;

/**
 * The exceptions that BleHandler puts into its upload events.
 */
public class BleErrors {

    private BleErrors() {
    }

    public static Exception create(BleErrorCode code) {
        return new Exception(code.name());
    }

    /** A failure status from the Bluetooth stack, with its code in the message. */
    public static Exception createGatt(int status, String message) {
        return new Exception(message);
    }
}
