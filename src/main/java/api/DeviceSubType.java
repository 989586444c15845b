/*
 * The subtypes a scanned device can be given.
 */
package api;

/**
 * Subtype of a scanned device, set from the advertisement's subtype code.
 */
public enum DeviceSubType {
    ICDeviceSubTypeEightElectrode,
    ICDeviceSubTypeHeight,
    ICDeviceSubTypeEightElectrode2
}
