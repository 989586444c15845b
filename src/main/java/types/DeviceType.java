/*
 * Ordinals are persisted with restored devices, so new kinds belong at the end; reordering changes
 * what stored entries read back as.
 */
package types;

/**
 * Kind of device, as BleHandler classifies it from the advertisement.
 * BleHandler stores the ordinal with restored devices and reads it back by index.
 */
public enum DeviceType {
    ICDeviceTypeUnKnown,
    ICDeviceTypeWeightScale,
    ICDeviceTypeFatScale,
    ICDeviceTypeFatScaleWithTemperature,
    ICDeviceTypeBalance,
    ICDeviceTypeKitchenScale,
    ICDeviceTypeRuler,
    ICDeviceTypeSkip
}
