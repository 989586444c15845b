/*
 * Maps kitchen scale units to their integer codes in both directions: getValue gives a unit's code
 * and fromValue finds the unit for a code.
 */
package api;

/**
 * Kitchen scale unit; the value is the unit code of the kitchen scale's frames.
 */
public enum ScaleUnit {
    ICKitchenScaleUnitG(0),
    ICKitchenScaleUnitOz(1);

    private final int value;

    ScaleUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The unit with this code, or null when no unit has it. */
    public static ScaleUnit fromValue(int value) {
        // Linear search over the units: 0 gives grams, 1 gives ounces, and any other code gives
        // null.
        for (ScaleUnit unit : values()) {
            if (unit.value == value) {
                return unit;
            }
        }
        return null;
    }
}
