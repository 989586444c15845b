/*
 * Success, or why removal failed: device not present, SDK not initialised, or bad device
 * parameters.
 */
package types;

/**
 * Result of removing a device, given to the remove callback.
 */
public enum RemoveDeviceCallBackCode {
    ICRemoveDeviceCallBackCodeSuccess,
    ICRemoveDeviceCallBackCodeFailedAndNotExist,
    ICRemoveDeviceCallBackCodeFailedAndSDKNotInit,
    ICRemoveDeviceCallBackCodeFailedAndDeviceParamError
}
