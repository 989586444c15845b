/*
 * Callback that gets the ClientContext and a RemoveDeviceCallBackCode result.
 */
package api;

import model.ClientContext;
import types.RemoveDeviceCallBackCode;

/**
 * Receives the result of removing a device.
 */
public interface RemoveDeviceCallback {
    void onResult(ClientContext device, RemoveDeviceCallBackCode code);
}
