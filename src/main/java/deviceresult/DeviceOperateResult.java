/*
 * Holds one device with a callback and a code for adding, and another pair for removing; whichever
 * pair was not set stays null.
 */
package deviceresult;

import api.AddDeviceCallback;
import api.RemoveDeviceCallback;
import model.ClientContext;
import types.AddDeviceCallBackCode;
import types.RemoveDeviceCallBackCode;

/**
 * The result of adding or removing one device, with the callback it goes to.
 */
public class DeviceOperateResult {
    public ClientContext device;
    public AddDeviceCallback addInfo;
    public AddDeviceCallBackCode addCode;
    public RemoveDeviceCallback removeInfo;
    public RemoveDeviceCallBackCode removeCode;
}
