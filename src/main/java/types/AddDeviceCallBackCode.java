/*
 * Success, or why adding failed: already present, SDK not initialised, or bad device parameters.
 */
package types;

/**
 * Result of adding a device, given to the add callback.
 */
public enum AddDeviceCallBackCode {
    ICAddDeviceCallBackCodeSuccess,
    ICAddDeviceCallBackCodeFailedAndExist,
    ICAddDeviceCallBackCodeFailedAndSDKNotInit,
    ICAddDeviceCallBackCodeFailedAndDeviceParamError
}
