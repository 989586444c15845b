/*
 * Callback that gets the ClientContext and an AddDeviceCallBackCode result.
 */
package api;

import model.ClientContext;
import types.AddDeviceCallBackCode;

/**
 * Receives the result of adding a device.
 */
public interface AddDeviceCallback {
    void onResult(ClientContext device, AddDeviceCallBackCode code);
}
