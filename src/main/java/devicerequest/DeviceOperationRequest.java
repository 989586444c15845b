/*
 * The callbacks and filePath are separate fields, all null until set, so a receiver should check
 * the one it needs.
 */
package devicerequest;

import java.util.List;

import api.AddDeviceCallback;
import api.RemoveDeviceCallback;
import model.ClientContext;

/**
 * The devices of one add or remove call and the callback that gets their results.
 */
public class DeviceOperationRequest {
    public List<ClientContext> devices;
    public AddDeviceCallback addCallback;
    public RemoveDeviceCallback removeCallback;
    public String filePath;
}
