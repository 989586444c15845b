/*
 * Keeps a growable list of Slot objects, indexed by each call's slotNo argument, plus a method
 * channel for sending events back.
 */
package plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SlotRegistry {
    public MethodChannel channel;
    public List<Slot> slots;

    /**
     * A slotNo equal to the size appends a null entry, which setSlot needs because List.set
     * requires an existing index. With two slots, slotNo 2 returns null and slotNo 3 throws.
     */
    public Slot getSlot(MethodCall call) {
        int index = (Integer) call.argument("slotNo");
        if (index < 0 || index > slots.size()) {
            throw new RuntimeException();
        }
        if (index == slots.size()) {
            slots.add(index, null);
        }
        return slots.get(index);
    }

    void setChannel(MethodChannel channel) {
        if (slots == null) {
            slots = new ArrayList();
        }
        this.channel = channel;
    }

    public void setSlot(MethodCall call, Slot slot) {
        int index = (Integer) call.argument("slotNo");
        slots.set(index, slot);
        slot.setSlotNo(index);
    }

    void sendEvent(String method, Map data) {
        this.channel.invokeMethod(method, data);
    }

    /**
     * Passes the call and its result to every non-null slot, then discards all slots and replies
     * 0.
     */
    public void resetSlots(MethodCall call, MethodChannel.Result result) {
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (slot != null) {
                slot.handleCall(call, result);
            }
        }
        slots = new ArrayList<>();
        result.success(0);
    }
}
