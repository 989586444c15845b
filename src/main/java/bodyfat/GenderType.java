/*
 * Maps the user's sex ordinal to the algorithm's gender, 1 to Male and 2 to Female.
 */
package bodyfat;

/**
 * Gender input of the body-fat algorithm; the code is the user's sex ordinal (1 male, 2 female).
 */
public enum GenderType {
    Male(1),
    Female(2);

    private final int code;

    GenderType(int code) {
        this.code = code;
    }

    /** The gender with this code, or null when none has it. */
    public static GenderType from(int code) {
        // Any other code, including 0, gives null.
        for (GenderType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
