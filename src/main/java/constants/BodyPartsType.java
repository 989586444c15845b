/*
 * Only the shoulder, code 1, is defined, so fromValue(1) returns it and any other code, 0
 * included, returns null.
 */
package constants;

/**
 * Body part a ruler measures; the value is the part code of the ruler's frames (0 is none).
 */
public enum BodyPartsType {
    ICRulerPartsTypeShoulder(1);

    private final int value;

    BodyPartsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The part with this code, or null when no part has it. */
    public static BodyPartsType fromValue(int value) {
        for (BodyPartsType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
