/*
 * A ruler reading: the raw length with cm and inch values and their precisions, the unit, mode and
 * body part, stability and time.
 */
package model;

import constants.BodyPartsType;
import constants.MeasureMode;
import constants.RulerUnit;

/**
 * One length reading of a ruler.
 */
public class Measurement implements Cloneable {
    public boolean stabilized;
    public long time;
    /**
     * lengthRaw is an int beside the double cm and inch values, and nothing here converts between
     * them.
     */
    public int lengthRaw;
    public double lengthCm;
    public double lengthInch;
    public int precisionCm;
    public int precisionInch;
    public RulerUnit unit;
    public MeasureMode mode;
    public BodyPartsType partsType;

    public boolean isStabilized() {
        return stabilized;
    }

    public void setStabilized(boolean stabilized) {
        this.stabilized = stabilized;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public BodyPartsType getPartsType() {
        return partsType;
    }

    public void setPartsType(BodyPartsType partsType) {
        this.partsType = partsType;
    }

    @Override
    public Measurement clone() {
        try {
            // Every field is a primitive or an enum constant, so super.clone gives a fully
            // independent copy.
            return (Measurement) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
