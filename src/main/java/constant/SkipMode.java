/*
 * For example, ICSkipModeCount has ordinal 2, so it is device mode 3.
 */
package constant;

/**
 * Jump rope mode. The order matters: device modes 1, 2, 3 are ordinal + 1.
 */
public enum SkipMode {
    ICSkipModeFreedom,
    ICSkipModeTiming,
    ICSkipModeCount
}
