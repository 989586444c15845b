/*
 * Each unit carries its device code, and fromValue turns a received code back into a unit.
 */
package types;

/**
 * Weight unit of a scale; the value is the unit code that devices send and take.
 */
public enum WeightUnit {
    ICWeightUnitKg(0),
    ICWeightUnitLb(1),
    ICWeightUnitSt(2),
    ICWeightUnitJin(3);

    private final int value;

    WeightUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The unit with this code, or null when no unit has it. */
    public static WeightUnit fromValue(int value) {
        // Scans values() in turn: code 2 gives ICWeightUnitSt, while an unknown code such as 7
        // gives null, which callers must check for.
        for (WeightUnit unit : values()) {
            if (unit.value == value) {
                return unit;
            }
        }
        return null;
    }
}
