/*
 * Stateless static helpers. The MAC helpers normalise by dropping every non-hex character and
 * upper-casing the rest, so separators and case never matter.
 */
package util;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import types.BfaType;

/**
 * Helpers shared by BleHandler, the device centre and the workers: hex and log formatting, MAC
 * handling, unit conversion and rounding, body-fat algorithm codes.
 */
public class BleUtils {

    /**
     * Pounds per kilogram, used by kgToLb.
     */
    private static final double LB_PER_KG = 2.2046226218;

    private BleUtils() {
    }

    /** Upper-case hex, one byte per pair, pairs separated by spaces: "AC 02 FF". */
    public static String bytesToHex(byte[] data) {
        // null gives an empty string, and so does an empty array.
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** A value as JSON for the log: maps, lists and arrays nested, other objects as their string. */
    public static String toJson(Object value) {
        // JSONObject.wrap turns maps, collections and arrays into JSON types and returns null for
        // what it cannot wrap. A wrapped String comes back bare, so it is quoted here; a null
        // value gives "null".
        Object wrapped = JSONObject.wrap(value);
        if (wrapped == null || value == null) {
            return String.valueOf(value);
        }
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }

    /** MACs compare equal ignoring case and separators; null equals nothing. */
    public static boolean isSameMac(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Both sides go through hexDigits, so "a1-b2" and "A1:B2" match.
        return hexDigits(a).equals(hexDigits(b));
    }

    /**
     * The hex digits of a MAC, identifier or hex string as upper-case pairs joined by colons:
     * "a1b2c3d4e5f6" and "A1:B2:C3:D4:E5:F6" both give "A1:B2:C3:D4:E5:F6".
     */
    public static String toMacAddress(String value) {
        if (value == null) {
            return null;
        }
        String hex = hexDigits(value);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            // Math.min handles an odd number of digits: "ABC" gives "AB:C".
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    private static String hexDigits(String value) {
        return value.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }

    /** A new identifier for a device entry that has none yet. */
    public static String generateIdentifier() {
        // A random UUID string, 36 characters long.
        return UUID.randomUUID().toString();
    }

    /** The UUIDs joined by commas, for the log. */
    public static String joinServices(List<String> uuids) {
        if (uuids == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String uuid : uuids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(uuid);
        }
        return sb.toString();
    }

    /** Bit number bit (0 is the lowest) of value, as 0 or 1. */
    public static Integer getBit(int value, int bit) {
        // Shifts the bit down and masks it: getBit(0b0100, 2) is 1 and getBit(0b0100, 1) is 0.
        return (value >> bit) & 1;
    }

    /** Kilograms to pounds, rounded half up to precision decimals. */
    public static double kgToLb(double kg, int precision) {
        // Example: 70 kg at precision 1 is 70 × 2.2046226218 = 154.32…, rounded to 154.3.
        return round(kg * LB_PER_KG, precision);
    }

    /** Rounded half up to a whole number. */
    public static double round(double value) {
        return round(value, 0);
    }

    /** Rounded half up to digits decimals. */
    public static double round(double value, int digits) {
        // BigDecimal cannot hold NaN or infinity, so those values pass through unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through Double.toString rounds the printed decimal, not the binary value:
        // round(2.675, 2) gives 2.68, where new BigDecimal(2.675) would give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /** The body-fat algorithm with this code; codes that no type has give ICBFATypeUnknown. */
    public static BfaType toBfaType(int code) {
        // A linear search by code: 17 gives ICBFATypeWLA17 and 11 gives ICBFATypeUnknown.
        for (BfaType type : BfaType.values()) {
            if (type.getValue() == code) {
                return type;
            }
        }
        return BfaType.ICBFATypeUnknown;
    }

    /** The algorithm for a scale that reports no code of its own: the four-electrode WLA08. */
    public static BfaType getDefaultBfaType() {
        return BfaType.ICBFATypeWLA08;
    }
}
