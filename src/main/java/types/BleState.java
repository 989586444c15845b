/*
 * Four adapter states: unknown, unsupported, powered off and powered on.
 */
package types;

/**
 * Bluetooth adapter state as the SDK reports it.
 */
public enum BleState {
    ICBleStateUnknown,
    ICBleStateUnsupported,
    ICBleStatePoweredOff,
    ICBleStatePoweredOn
}
