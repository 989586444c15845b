/*
 * Two states only: disconnected (ordinal 0) and connected (ordinal 1).
 */
package types;

/**
 * Connection state of one device.
 */
public enum ConnectState {
    ICDeviceConnectStateDisconnected,
    ICDeviceConnectStateConnected
}
