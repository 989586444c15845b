/*
 * A result event matched to its SettingPublish by requestId, a boxed Integer, so compare with
 * equals.
 */
package setting;

import bus.BusEvent;
import model.ClientContext;
import types.SettingCallBackCode;

/**
 * The answer to the SettingPublish with the same requestId.
 */
public class SettingRequest extends BusEvent {
    public Integer requestId;
    public SettingCallBackCode code;
    public ClientContext context;
}
