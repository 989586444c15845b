/*
 * A reading stored on the scale and uploaded later: weight in kg, lb, st:lb and g with precisions
 * and divisions, algorithm and electrode settings, heart rate, five ADC and five impedance values
 * plus list forms, and the balance data.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import types.BfaType;

/**
 * A weight reading stored on the scale and uploaded later (history data).
 */
public class LegacyWeightData implements Cloneable {
    public long time;
    public int deviceFlag;
    public double weightKg;
    public double weightLb;
    public int weightSt;
    public double weightStLb;
    public int weightG;
    public int precisionKg;
    public int precisionLb;
    public int precisionLbRaw;
    public int precisionLbAlt;
    public int precisionStLb;
    public int kgScaleDivision;
    public int lbScaleDivision;
    public int stLbScaleDivision;

    /**
     * bfaType is an enum here, while algType and calcType are plain ints.
     */
    public BfaType bfaType;
    public int algType;
    public int calcType;
    public int electrode;
    public int pole;
    public int freqCount;
    public int impProperty;
    public int hr;
    public double adc;
    public double adc2;
    public double adc3;
    public double adc4;
    public double adc5;
    public List<Double> adcList;
    public double impedance;
    public double impedance2;
    public double impedance3;
    public double impedance4;
    public double impedance5;
    public List<Double> impedances;
    public CenterData centerData;

    @Override
    public LegacyWeightData clone() {
        try {
            LegacyWeightData copy = (LegacyWeightData) super.clone();
            // Only impedances gets a new ArrayList, so changing that list on the copy leaves the
            // original's list alone; a null list stays null.
            if (impedances != null) {
                copy.impedances = new ArrayList<>(impedances);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
