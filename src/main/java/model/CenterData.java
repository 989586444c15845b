/*
 * Balance between the left and right sides of a reading, given as percentages and as kg, g, lb and
 * st:lb weights, with a precision per unit, the scale divisions, and the centre and the difference
 * as stones plus remainder.
 */
package model;

/**
 * Left/right weight balance of a scale reading.
 */
public class CenterData implements Cloneable {
    public boolean stable;
    public long time;
    public int mode;
    public int precision;
    public int precisionKg;
    public int precisionLb;
    public int precisionLbRaw;
    public int precisionStLb;
    public int kgScaleDivision;
    public int lbScaleDivision;
    public double percentL;
    public double percentR;
    public double weightKgL;
    public double weightKgR;
    public double weightKgDiff;
    public double lbDiff;
    public int weightGL;
    public int weightGR;
    public double weightLbL;
    public double weightLbR;
    public int stL;
    public int stR;
    public double stLbL;
    public double stLbR;
    public double centerKg;
    public int centerStones;
    public double centerRemainder;
    public int diffStones;
    public double diffRemainder;

    @Override
    public CenterData clone() {
        try {
            // Every field is primitive, so super.clone gives a copy fully independent of the
            // original.
            return (CenterData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
