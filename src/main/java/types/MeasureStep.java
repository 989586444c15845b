/*
 * Declared as weight and centre data, Adc start and result, Hr start and result, then the end of
 * the measurement.
 */
package types;

/**
 * Steps of one measurement, reported with the data of each step.
 */
public enum MeasureStep {
    ICMeasureStepMeasureWeightData,
    ICMeasureStepMeasureCenterData,
    ICMeasureStepAdcStart,
    ICMeasureStepAdcResult,
    ICMeasureStepHrStart,
    ICMeasureStepHrResult,
    ICMeasureStepMeasureOver
}
