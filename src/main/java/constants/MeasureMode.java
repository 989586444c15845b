/*
 * Length has code 0 and girth code 1; each code is fixed per constant, not taken from the ordinal.
 */
package constants;

/**
 * Ruler measure mode; the value is the mode code of the ruler's frames.
 */
public enum MeasureMode {
    ICRulerMeasureModeLength(0),
    ICRulerMeasureModeGirth(1);

    private final int value;

    MeasureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
