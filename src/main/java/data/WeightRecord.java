/*
 * A kitchen-scale reading held in grams, millilitres, pounds, pound-ounces and fluid ounces at
 * once, with its stability, time, unit and precision.
 */
package data;

import api.ScaleUnit;

/**
 * One reading of a kitchen scale.
 */
public class WeightRecord implements Cloneable {
    public boolean stable;
    public long time;
    public ScaleUnit unit;
    public int precision;
    public double weightG;
    public double weightMl;
    public double weightLb;
    public double weightLbOz;
    public double weightFlOz;

    public boolean isStable() {
        return stable;
    }

    public ScaleUnit getUnit() {
        return unit;
    }

    @Override
    public WeightRecord clone() {
        try {
            // Every field is a primitive or an enum constant, so super.clone gives an independent
            // copy.
            return (WeightRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
