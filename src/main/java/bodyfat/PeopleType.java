/*
 * One person kind; fromValue gives it for 0 and null for any other number, negatives included.
 */
package bodyfat;

/**
 * Kind of person the body-fat formulas are for; the ordinal is what the formulas take.
 */
public enum PeopleType {
    ICPeopleTypeNormal;

    /** The type with this ordinal, or null when there is none. */
    public static PeopleType fromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
