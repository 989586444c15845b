/*
 * Mutable reading that workers fill: status flags and ids, weight in every unit, electrode and
 * impedance settings and readings, then body-composition results and per-segment data; clone
 * copies it to be handed on.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import types.BfaType;

/**
 * One weight / body-composition reading of a scale, as the workers fill it and the facade hands it on.
 */
public class MeasureData implements Cloneable {
    /**
     * The flags default to false, so a new object reads as unstable, unfinished live data until a
     * worker sets them.
     */
    public boolean isStabilized;
    public boolean finished;
    public boolean isHistoryData;
    public boolean stepChanged;
    public boolean supportHr;
    public long time;
    public long userId;
    public int state;
    public int dataType;
    public int deviceFlag;

    /**
     * Each unit has its own field and precision, and nothing here converts between them, so each
     * one must be filled on its own.
     */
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
    public int precisionG;
    public int kgScaleDivision;
    public int lbScaleDivision;
    public int stLbScaleDivision;
    public double offset;
    public double calibrationOffset;
    public double extraValue;
    public double temperature;

    public int electrode;
    public int pole;
    public int freqCount;
    public int impProperty;
    public int algType;
    public int calcType;
    public int hr;
    /**
     * The numbered ADC and impedance fields sit beside the adcList and impedances lists, and
     * nothing here keeps the two forms in step.
     */
    public double adc;
    public double adc0;
    public double adc1;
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

    public BfaType bfaType;
    public double bmi;
    public double bodyFatPercent;
    public double subcutaneousFatPercent;
    public double visceralFat;
    public double musclePercent;
    public double muscleMass;
    public int bmr;
    public double boneMass;
    public double moisturePercent;
    public double physicalAge;
    public double proteinPercent;
    public double skeletalMusclePercent;
    public double bodyScore;
    public int bodyType;
    public double idealWeight;
    public double bodyIndex;
    public double fatMassKg;
    public double leanMassKg;
    public int level;
    public Object bodyFatCalc;
    /**
     * composition stays null unless a reading fills it, so check it before reading segment values.
     */
    public BodyCompositionData composition;

    @Override
    public MeasureData clone() {
        try {
            // Both lists get new ArrayLists and Double elements are immutable, so the copy's lists
            // can change without touching the original's; null lists stay null.
            MeasureData copy = (MeasureData) super.clone();
            if (impedances != null) {
                copy.impedances = new ArrayList<>(impedances);
            }
            if (adcList != null) {
                copy.adcList = new ArrayList<>(adcList);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
