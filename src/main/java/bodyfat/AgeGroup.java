/*
 * Maps the algorithm codes 8, 9, 10 and 17 to their formula groups.
 */
package bodyfat;

/**
 * Formula group of the body-fat algorithm, picked by the scale's algorithm (BfaType) code.
 */
public enum AgeGroup {
    WLA08(8),
    WLA09(9),
    WLA10(10),
    WLA17(17);

    private final int value;

    AgeGroup(int value) {
        this.value = value;
    }

    /** The group for this algorithm code, or null when none has it. */
    public static AgeGroup fromValue(int value) {
        // Linear search; a code outside 8, 9, 10 and 17, such as 11, gives null.
        for (AgeGroup group : values()) {
            if (group.value == value) {
                return group;
            }
        }
        return null;
    }
}
