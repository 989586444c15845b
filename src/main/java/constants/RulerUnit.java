/*
 * Codes are set per constant, not taken from ordinals, so reordering the constants keeps the frame
 * codes.
 */
package constants;

/**
 * Ruler length unit; the value is the unit code of the ruler's frames (1 cm, 3 inch).
 */
public enum RulerUnit {
    ICRulerUnitCM(1),
    ICRulerUnitInch(3);

    private final int value;

    RulerUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
