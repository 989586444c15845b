/*
 * Success, plain failure, an unsupported function, or a device that was not found.
 */
package types;

/**
 * Result of a setting sent to a device.
 */
public enum SettingCallBackCode {
    ICSettingCallBackCodeSuccess,
    ICSettingCallBackCodeFailed,
    ICSettingCallBackCodeFunctionIsNotSupport,
    ICSettingCallBackCodeDeviceNotFound
}
