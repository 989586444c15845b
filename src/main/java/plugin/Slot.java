/*
 * Forwards each call to the Dart side through the registry as an event named after the method,
 * carrying only the slot number.
 */
package plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * One numbered slot of a channel. It sends each call on to the Dart side as an event with its slot
 * number and answers with that number; a "reset" is answered by resetSlots.
 */
public class Slot {
    final SlotRegistry registry;
    /**
     * slotNo is 0 until setSlotNo runs, so events and replies carry 0 before then.
     */
    int slotNo;

    Slot(SlotRegistry registry) {
        this.registry = registry;
    }

    public void setSlotNo(int slotNo) {
        this.slotNo = slotNo;
    }

    public void handleCall(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> data = new HashMap<>();
        data.put("slotNo", slotNo);
        registry.sendEvent(call.method, data);
        if (!call.method.equals("reset")) {
            result.success(slotNo);
        }
    }
}
