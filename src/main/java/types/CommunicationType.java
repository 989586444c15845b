/*
 * The ordinal is persisted, so adding or reordering constants changes what stored entries read
 * back as.
 */
package types;

/**
 * How a device gives its readings: over a connection or in its advertisements.
 * BleHandler stores the ordinal with restored devices and reads it back by index.
 */
public enum CommunicationType {
    ICDeviceCommunicationTypeConnect,
    ICDeviceCommunicationTypeBroadcast
}
